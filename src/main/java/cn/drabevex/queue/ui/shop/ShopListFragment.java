/*
 * Lists the logged-in user's shops and lets them pick one as current. onResume chooses between a
 * login prompt and onRefresh, which requests page 1 and routes the outcome to showShopPage or
 * showShopError; those two drive the loading layout, the refresh indicators and the adapter.
 * Tapping a row stores that shop through ShopManager and finishes the host activity with
 * RESULT_OK, while the title bar's add action opens shop creation.
 */
package cn.drabevex.queue.ui.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.http.model.EasyListResult;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

public class ShopListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TitleBar titleBar;

    /**
     * Holds the rows; its page size also sets how many shops onRefresh asks for.
     */
    private ShopItemAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads unless the fragment is marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        // Without a user the list shows a login prompt; tapping it starts the login screen for a
        // result with request code 20051.
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showEmpty(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startActionForResult(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            // With a user the overlay is hidden and the list reloads on every resume, so changes
            // made on other screens appear when the user comes back.
            loadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingLayout = (LoadingLayout) ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = (RefreshLayout) ViewBinder.findView(view, R.id.refresh_layout);
        recyclerView = (RecyclerView) ViewBinder.findView(view, R.id.swipe_target);

        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.shop_list_title);
        // The add action does nothing unless a user is logged in.
        titleBar.addLeftAction(new TitleBar.BackAction(activity));
        titleBar.addRightAction(new TitleBar.ImageAction(R.drawable.ic_action_add) {
            @Override
            public void performAction(View v) {
                if (UserManager.getLoginUser(activity) != null) {
                    startActivity(new Intent(activity, ShopAddActivity.class));
                }
            }
        });

        adapter = new ShopItemAdapter(activity);
        // With a page size of 1000 and only page 1 ever requested, up to 1000 shops arrive in a
        // single request.
        adapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh uses the same onRefresh path as onResume and the retry buttons.
        refreshLayout.setOnRefreshListener(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        // skip when the host activity is already gone
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        // The spinner is switched on before the request so that either outcome can switch it off.
        refreshLayout.setRefreshing(true);
        // Success ends in showShopPage and failure in showShopError, so the refresh spinner is
        // always stopped.
        ShopApi.shopListRequest(activity, adapter.getPageSize(), 1).observeToEasyList(Shop.class).subscribe(new Consumer<EasyListResult<Shop>>() {
            @Override
            public void accept(EasyListResult<Shop> result) throws Throwable {
                showShopPage(result, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                // A failure keeps the loaded rows and offers a retry when there are none.
                showShopError(throwable.getMessage());
            }
        });
    }

    private void showShopError(String message) {
        // Both the refresh and load-more indicators are stopped first, so they never stay on after
        // a failure, even when the activity is finishing.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        // A finishing activity gets no overlay at all.
        if (ActivityUtils.isFinished(activity) || adapter.getItemCount() > 0) {
            return;
        }
        loadingLayout.showEmpty(message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    /**
     * Takes a successful response for the given page; login state is checked again when the
     * response arrives.
     */
    public void showShopPage(EasyListResult<Shop> result, int page) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        if (UserManager.getUser(activity, false) == null) {
            // This prompt opens the login screen directly, not for a result as the prompt in
            // onResume does.
            loadingLayout.showEmpty(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_LIST", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        } else {
            if (result.list != null && result.list.size() > 0) {
                // setPageData gets the server's code and message with the rows and page number,
                // plus a listener that logs an event and refreshes again.
                adapter.setPageData(activity, loadingLayout, refreshLayout, recyclerView, result.code, result.message, result.list, page, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(activity, "SHOP_LIST", "LIST_EMPTY");
                        onRefresh();
                    }
                });
            } else {
                // An empty result clears the old rows and offers creating a shop.
                adapter.setItems(null);
                loadingLayout.showEmpty(getString(R.string.shop_add_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(activity, "SHOP_LIST", "SHOP_ADD_TITLE");
                        startActivity(new Intent(activity, ShopAddActivity.class));
                    }
                });
            }
        }
    }

    static class ShopItemAdapter extends CommonAdapter<Shop> {

        public ShopItemAdapter(EasyActivity activity) {
            super(activity, R.layout.shop_list_item);
        }

        @Override
        public void convert(ViewHolder holder, Shop item, int position) {
            // A null item skips binding, so a recycled row keeps its previous content.
            if (item == null) {
                return;
            }
            // Logo corners are rounded by 5 dp converted to pixels, e.g. 15 px on a 3x density
            // screen.
            ImageLoader.with(activity).load(item.getShopLogo())
                    .transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 5.0F), 0))
                    .into((ImageView) holder.getView(R.id.shop_list_item_logo));
            holder.setText(R.id.shop_list_item_name, item.getShopName());
            // An owner flag of 1 shows the owner label and marks the view selected; any other
            // value shows the manager label unselected.
            holder.setTextResource(R.id.shop_list_item_owner, item.getIsOwner() == 1 ? R.string.shop_list_item_owner : R.string.shop_list_item_manager);
            holder.setSelected(R.id.shop_list_item_owner, item.getIsOwner() == 1);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "SHOP_LIST", "ITEM_CLICK");
                    // Choosing a row stores that shop as current and closes the host activity with
                    // RESULT_OK, so the screen that started it knows a shop was chosen.
                    ShopManager.setShop(activity, item);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        }

    }

}
