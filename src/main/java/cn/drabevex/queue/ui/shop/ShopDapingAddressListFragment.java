/*
 * Lists the current shop's Daping addresses in a pull-to-refresh list, each row showing a picture
 * and a URL that can be copied. onResume either shows a login prompt or calls onRefresh. onRefresh
 * resolves a shop id on a background thread, falling back to the first shop from the shop list and
 * saving it, then posts the id to the dapingAddressList endpoint. showResult runs on the main
 * thread and shows a login prompt, an add-shop prompt for code -2, or rows bound by the adapter.
 */
package cn.drabevex.queue.ui.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.google.gson.JsonObject;
import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.entity.result.ApiListResult;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.json.JsonUtils;
import com.yuanhang.easyandroid.helper.system.ActivityUtils;
import com.yuanhang.easyandroid.helper.system.ClipboardUtils;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.EasyHttpPost;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ShopDapingAddressListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TitleBar titleBar;
    /**
     * Its page size of 1000 also sets how many shops the fallback list request in onRefresh asks
     * for, and every load is page 1.
     */
    private ShopDapingListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        // Skips the load before the spinner is turned on when the activity is finishing.
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        refreshLayout.setRefreshing(true);
        // The stored shop id is read on the calling thread when just() is built; both map steps
        // then run on the IO scheduler because they make synchronous HTTP calls through
        // executeToEasyList.
        Observable.just(ShopManager.getShopId(activity)).map(new Function<String, String>() {
            @Override
            public String apply(String shopId) throws Throwable {
                if(TextUtils.isEmpty(shopId)){// shopId为空时，自动取列表中第一家店
                    ApiListResult<Shop> result_shop = ShopApi.shopListRequest(activity, adapter.getPageSize(), 1).executeToEasyList(Shop.class);
                    // Only a non-null result with code 0 and at least one shop replaces the id;
                    // otherwise the empty id passes on and the next step yields code -2.
                    if(result_shop != null && result_shop.code == 0 && result_shop.list.size() > 0){
                        ShopManager.saveShop(activity, result_shop.list.get(0));
                        shopId = result_shop.list.get(0).getShopId();
                    }
                }
                return shopId;
            }
        }).map(new Function<String, ApiListResult<JsonObject>>() {
            @Override
            public ApiListResult<JsonObject> apply(String shopId) throws Throwable {
                if(!TextUtils.isEmpty(shopId)) {
                    return ((EasyHttpPost) EasyHttp
                            .post(activity)
                            .url("/api/queueCommon/dapingAddressList")
                            .param("shopId", ShopManager.getShopId(activity)))
                            .executeToEasyList(JsonObject.class);
                }
                // An empty id skips the request and returns code -2 with a null list, which
                // showResult turns into the add-shop prompt.
                return new ApiListResult<>(-2, "shopId is empty", null, null);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ApiListResult<JsonObject>>() {
                    @Override
                    public void accept(ApiListResult<JsonObject> result) throws Throwable {
                        showResult(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        // An exception from either map step arrives here and is shown as code -1
                        // with its message, through the same path as a server error.
                        showResult(new ApiListResult<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming does nothing unless the fragment is marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        // Without a logged-in user, tapping the message starts login with request code 20051; with
        // one, the message is hidden and the list reloads on every resume.
        if (UserManager.getLoginUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_DAPING_ADDRESS_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startForResult(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        }else{
            loadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingLayout = ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = ViewBinder.findView(view, R.id.refresh_layout);
        recyclerView = ViewBinder.findView(view, R.id.swipe_target);

        titleBar = ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.shop_daping_list_title);
        titleBar.addLeftAction(new TitleBar.BackAction(activity));

        adapter = new ShopDapingListAdapter(activity);
        adapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);
    }

    public void showResult(ApiListResult<JsonObject> result, int page){
        // Stops both spinners first so they end even when the method returns early below.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // Rechecks login after the load; this prompt opens UserLoginActivity directly, without a
        // request code.
        if (UserManager.getLoginUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_DAPING_ADDRESS_LIST", "TIPS_LOGIN_FIRST");
                    Intent intent = new Intent(activity, UserLoginActivity.class);
                    startActivity(intent);
                }
            });
            return;
        }
        // -2 表示还没有店铺
        if(result.code == -2){
            loadingLayout.showMessage(getString(R.string.shop_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_DAPING_ADDRESS_LIST", "SHOP_ADD_TITLE");
                    Intent intent = new Intent(activity, ShopAddActivity.class);
                    startActivity(intent);
                }
            });
            return;
        }
        // Every other code, including 0 and -1, goes to bindPageData with the message, list and
        // page 1, plus a listener that logs the event and calls onRefresh again.
        adapter.bindPageData(activity, loadingLayout, refreshLayout, recyclerView, result.code, result.message, result.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengAnalytics.onEvent(activity, "SHOP_DAPING_ADDRESS_LIST", "LIST_EMPTY");
                onRefresh();
            }
        });
    }

    /**
     * Being a static nested class, it keeps no reference to the fragment; each row is inflated
     * from shop_daping_list_item.
     */
    static class ShopDapingListAdapter extends CommonAdapter<JsonObject>{

        public ShopDapingListAdapter(EasyActivity activity) {
            super(activity, R.layout.shop_daping_list_item);
        }

        @Override
        public void convert(ViewHolder holder, JsonObject data, int position) {
            // Null rows are left unbound, and a missing pic or url key reads as an empty string.
            if(data != null){
                ImageLoader.withContext(activity).loadUrl(JsonUtils.getString(data, "pic", "")).into((ImageView) holder.getView(R.id.shop_daping_list_item_pic));
                holder.setText(R.id.shop_daping_list_item_url, JsonUtils.getString(data, "url", ""));
                holder.setOnClickListener(R.id.shop_daping_list_item_copy, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UmengAnalytics.onEvent(activity, "SHOP_DAPING_ADDRESS_LIST", "SHOP_DAPING_LIST_ITEM_COPY");
                        // The url is read again from the row's JsonObject at tap time, and an
                        // empty one shows a toast instead of copying.
                        if(TextUtils.isEmpty(JsonUtils.getString(data, "url", ""))){
                            ToastUtils.show(activity, R.string.shop_daping_list_item_url_empty);
                        }else{
                            ClipboardUtils.copyText(activity, JsonUtils.getString(data, "url", ""), new ClipboardUtils.Callback<CharSequence>() {
                                @Override
                                public void onResult(int state, CharSequence data) {
                                    // The success toast appears only when the callback reports
                                    // state 1 with non-empty text; any other state shows nothing.
                                    if(state == 1 && !TextUtils.isEmpty(data)) {
                                        ToastUtils.showText(activity, activity.getString(R.string.social_copy_success));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
