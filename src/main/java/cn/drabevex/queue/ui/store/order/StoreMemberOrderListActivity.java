/*
 * Lists a store's member orders with pull-to-refresh, load-more paging and a row of date-range
 * tabs. Filters come from intent extras in onCreate and are sent unchanged on every request. The
 * only exception is dayType, which tab selection replaces. onRefresh requests page 1 and onLoad
 * requests the adapter's next page, and both keep one pending request in the shared disposable,
 * cancelling any older one. Every response or error goes to onEventMainThread, which resets the
 * loading widgets, checks login and hands the page to the adapter. Subclasses change the screen
 * through getLayoutId and newStoreMemberOrderListAdapter.
 */
package cn.drabevex.queue.ui.store.order;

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
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class StoreMemberOrderListActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TabLayout.OnTabSelectedListener {

    /**
     * These filters are read once from intent extras, defaulting to "". startTime, endTime,
     * orderField and orderAsc are never assigned here, so they stay null unless a subclass sets
     * them, and the client then sends them as "".
     */
    protected String uid;
    protected String dayType;
    protected String goodsType;
    protected String goodsId;
    protected String payType;
    protected String noImport;
    protected String unUsed;
    protected String renewed;
    protected String expired;
    protected String archived;
    protected String keyword;
    protected String startTime;
    protected String endTime;
    protected String orderField;
    protected String orderAsc;

    protected TitleBar mTitleBar;
    protected TabLayout mTabLayout;
    protected RecyclerView mRecyclerView;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected StoreMemberOrderListAdapter mAdapter;

    /**
     * Taken from the "serverTime" field of a response's JsonObject extra. It keeps its last value
     * when a response has no such extra.
     */
    protected String serverTime;
    /**
     * Holds only the most recent list request. onRefresh and onLoad dispose it before starting a
     * new one, and onDestroy disposes it so no callback reaches torn-down views.
     */
    protected Disposable disposable;
    /**
     * Index of the tab to select. It stays 0 unless the intent's dayType matches a tab tag or the
     * user picks a tab.
     */
    protected int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = BundleUtils.getExtra(getIntent(), "uid", "");
        dayType = BundleUtils.getExtra(getIntent(), "dayType", "");
        goodsType = BundleUtils.getExtra(getIntent(), "goodsType", "");
        goodsId = BundleUtils.getExtra(getIntent(), "goodsId", "");
        payType = BundleUtils.getExtra(getIntent(), "payType", "");
        noImport = BundleUtils.getExtra(getIntent(), "noImport", "");
        unUsed = BundleUtils.getExtra(getIntent(), "unUsed", "");
        renewed = BundleUtils.getExtra(getIntent(), "renewed", "");
        expired = BundleUtils.getExtra(getIntent(), "expired", "");
        archived = BundleUtils.getExtra(getIntent(), "archived", "");
        keyword = BundleUtils.getExtra(getIntent(), "keyword", "");

        // The layout comes from the overridable getLayoutId, and the view lookups below expect it
        // to contain these ids. The adapter is created after uid is read because its constructor
        // takes uid.
        setContentView(getLayoutId());
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_member_order);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // A non-empty "title" extra replaces the default title set just above.
        String title = BundleUtils.getExtra(getIntent(), "title", "");
        if (!TextUtils.isEmpty(title)) {
            mTitleBar.setTitle(title);
        }

        mTabLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.store_member_order_list_tablayout);

        mAdapter = newStoreMemberOrderListAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setOnRefreshListener(this);
        // The recycler view is passed in so the refresh layout can detect scrolling to the end and
        // call onLoad.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    public int getLayoutId() {
        return cn.drabevex.queue.R.layout.store_member_order_list_activity;
    }

    public StoreMemberOrderListAdapter newStoreMemberOrderListAdapter() {
        return new StoreMemberOrderListAdapter(activity, cn.drabevex.queue.R.layout.store_member_order_list_item, uid);
    }

    /**
     * Builds the eleven date-range tabs only when the layout has none, so a second onInitData
     * call, for example the no-network retry, keeps the existing tabs and returns false.
     */
    public boolean initTab() {
        if (mTabLayout.getTabCount() <= 0) {
            // Listeners are removed before the tabs are added and attached again only afterwards.
            // Adding the first tab to an empty TabLayout selects it, and that would otherwise fire
            // onTabSelected and a refresh during setup.
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_cur_day).setTag("curDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_day).setTag("lastDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_last_day).setTag("lastLastDay"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_cur_week).setTag("curWeek"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_week).setTag("lastWeek"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_cur_month).setTag("curMonth"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_month).setTag("lastMonth"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_cur_year).setTag("curYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_year).setTag("lastYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_last_last_year).setTag("lastLastYear"));
            mTabLayout.addTab(mTabLayout.newTab().setText(cn.drabevex.queue.R.string.call_history_day_type_before_last_last_year).setTag("beforeLastLastYear"));
            // Matches the intent's dayType against the tab tags. For example, dayType "curWeek"
            // sets selected to 3. An empty or unknown dayType matches nothing and leaves selected
            // unchanged.
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                if (TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), dayType)) {
                    selected = i;
                }
            }
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * TabLayout reports selecting the already-selected tab as a reselect. Routing it to
     * onTabSelected makes sure the initial selectTab in onInitData still loads data when selected
     * is 0.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }

    /**
     * Switching tabs replaces dayType with the tab's tag and reloads from page 1 with the other
     * filters unchanged.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selected = tab.getPosition();
        dayType = tab.getTag().toString();
        onRefresh();
    }

    @Override
    public void onInitData() {
        // With no connection, nothing is requested. The loading layout shows a tip, and tapping it
        // runs this method again.
        if (NetworkUtils.isConnected(activity)) {
            mLoadingLayout.showLoadingText("");
            // When unUsed is "1", the date tabs are hidden and the list loads at once, keeping the
            // dayType from the intent.
            if (TextUtils.equals(unUsed, "1")) {
                if (mTabLayout != null) {
                    mTabLayout.setVisibility(View.GONE);
                }
                onRefresh();
            } else {
                if (mTabLayout != null) {
                    // selectTab triggers the first load through onTabSelected or onTabReselected.
                    // The scroll position is set in a posted runnable so the tab strip has been
                    // laid out before it scrolls.
                    initTab();
                    mTabLayout.selectTab(mTabLayout.getTabAt(selected));
                    mTabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mTabLayout.setScrollPosition(selected, 0f, true);
                        }
                    });
                }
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
    protected void onResume() {
        // Reloads page 1 when returning to the screen, but only once the inherited hasInit flag is
        // set, so the first resume does not start a request before onInitData.
        if (hasInit) {
            onRefresh();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // This can be reached from listeners after the activity is gone, so it bails out before
        // touching views.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancels any load-more or refresh still running, so a response for an old dayType cannot
        // overwrite the list for the new one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Always requests page 1 with the adapter's page size, and the handler is told the page is
        // 1 so the adapter replaces its items.
        disposable = StoreMemberOrderHttpClient.storeOrderList(activity, StoreUtils.getStoreId(activity), uid, dayType, goodsType, goodsId, payType, noImport, unUsed, renewed, expired, archived, keyword, startTime, endTime, orderField, orderAsc, this.mAdapter.getPageSize(), 1)
                .observeToEasyList(StoreMemberOrder.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberOrder>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberOrder> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A thrown error is turned into a list event with code -1, the error
                        // message, an empty list and no extra. The same handler then shows it
                        // through the adapter's error path.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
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
        // Requests the page after the adapter's current one. After page 2 has loaded, this asks
        // for page 3.
        disposable = StoreMemberOrderHttpClient.storeOrderList(activity, StoreUtils.getStoreId(activity), uid, dayType, goodsType, goodsId, payType, noImport, unUsed, renewed, expired, archived, keyword, startTime, endTime, orderField, orderAsc, this.mAdapter.getPageSize(), this.mAdapter.getPage() + 1)
                .observeToEasyList(StoreMemberOrder.class)
                .subscribe(new Consumer<EasyListEvent<StoreMemberOrder>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMemberOrder> event) throws Throwable {
                        // The page number is read from the adapter again when the response
                        // arrives, and passed along so setPageItems can append it.
                        onEventMainThread(event, StoreMemberOrderListActivity.this.mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), StoreMemberOrderListActivity.this.mAdapter.getPage() + 1);
                    }
                });
    }

    /**
     * Handles every list response and error. The spinners and the loading overlay are reset first,
     * so they stop even when the method returns early because the activity is destroyed or no user
     * is logged in.
     */
    public void onEventMainThread(EasyListEvent<StoreMemberOrder> event, final int page) {
        LoadingDialogFragment.dismissCurrent(activity);
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Only a JsonObject extra updates serverTime. The error path passes null, so the previous
        // value stays.
        if (event.extra instanceof JsonObject) {
            this.serverTime = GsonUtils.get(((JsonObject) event.extra), "serverTime", "");
        }
        // With no current user, the list is left as it is and a button leading to the login screen
        // is shown instead.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // An empty first page only clears the list. A failed request, or any later page even when
        // empty, goes to setPageItems, so paging can end or report the error.
        if ((event.list != null && event.list.size() > 0) || page != 1 || event.code != 0) {
            // The retry listener passed to the adapter reloads from page 1, not from the page that
            // failed.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        } else {
            // An empty successful first page shows an empty list instead of going through
            // setPageItems.
            mAdapter.setItems(new ArrayList<>());
        }
    }
}
