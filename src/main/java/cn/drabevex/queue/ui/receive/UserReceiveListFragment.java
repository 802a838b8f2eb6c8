/*
 * Shows the signed-in user's queue receives in a paged, pull-to-refresh list that is filtered by
 * state tabs. onViewCreated finds the views and builds the row adapter, and onInitData builds the
 * tabs and selects the saved one. Selecting a tab stores its tag in receiveState and calls
 * onRefresh, which requests page 1; onLoad requests the next page. Both requests go through
 * ReceiveHttpClient and share one disposable, and both route their results to onEventMainThread,
 * which fills the adapter or shows a login prompt or an empty message.
 */
package cn.drabevex.queue.ui.receive;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class UserReceiveListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TabLayout.OnTabSelectedListener {
    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TabLayout mTabLayout;
    protected CommonAdapter<Receive> mAdapter;
    /**
     * Holds the one in-flight list request; it is disposed before each new request so an older
     * response cannot overwrite a newer filter's rows.
     */
    protected Disposable disposable;

    /**
     * Tag of the active filter tab, where "" is the all-states tab; it is sent as the state filter
     * on every request.
     */
    protected String receiveState;
    /**
     * Index of the tab to select, which initTab derives from receiveState and onTabSelected keeps
     * in step.
     */
    protected int selected = 0;

    public UserReceiveListFragment() {
        super();
        // The "" default matches the first tab's tag, so a fragment created without a state opens
        // on the all-states tab.
        put("receiveState", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_receive_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before the tabs are built, because initTab matches this value against tab tags to
        // choose the starting tab.
        receiveState = BundleUtils.getExtra(getArguments(), "receiveState", "");

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTabLayout = ViewFindUtils.findView(view, R.id.user_receive_list_tablayout);

        mTitleBar.setTitle(R.string.user_receive_list_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mAdapter = new CommonAdapter<Receive>(activity, R.layout.user_receive_list_item) {
            @Override
            public void convert(ViewHolder viewHolder, Receive item, int position) {
                if(item != null) {
                    // The check uses the full logo URL but loads the small variant; without a
                    // network URL, the store's small logo is used instead.
                    if (URLUtil.isNetworkUrl(item.getQueueLogo())){
                        viewHolder.setImageUrl(R.id.user_receive_list_item_logo, activity, item.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true);
                    }else{
                        viewHolder.setImageUrl(R.id.user_receive_list_item_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true);
                    }
                    viewHolder.setText(R.id.user_receive_list_item_queue_name, item.getQueueName());
                    // Only the queuing number itself is coloured; the label before it keeps the
                    // default text colour.
                    viewHolder.setText(R.id.user_receive_list_item_queuing_number, new Spanny(activity.getString(R.string.receive_detail_receive_queuing_number)).append(new Spanny(item.getQueuingNumber0(), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.queuing_number)))));
                    viewHolder.setText(R.id.user_receive_list_item_queue_store, activity.getString(R.string.receive_detail_receive_store_name) + item.getStoreName());
                    viewHolder.setText(R.id.user_receive_list_item_queuing_phone, activity.getString(R.string.receive_detail_receive_queuing_phone) + item.getQueuingPhone());
                    viewHolder.setVisible(R.id.user_receive_list_item_queuing_phone, !TextUtils.isEmpty(item.getQueuingPhone()));
                    viewHolder.setText(R.id.user_receive_list_item_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + item.getQueuingProject());
                    viewHolder.setVisible(R.id.user_receive_list_item_queuing_project, !TextUtils.isEmpty(item.getQueuingProject()));
                    // A step "Check" with status "Waiting" shows "Check(Waiting)", and a reason
                    // "late" makes it "Check(Waiting：late)"; the line is hidden when there is no
                    // step name.
                    viewHolder.setTextFt(R.id.user_receive_list_item_flow_step_current, activity.getString(R.string.call_flow_step_current) + item.getFlowingStepName() + "(" + item.getFlowingStatusName() + (TextUtils.isEmpty(item.getFlowingStatusReason()) ? "" :"："+item.getFlowingStatusReason()) + ")");
                    viewHolder.setVisible(R.id.user_receive_list_item_flow_step_current, !TextUtils.isEmpty(item.getFlowingStepName()));
                    viewHolder.setText(R.id.user_receive_list_item_receive_state, activity.getString(R.string.receive_detail_receive_state) + item.getReceiveStateText());
                    // State 1 shows a filled-in wait template; every other state shows the
                    // processing title and time.
                    if(item.getReceiveState() == 1) {
                        String messageTemp = activity.getString(R.string.receive_queuing4).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person"))
                                + activity.getString(item.getAverageQueueTimeUnitRes());
                        // The placeholders {m} and {n} are each three characters long and are
                        // replaced by the fixed wait time and the count ahead, both in the action
                        // colour.
                        viewHolder.setTextFt(R.id.user_receive_list_item_processing_time, new Spanny(messageTemp)
                                .replace(messageTemp.indexOf("{m}"), messageTemp.indexOf("{m}")+3,
                                        new Spanny(""+ item.getBeforeWaitTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                                .replace(messageTemp.indexOf("{n}"), messageTemp.indexOf("{n}")+3,
                                        new Spanny(""+ item.getBeforeQty(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));
                    }else{
                        viewHolder.setText(R.id.user_receive_list_item_processing_time, item.getProcessingTitle() + "："+item.getProcessingTime());
                    }
                    // The detail button appears only for states 1, 2 and 3, but the row click
                    // below opens the detail screen for every state.
                    viewHolder.setVisible(R.id.user_receive_list_item_detail, item.getReceiveState() == 1 || item.getReceiveState() == 2 || item.getReceiveState() == 3);
                    viewHolder.setOnClickListener(R.id.user_receive_list_item_detail, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", item.getReceiveId()));
                        }
                    });
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", item.getReceiveId()));
                        }
                    });
                }
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Pull-down calls onRefresh, and reaching the list end calls onLoad for the next page.
        mRefreshLayout.setRefreshEnabled(true);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    /**
     * Returns false without changes when exactly four tabs exist; otherwise it rebuilds five tabs
     * whose tags are the state filter values and returns true.
     */
    public boolean initTab(){
        if(mTabLayout.getTabCount() == 4){
            return false;
        }
        // The listener is removed first because adding a tab to an empty layout selects it, which
        // would otherwise fire onTabSelected and start a refresh for the wrong state.
        mTabLayout.clearOnTabSelectedListeners();
        mTabLayout.removeAllTabs();
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.user_receive_list_state_all).setTag(""));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.user_receive_list_state_1).setTag("1"));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.user_receive_list_state_4).setTag("4"));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.user_receive_list_state_5).setTag("5"));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.user_receive_list_state_0).setTag("0"));
        // Picks the tab whose tag equals receiveState; for example "4" gives index 2. If no tag
        // matches, selected keeps its previous value.
        for (int i = 0; i < mTabLayout.getTabCount(); i ++){
            if(TextUtils.equals(mTabLayout.getTabAt(i).getTag().toString(), receiveState)){
                this.selected = i;
            }
        }
        // Added last so that only user or code selections made after the rebuild trigger loading.
        mTabLayout.addOnTabSelectedListener(this);
        return true;
    }

    @Override
    public void onInitData() {
        if (NetworkUtils.isConnected(activity)) {
            mLoadingLayout.showLoadingText("");
            initTab();
            // This selection is what starts the load: a new tab fires onTabSelected, and an
            // already selected tab fires onTabReselected, which also calls onTabSelected and
            // onRefresh.
            mTabLayout.selectTab(mTabLayout.getTabAt(selected));
            // Posted so the strip scrolls after layout, when tab positions are known.
            mTabLayout.post(new Runnable() {
                @Override
                public void run() {
                    mTabLayout.setScrollPosition(selected, 0, true);
                }
            });
        } else {
            // Offline, the loading layout offers a retry that runs the whole initialisation again.
            mLoadingLayout.showText(activity.getString(cn.drabevex.android.R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Both fields are updated before onRefresh because the request and its callback read
        // receiveState.
        this.selected = tab.getPosition();
        this.receiveState = tab.getTag().toString();
        onRefresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tapping the current tab again reloads page 1.
        onTabSelected(tab);
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Shows the spinner when the refresh comes from a tab or retry rather than a pull gesture.
        if (!mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(true);
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Always page 1, sized by the adapter's page size, so results replace the list instead of
        // appending to it.
        disposable = ReceiveHttpClient.receiveListByUser(activity, receiveState, mAdapter.getPageSize(), 1).observeToEasyList(Receive.class)
                .subscribe(new Consumer<EasyListEvent<Receive>>() {
                    @Override
                    public void accept(EasyListEvent<Receive> event) throws Throwable {
                        onEventMainThread(event, receiveState, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Failures become an event with code -1 and the throwable's message, so
                        // one handler covers success and error.
                        onEventMainThread(new EasyListEvent<Receive>(-1, throwable.getMessage(), null, null), receiveState, 1);
                    }
                });
    }


    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Requests the page after the adapter's current one; after page 2 has loaded, this asks
        // for page 3.
        disposable = ReceiveHttpClient.receiveListByUser(activity,receiveState, mAdapter.getPageSize(), mAdapter.getPage()+1).observeToEasyList(Receive.class)
                .subscribe(new Consumer<EasyListEvent<Receive>>() {
                    @Override
                    public void accept(EasyListEvent<Receive> event) throws Throwable {
                        // The page is read again when the result arrives; the adapter's page has
                        // not yet advanced, so this equals the requested page.
                        onEventMainThread(event, receiveState, mAdapter.getPage()+1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<Receive>(-1, throwable.getMessage(), null, null), receiveState, mAdapter.getPage()+1);
                    }
                });
    }

    /**
     * Handles every list result; receiveState is passed along but the body does not read it.
     */
    public void onEventMainThread(EasyListEvent<Receive> event, final String receiveState, int page) {
        // Results arriving after the fragment is detached are dropped before any view is touched.
        if(!isAdded()){
            return;
        }
        // Both indicators and the loading overlay are cleared first so every branch below starts
        // from a settled state.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // A missing user takes priority over the result and shows a login button instead of rows.
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else if(event.code != 0 || event.list != null && event.list.size() > 0 || page != 1 ) {
            // The click listener passed here reruns onInitData.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }else{
            // Clears rows left from an earlier filter before showing the empty message, whose
            // click refreshes.
            mAdapter.setItems(null);
            mLoadingLayout.showText(activity.getString(R.string.call_no_receive), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return only while the fragment is visible and no request is pending, which
        // avoids a duplicate request on top of the tab-driven load.
        if(getUserVisibleHint()) {
            if (disposable == null || disposable.isDisposed()) {
                onRefresh();
            }
        }
    }
}
