/*
 * Shows a paged list of renewal records filtered by a member uid and an order id for the current
 * store. onRefresh asks for page 1, and onLoad asks for the page after the adapter's current page.
 * Both first dispose the request stored in the shared disposable, and both send replies and errors
 * into onEventMainThread along with the page they requested. That method resets the spinners,
 * requires a logged-in user, and hands the page to the adapter. Items stay as raw JsonObject, and
 * convert reads each field by key with "" as the fallback.
 */
package cn.drabevex.queue.ui.store.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class StoreMemberComboRenewListActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {
    /**
     * Defaults to "" here, not "0" as on the renewal screen; the request always receives both uid
     * and orderId.
     */
    protected String uid;
    protected String orderId;
    protected TitleBar mTitleBar;

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    /**
     * Besides rendering rows, the adapter holds the paging state: getPageSize sets the request
     * size and getPage gives the base for the next page.
     */
    protected CommonAdapter<JsonObject> mAdapter;

    /**
     * Holds the single request in flight, so starting a refresh cancels a pending load and the
     * reverse.
     */
    protected Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = BundleUtils.getExtra(getIntent(), "uid", "");
        orderId = BundleUtils.getExtra(getIntent(), "orderId", "");
        // The unqualified R here is cn.drabevex.android.R, so ids from the queue module are
        // written with their full package below.
        setContentView(R.layout.common_list_recyclerview_activity);

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_member_order_renew_list);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mAdapter = new CommonAdapter<JsonObject>(activity, cn.drabevex.queue.R.layout.store_member_order_renew_list_item) {
            @Override
            public void convert(ViewHolder holder, JsonObject item, int position) {
                if(item != null){
                    holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_goods_name, GsonUtils.get(item, "goodsName", ""));
                    // Same creator rule as the renewal screen. createUserId "57" with no nickname
                    // shows "ID_57", and with nickname "abc" it shows "abc(57)". An empty id or
                    // one of 0 or less hides the label.
                    if (!TextUtils.isEmpty(GsonUtils.get(item, "createUserId", "")) && Integer.parseInt(GsonUtils.get(item, "createUserId", "")) > 0 && TextUtils.isEmpty(GsonUtils.get(item, "createUserNickName", ""))) {
                        holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_create_user_nick_name, "ID_" + GsonUtils.get(item, "createUserId", ""));
                        holder.setVisible(cn.drabevex.queue.R.id.store_member_order_renew_list_item_create_user_nick_name, true);
                    } else if (!TextUtils.isEmpty(GsonUtils.get(item, "createUserId", "")) && Integer.parseInt(GsonUtils.get(item, "createUserId", "")) > 0 && !TextUtils.isEmpty(GsonUtils.get(item, "createUserNickName", ""))) {
                        holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_create_user_nick_name,  GsonUtils.get(item, "createUserNickName", "") + "(" + GsonUtils.get(item, "createUserId", "") + ")");
                        holder.setVisible(cn.drabevex.queue.R.id.store_member_order_renew_list_item_create_user_nick_name, true);
                    } else {
                        holder.setVisible(cn.drabevex.queue.R.id.store_member_order_renew_list_item_create_user_nick_name, false);
                    }
                    // A missing key shows as empty text instead of failing the row.
                    holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_renew_at, GsonUtils.get(item, "renewAt", ""));
                    holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_renew_unit_desc, GsonUtils.get(item, "renewUnitDesc", ""));
                    holder.setText(cn.drabevex.queue.R.id.store_member_order_renew_list_item_renew_notice, GsonUtils.get(item, "renewNotice", ""));
                }
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Registers onLoad as the load-more callback, tied to the recycler view, alongside
        // pull-to-refresh.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onInitData() {
        // Offline, a message is shown whose click runs onInitData again, so the network is checked
        // again before any request.
        if (NetworkUtils.isConnected(activity)) {
            // Both branches refresh with the same filters; when neither filter is set, empty
            // loading text is shown first.
            if((!TextUtils.isEmpty(uid) && Integer.parseInt(uid) > 0) || !TextUtils.isEmpty(orderId)){
                onRefresh();
            }else{
                mLoadingLayout.showLoadingText("");
                onRefresh();
            }
        } else {
            mLoadingLayout.showText(activity.getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Once the activity is destroyed no request is started and no view is touched.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Disposing the previous request keeps an older reply from landing after a newer one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = StoreMemberHttpClient.storeMemberComboRenewList(activity, StoreUtils.getStoreId(activity), uid, orderId, mAdapter.getPageSize(), 1)
                .observeToEasyList(JsonObject.class)
                .subscribe(new Consumer<EasyListEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyListEvent<JsonObject> easyEvent) throws Throwable {
                        onEventMainThread(easyEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // An error becomes a list event with code -1, an empty list and the
                        // throwable's message. That way it takes the same path as a server failure
                        // and reaches setPageItems.
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The next page is one past the adapter's current page, so after page 2 has loaded this
        // requests page 3.
        disposable = StoreMemberHttpClient.storeMemberComboRenewList(activity, StoreUtils.getStoreId(activity), uid, orderId, mAdapter.getPageSize(), mAdapter.getPage() + 1)
                .observeToEasyList(JsonObject.class)
                .subscribe(new Consumer<EasyListEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyListEvent<JsonObject> easyEvent) throws Throwable {
                        // The adapter's page has not moved yet when the reply arrives, so this
                        // matches the page that was requested.
                        onEventMainThread(easyEvent, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null), mAdapter.getPage() + 1);
                    }
                });
    }

    public void onEventMainThread(EasyListEvent<JsonObject> easyEvent, int page) {
        // The spinners and the loading layout are reset before the checks below, so every exit
        // leaves them off.
        LoadingDialogFragment.dismissCurrent(activity);
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Without a logged-in user the list is left as it was, and the loading layout offers a
        // button that opens UserLoginActivity.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // An empty first page of a reply that did not fail clears the list and returns without a
        // message. An empty later page or a failed reply falls through to setPageItems.
        if ((easyEvent.list == null || easyEvent.list.size() <= 0) && page == 1 && easyEvent.code == 0) {
            mAdapter.setItems(new ArrayList<JsonObject>());
            return;
        }
        // Paging, error display and the retry button are left to the adapter; the retry calls
        // onRefresh and so starts again from page 1.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, easyEvent.code, easyEvent.message, easyEvent.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops a reply that arrives late from touching views of the finished
        // activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
