/*
 * Shows the daping addresses of one queue, each as an image and a URL with a copy button.
 * onViewCreated reads queueId and wires the views, and onResume either shows a login prompt or
 * calls onRefresh. onRefresh posts queueId to the list endpoint and sends both success and failure
 * through showResult. showResult handles the logged-out and no-shop cases itself and passes every
 * other response to the adapter's handleResult. Every load asks for page 1 with a page size of
 * 1000.
 */
package cn.drabevex.queue.ui.queue;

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
import cn.drabevex.queue.ui.shop.ShopAddActivity;

import com.google.gson.JsonObject;
import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.data.response.ListResponse;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.json.JsonUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.system.ActivityUtils;
import com.yuanhang.easyandroid.helper.system.ClipboardUtils;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

public class QueueDapingAddressListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private LoadingLayout loadingLayout;

    private RefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private TitleBar titleBar;

    private QueueDapingAddressListFragment.AddressAdapter addressAdapter;

    private String queueId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        // No request is sent once the host activity has finished.
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        refreshLayout.setRefreshing(true);
        EasyHttp.post(activity).url("/api/queueCommon/dapingAddressList").param("queueId", queueId).observeToEasyList(JsonObject.class).subscribe(new Consumer<ListResponse<JsonObject>>() {
            @Override
            public void accept(ListResponse<JsonObject> response) throws Throwable {
                showResult(response, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                showResult(new ListResponse<JsonObject>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips all work while the fragment is not marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "QUEUE_DAPING_ADDRESS_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", UserLoginActivity.class.getName(), "", 20051);
                }
            });
        } else {
            loadingLayout.showContent();
            // Reloads on every resume while logged in, so coming back from login or shop creation
            // shows fresh data.
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        queueId = getArguments().getString("queueId");
        if (TextUtils.isEmpty(queueId)) {
            activity.finish();
            return;
        }

        loadingLayout = ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = ViewBinder.findView(view, R.id.refresh_layout);
        recyclerView = ViewBinder.findView(view, R.id.swipe_target);
        titleBar = ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.shop_daping_list_title);
        titleBar.addLeftAction(new TitleBar.BackListener(activity));
        addressAdapter = new QueueDapingAddressListFragment.AddressAdapter(activity);
        // A page size of 1000 lets the whole list come back as a single page, which matches
        // onRefresh only ever asking for page 1.
        addressAdapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(addressAdapter);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * The refresh and load indicators are stopped before any check, so they stop even when the
     * activity has finished or an early message replaces the list.
     */
    public void showResult(ListResponse<JsonObject> response, int page) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        // Login is checked again on each result; with no user, the login prompt replaces the list
        // whatever the response held.
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "QUEUE_DAPING_ADDRESS_LIST", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // -2: the user has no shop yet
        if (response.code == -2) {
            loadingLayout.showMessage(getString(R.string.shop_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "QUEUE_DAPING_ADDRESS_LIST", "SHOP_ADD_TITLE");
                    startActivity(new Intent(activity, ShopAddActivity.class));
                }
            });
            return;
        }

        // The listener passed in is a retry action that logs an event and calls onRefresh again.
        addressAdapter.handleResult(activity, loadingLayout, refreshLayout, recyclerView, response.code, response.message, response.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengAnalytics.onEvent(activity, "QUEUE_DAPING_ADDRESS_LIST", "LIST_EMPTY");
                onRefresh();
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment; it uses the activity it was built with for
     * image loading, toasts and the clipboard.
     */
    static class AddressAdapter extends CommonAdapter<JsonObject> {
        public AddressAdapter(EasyActivity context) {
            super(context, R.layout.shop_daping_list_item);
        }

        @Override
        public void convert(ViewHolder holder, JsonObject address, int position) {
            // A null row is skipped and its views keep whatever they showed before.
            if (address == null) {
                return;
            }
            ImageLoader.with(activity).load(JsonUtils.getString(address, "pic", "")).into((ImageView) holder.getView(R.id.shop_daping_list_item_pic));
            holder.setText(R.id.shop_daping_list_item_url, JsonUtils.getString(address, "url", ""));
            holder.setOnClickListener(R.id.shop_daping_list_item_copy, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "QUEUE_DAPING_ADDRESS_LIST", "SHOP_DAPING_LIST_ITEM_COPY");
                    // The URL is read with an empty default, so a row with no "url" shows a toast
                    // instead of copying.
                    if (TextUtils.isEmpty(JsonUtils.getString(address, "url", ""))) {
                        ToastUtils.show(activity, R.string.shop_daping_list_item_url_empty);
                        return;
                    }
                    ClipboardUtils.copy(activity, JsonUtils.getString(address, "url", ""), new ClipboardUtils.CopyCallback<CharSequence>() {
                        @Override
                        public void onResult(int code, CharSequence text) {
                            // The success toast appears only when the copy callback reports code 1
                            // with non-empty text.
                            if (code == 1 && !TextUtils.isEmpty(text)) {
                                ToastUtils.showMessage(activity, activity.getString(R.string.social_copy_success));
                            }
                        }
                    });
                }
            });
        }
    }
}
