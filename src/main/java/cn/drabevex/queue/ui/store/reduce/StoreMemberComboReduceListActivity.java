/*
 * Shows a pull-to-refresh, load-more list of combo reduce records for the current store, which can
 * be narrowed by the uid, dayType, goodsType and orderId intent extras. onCreate reads the extras
 * and wires the adapter and listeners. When onInitData runs, a positive uid or an orderId hides
 * the date tabs and loads at once; otherwise it builds the tabs, and the tab listener drives
 * onRefresh. onRefresh fetches page 1 and onLoad fetches the next page, sharing one disposable.
 * Both hand results to onEventMainThread, which stores serverTime and fills the adapter; row
 * buttons open member detail or cancel a record and then refresh.
 */
package cn.drabevex.queue.ui.store.reduce;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.member.StoreMemberDetailActivity;
import cn.drabevex.queue.ui.util.DateUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

/**
 * The activity is itself the refresh, load-more and tab listener, so those callbacks are the
 * methods below.
 */
public class StoreMemberComboReduceListActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TabLayout.OnTabSelectedListener {
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    protected TabLayout mTabLayout;
    protected CommonAdapter<StoreMemberComboReduce> mAdapter;

    protected String uid; // 用户ID
    /**
     * Date-range key sent with list requests; it starts from the intent extra and is replaced by
     * the tapped tab's tag in onTabSelected.
     */
    protected String dayType;
    protected String goodsType;
    protected String orderId;
    /**
     * Read from the extra object of each list response and compared with each row's createAt to
     * decide whether its cancel button shows; empty until the first response arrives.
     */
    protected String serverTime; // 服务器时间

    /**
     * Index of the date tab to select: initTab sets it from dayType, onTabSelected from the tapped
     * tab, and it stays 0 (the curDay tab) when dayType matches no tag.
     */
    protected int selected = 0;

    /**
     * The pending list request; onRefresh and onLoad dispose it before starting another, so only
     * the latest request's callbacks reach onEventMainThread.
     */
    protected Disposable disposable;

    /**
     * Reads the filters, finds the views and builds the adapter; no request is started here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become empty strings, which the later checks treat as "no filter".
        this.uid = BundleUtils.getExtra(getIntent(), "uid", "");
        this.dayType = BundleUtils.getExtra(getIntent(), "dayType", "");
        this.goodsType = BundleUtils.getExtra(getIntent(), "goodsType", "");
        this.orderId = BundleUtils.getExtra(getIntent(), "orderId", "");
        setContentView(R.layout.store_member_order_reduce_list_activity);


        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_reduce_list);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // A non-empty title extra overrides the default title set just above.
        String title = BundleUtils.getExtra(getIntent(), "title", "");
        if (!TextUtils.isEmpty(title)) {
            mTitleBar.setTitle(title);
        }

        mTabLayout = ViewFindUtils.findView(view, R.id.store_member_order_reduce_list_tablayout);

        mAdapter = new CommonAdapter<StoreMemberComboReduce>(activity, R.layout.store_member_order_reduce_list_item) {
            @Override
            public void convert(ViewHolder holder, StoreMemberComboReduce item, int index) {
                if(item != null){
                    holder.setText(R.id.store_member_order_reduce_list_item_goods_name, item.getGoodsName());
                    // Creator label: a positive creator id with no nickname shows "ID_" plus the
                    // id, e.g. id 12 gives ID_12; with nickname "nick" it shows nick(12); an empty
                    // or non-positive id hides the label.
                    if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId())>0 && TextUtils.isEmpty(item.getCreateUserNickName())){
                        holder.setText(R.id.store_member_order_reduce_list_item_create_user_nick_name, "ID_"+item.getCreateUserId());
                        holder.setVisible(R.id.store_member_order_reduce_list_item_create_user_nick_name, true);
                    }else if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId())>0 && !TextUtils.isEmpty(item.getCreateUserNickName())){
                        holder.setText(R.id.store_member_order_reduce_list_item_create_user_nick_name, item.getCreateUserNickName()+"("+item.getCreateUserId()+")");
                        holder.setVisible(R.id.store_member_order_reduce_list_item_create_user_nick_name, true);
                    }else {
                        holder.setVisible(R.id.store_member_order_reduce_list_item_create_user_nick_name, false);
                    }

                    holder.setText(R.id.store_member_order_reduce_list_item_store_name, item.getStoreName());
                    // The reduce count gets the unit string appended, e.g. 3 followed by the unit
                    // text.
                    holder.setText(R.id.store_member_order_reduce_list_item_reduce_times, item.getReduceTimes()+activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                    holder.setText(R.id.store_member_order_reduce_list_item_reduce_at, item.getReduceAt());
                    holder.setText(R.id.store_member_order_reduce_list_item_real_money, "￥"+item.getRealMoney());

                    // The user name row and the member-detail button show only when the page is
                    // not filtered to a positive uid and the row has a positive userId; the name
                    // follows the same ID_ or name(id) format as the creator label.
                    if((TextUtils.isEmpty(uid) || Integer.parseInt(uid)<=0) && !TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId())>0){
                        if(TextUtils.isEmpty(item.getUserNickName())){
                            holder.setText(R.id.store_member_order_reduce_list_item_user_nick_name, "ID_"+item.getUserId());
                        }else {
                            holder.setText(R.id.store_member_order_reduce_list_item_user_nick_name, item.getUserNickName()+"("+item.getUserId()+")");
                        }
                        holder.setVisible(R.id.store_member_order_reduce_list_item_user_nick_name_layout, true);
                        holder.setVisible(R.id.store_member_order_reduce_list_item_button_member_detail, true);
                    }else {
                        holder.setVisible(R.id.store_member_order_reduce_list_item_user_nick_name_layout, false);
                        holder.setVisible(R.id.store_member_order_reduce_list_item_button_member_detail, false);
                    }

                    // The cancel button shows only when DateUtils.isWithinDays judges the row's
                    // createAt to be within 7 days of the last serverTime.
                    holder.setVisible(R.id.store_member_order_reduce_list_item_button_reduce_cancel, DateUtils.isWithinDays(item.getCreateAt(), serverTime, 7));
                    holder.setOnClickListener(R.id.store_member_order_reduce_list_item_button_reduce_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling needs confirmation; the negative button has no listener,
                            // so it only closes the dialog.
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .message(R.string.store_member_order_reduce_cancel_message)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                                            // The loading dialog covers the cancel request, and
                                            // both the result and the error callbacks dismiss it.
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                            // Sends the current store id with the row's userId and
                                            // reduceId; code 0 reloads the list from page 1 so it
                                            // reflects the cancel, and any other code toasts and
                                            // logs the server message.
                                            StoreMemberComboReduceHttpClient.storeMemberComboReduceCancel(activity, StoreUtils.getStoreId(activity), item.getUserId(), item.getReduceId()).observeToEasyObject(StoreMemberComboReduce.class)
                                                    .subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                                                        @Override
                                                        public void accept(EasyObjectEvent<StoreMemberComboReduce> base) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            if(base.code == 0){
                                                                  StoreMemberComboReduceListActivity.this.onRefresh();
                                                            }else {
                                                                ToastUtils.show(activity, base.message);
                                                                LogUtils.e(base.message);
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            // A failed cancel is shown as a toast and logged.
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, throwable.getMessage());
                                                            LogUtils.e(throwable.getMessage());
                                                        }
                                                    });
                                        }
                                    })
                                    .negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                        }
                    });

                    holder.setOnClickListener(R.id.store_member_order_reduce_list_item_button_member_detail, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens member detail with this row's userId as the uid extra.
                            activity.startActivity(new Intent(activity, StoreMemberDetailActivity.class).putExtra("uid", item.getUserId()));
                        }
                    });
                }

            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Load-more is bound to the RecyclerView and calls onLoad, which requests the next page.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    /**
     * Builds the eleven date tabs only once; when tabs already exist it returns false and leaves
     * them untouched. Each tab's tag is the dayType value sent to the server.
     */
    public boolean initTab(){
        if(mTabLayout.getTabCount() <= 0){
            // Listeners are cleared before tabs are added, so the automatic selection of the first
            // added tab cannot start a request before selected is worked out.
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            final TabLayout tabLayout = mTabLayout;
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_cur_day).setTag("curDay"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_day).setTag("lastDay"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_last_day).setTag("lastLastDay"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_cur_week).setTag("curWeek"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_week).setTag("lastWeek"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_cur_month).setTag("curMonth"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_month).setTag("lastMonth"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_cur_year).setTag("curYear"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_year).setTag("lastYear"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_last_last_year).setTag("lastLastYear"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.call_history_day_type_before_last_last_year).setTag("beforeLastLastYear"));

            // Maps the dayType extra to its tab index, e.g. lastWeek gives 4; an empty or unknown
            // dayType leaves selected as it was.
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                if(TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), dayType)){
                    selected = i;
                }
            }
            // The listener is attached last, so the first load comes from the selectTab call in
            // onInitData or from a user tap.
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    /**
     * Stores the tapped tab's position and tag as the new filter and reloads from page 1.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selected = tab.getPosition();
        dayType = tab.getTag().toString();
        onRefresh();
    }

    /**
     * Reselecting also reloads. This covers onInitData selecting tab 0, which addTab has already
     * made the selected tab, so TabLayout reports a reselect rather than a select.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Offline, it shows a no-network message whose tap retries this method. Online, a positive uid
     * or any orderId hides the tabs and refreshes directly; otherwise it shows loading text,
     * builds the tabs and selects the remembered one, which starts onRefresh through the tab
     * listener.
     */
    @Override
    public void onInitData() {
        if(NetworkUtils.isConnected(activity)){
            if((!TextUtils.isEmpty(uid) && Integer.parseInt(uid)>0) || !TextUtils.isEmpty(orderId)){
                ViewFindUtils.setVisible(view, R.id.store_member_order_reduce_list_tablayout, false);
                onRefresh();
            }else {
                mLoadingLayout.showLoadingText("");
                initTab();
                mTabLayout.selectTab(mTabLayout.getTabAt(selected));
                // The scroll is posted so it runs after the pending layout of the TabLayout,
                // keeping the selected tab in view.
                mTabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mTabLayout.setScrollPosition(selected, 0, true);
                    }
                });
            }
        }else {
            mLoadingLayout.showText(activity.getString(cn.drabevex.android.R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // After the activity is destroyed no request is started.
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Disposes any pending refresh or page request, so its late response cannot overwrite this
        // one.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // A positive uid sends an empty dayType, so a single member's list leaves the date filter
        // out; the page size comes from the adapter and the page is always 1.
        this.disposable = StoreMemberComboReduceHttpClient.storeMemberComboReduceList(activity, StoreUtils.getStoreId(activity), uid, (!TextUtils.isEmpty(uid) && Integer.parseInt(uid)>0)?"":dayType, goodsType, orderId, mAdapter.getPageSize(), 1).observeToEasyList(StoreMemberComboReduce.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberComboReduce>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberComboReduce> base) throws Throwable {
                        onEventMainThread(base,1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes a code -1 event with an empty list, so errors go
                        // through the same display path as server results.
                        onEventMainThread(new EasyListEvent<StoreMemberComboReduce>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    /**
     * Works like onRefresh but requests the adapter's current page plus one, e.g. requesting page
     * 3 when page 2 is loaded and passing 3 on to onEventMainThread.
     */
    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        this.disposable = StoreMemberComboReduceHttpClient.storeMemberComboReduceList(activity, StoreUtils.getStoreId(activity), uid, (!TextUtils.isEmpty(uid) && Integer.parseInt(uid) > 0) ? "" : dayType, this.goodsType, this.orderId, mAdapter.getPageSize(), mAdapter.getPage()+1).observeToEasyList(StoreMemberComboReduce.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberComboReduce>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberComboReduce> base) throws Throwable {
                        onEventMainThread(base, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<StoreMemberComboReduce>(-1, throwable.getMessage(), new ArrayList<>(), null), mAdapter.getPage() + 1);
                    }
                });
    }

    /**
     * Handles every list result. The loading, refresh and load-more indicators are stopped before
     * the destroyed check, and only then is the page content updated.
     */
    public void onEventMainThread(EasyListEvent<StoreMemberComboReduce> base, int page) {
        LoadingDialogFragment.dismissCurrent(activity);
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // serverTime changes only when the extra is a JsonObject; otherwise the previous value is
        // kept for the cancel-button checks.
        if(base.extra instanceof JsonObject){
            serverTime = GsonUtils.get((JsonObject) base.extra, "serverTime", "");
        }
        // The login check runs after the response arrives, so with no logged-in user a login
        // button replaces the content even when rows were returned; tapping it opens
        // UserLoginActivity.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // A successful page-1 response with no rows only clears the
        // list. Any other response goes through setPageItems, which receives the code, message and
        // retry action.
        if (base.code != 0 || base.list != null && base.list.size() > 0 || page != 1) {
            // For example, code -1 from a failed request, or any page-2 result even with zero
            // rows, lands here; the retry action reloads from page 1 through onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, base.code, base.message, base.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        } else {
            // A successful page-1 response with zero rows replaces the items with a new empty
            // list.
            mAdapter.setItems(new ArrayList<>());
        }
    }
}
