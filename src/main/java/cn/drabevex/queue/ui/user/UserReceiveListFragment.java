/*
 * Shows the logged-in user's receive records as a paged list, filtered by a row of state tabs.
 * onViewCreated wires the views and builds the tabs. reloadByState picks a tab from the
 * receiveState argument, and the tab callback then calls onRefresh, which loads page 1; onLoadMore
 * fetches the next page. Both share one Disposable, so starting a request cancels any that is
 * still running, and showReceiveList drops results whose tag no longer matches the selected tab.
 * Each row can open the detail screen or, after a confirm dialog, post a cancel request that
 * refreshes the list when it succeeds.
 */
package cn.drabevex.queue.ui.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFinder;
import cn.drabevex.easyandroid.data.result.EasyListResult;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.helper.ArgumentUtils;
import cn.drabevex.easyandroid.helper.NetworkUtils;
import cn.drabevex.easyandroid.helper.ToastUtils;
import cn.drabevex.easyandroid.helper.app.ActivityUtils;
import cn.drabevex.easyandroid.helper.image.ImageLoader;
import cn.drabevex.easyandroid.helper.span.SpannableText;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.umeng.EasyUmengAnalytics;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadMoreListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.receive.ReceiveApi;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveDetailActivity;
import cn.drabevex.queue.ui.store.StoreCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.b0;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Listens for refresh, load-more and tab events itself: refresh and tab selection or reselection
 * lead to onRefresh, and load-more leads to onLoadMore.
 */
@SuppressLint("InflateParams")
public class UserReceiveListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, TabLayout.OnTabSelectedListener {
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;

    /**
     * Paged adapter whose page counter and page size decide which page onLoadMore requests; the
     * page size is set to 100 in onViewCreated.
     */
    private ReceiveAdapter adapter;
    /**
     * Latest list request. onRefresh and onLoadMore dispose it before starting another, and
     * onResume refreshes only when it is null or already disposed.
     */
    private Disposable disposable;

    /**
     * Sets an empty receiveState by default, so reloadByState selects the first tab when the
     * creator supplies nothing; a later putArgument with the same key replaces it.
     */
    public UserReceiveListFragment() {
        putArgument("receiveState", "");
    }

    @Override
    public void onLoadMore() {
        // Does nothing once the host activity is finishing, so no request starts for a closing
        // screen.
        if (ActivityUtils.isFinishing(activity)) {
            return;
        }

        Disposable disposable = this.disposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.disposable.dispose();
        }

        // The selected tab's tag is the state filter for the request. It is captured so that the
        // response can be checked against whichever tab is selected when it arrives.
        String tag = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString();
        // Requests page getPage()+1; for example, after page 1 it asks for page 2. That number
        // also goes to showReceiveList, where only page 1 can clear the list on an empty result.
        this.disposable = ReceiveApi.getReceiveList(activity, tag, adapter.getPageSize(), adapter.getPage() + 1).observeToEasyList(Receive.class).subscribe(new Consumer<EasyListResult<Receive>>() {
            @Override
            public void accept(EasyListResult<Receive> result) throws Throwable {
                showReceiveList(result, tag, adapter.getPage() + 1);
            }
        });
    }

    /**
     * Selects the tab that matches the receiveState argument: "" selects tab 0, "1" tab 1, "4" tab
     * 2, "5" tab 3 and "0" tab 4. Selecting a tab, or reselecting the current one, fires
     * onTabSelected or onTabReselected, and both call onRefresh. Any other value refreshes the
     * current tab directly.
     */
    @Override
    public void reloadByState() {
        if (NetworkUtils.isConnected(activity)) {
            loadingLayout.showLoading("");
            if (TextUtils.equals(ArgumentUtils.getString(getArguments(), "receiveState", ""), "")) {
                tabLayout.selectTab(tabLayout.getTabAt(0));

            } else if (TextUtils.equals(ArgumentUtils.getString(getArguments(), "receiveState", ""), "1")) {
                tabLayout.selectTab(tabLayout.getTabAt(1));

            } else if (TextUtils.equals(ArgumentUtils.getString(getArguments(), "receiveState", ""), "4")) {
                tabLayout.selectTab(tabLayout.getTabAt(2));

            } else if (TextUtils.equals(ArgumentUtils.getString(getArguments(), "receiveState", ""), "5")) {
                tabLayout.selectTab(tabLayout.getTabAt(3));

            } else if (TextUtils.equals(ArgumentUtils.getString(getArguments(), "receiveState", ""), "0")) {
                tabLayout.selectTab(tabLayout.getTabAt(4));

            } else {
                onRefresh();
            }

        } else {
            // Without a network it shows a failure view whose click retries this whole method.
            loadingLayout.showFailed(activity.getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadByState();
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_receive_list_fragment, container, false);
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isFinishing(activity)) {
            return;
        }

        // Turns the spinner on for refreshes started from code, such as tab changes, as well as
        // for pull gestures.
        if(!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        Disposable disposable = this.disposable;
        if (disposable != null && !disposable.isDisposed()) {
            this.disposable.dispose();
        }

        String tag = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString();
        // Always asks for page 1 of the selected tab, using the adapter's page size.
        this.disposable = ReceiveApi.getReceiveList(activity, tag, adapter.getPageSize(), 1).observeToEasyList(Receive.class).subscribe(new Consumer<EasyListResult<Receive>>() {
            @Override
            public void accept(EasyListResult<Receive> result) throws Throwable {
                showReceiveList(result, tag, 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return only when the fragment is visible and no request is in flight, so a
        // pending load is not restarted.
        if (getUserVisibleHint()) {
            Disposable disposable = this.disposable;
            if (disposable == null || disposable.isDisposed()) {
                onRefresh();
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onRefresh();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        onRefresh();
    }

    /**
     * Nothing to do when leaving a tab, because the next selection's refresh disposes the old
     * request.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingLayout = ViewFinder.find(view, R.id.loading_layout);
        refreshLayout = ViewFinder.find(view, R.id.refresh_layout);
        titleBar = ViewFinder.find(view, R.id.titlebar);
        recyclerView = ViewFinder.find(view, R.id.swipe_target);
        tabLayout = ViewFinder.find(view, R.id.user_receive_list_tablayout);

        titleBar.setTitle(R.string.user_receive_list_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        adapter = new ReceiveAdapter(activity);
        // This page size is sent with every list request, both refresh and load-more.
        adapter.setPageSize(100);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshEnabled(true);
        refreshLayout.setOnRefreshListener(this);
        // Load-more is watched on the recycler view and reported to onLoadMore.
        refreshLayout.setOnLoadMoreListener(recyclerView, this);

        // Tabs are built after the adapter exists, since any tab selection refreshes through the
        // adapter.
        initTabs();
    }

    public void initTabs() {
        // Rebuilds the tabs whenever the count differs from 4, clearing the old listeners first so
        // that this fragment is not registered twice.
        if (tabLayout.getTabCount() != 4) {
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.removeAllTabs();
            // Each tab's tag is the receive state filter passed to the list request
            tabLayout.addTab(tabLayout.newTab().setText(R.string.user_receive_list_state_all).setTag(""));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.user_receive_list_state_1).setTag("1"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.user_receive_list_state_4).setTag("4"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.user_receive_list_state_5).setTag("5"));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.user_receive_list_state_0).setTag("0"));
            // The listener is attached after the tabs are added, so the automatic selection of the
            // first added tab starts no request; loading begins from reloadByState or onResume.
            tabLayout.addOnTabSelectedListener(this);
        }
    }

    /**
     * Applies a list response only while the fragment is attached and its tag still matches the
     * selected tab. The refresh and load indicators are stopped before either branch below runs.
     */
    public void showReceiveList(EasyListResult<Receive> result, String tag, int page) {
        // Results for a tab that is no longer selected are ignored
        if (isAdded() && TextUtils.equals(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString(), tag)) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            loadingLayout.hide();

            if (ActivityUtils.isFinishing(activity)) {
                return;
            }

            // Without a current user, the list area shows a login prompt whose click opens the
            // login screen.
            if (UserBaseUtils.getCurrentUser(activity, false) == null) {
                loadingLayout.showTips(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyUmengAnalytics.onEvent(activity, "STORE_LIST", "TIPS_LOGIN_FIRST");
                        activity.startActivity(new Intent(activity, UserLoginActivity.class));
                    }
                });

            } else {
                // A successful empty first page clears the list here. Errors and empty later pages
                // still go to setResult with their page number.
                if (result.code == 0 && (result.list == null || result.list.size() <= 0) && page == 1) {
                    adapter.setItems(null);
                } else {
                    // Every other outcome, including errors and later pages, goes to the adapter
                    // together with the views it updates and a retry listener that reruns
                    // reloadByState.
                    adapter.setResult(activity, loadingLayout, refreshLayout, recyclerView, result.code, result.message, result.list, page, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reloadByState();
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds each Receive to the item layout and wires its cancel button and its row click.
     */
    class ReceiveAdapter extends CommonAdapter<Receive> {
        public ReceiveAdapter(EasyActivity activity) {
            super(activity, R.layout.user_receive_list_item);
        }

        @Override
        public void convert(ViewHolder holder, Receive receive, int position) {
            if (receive != null) {
                // Only http or https logos are loaded; anything else falls back to the cached
                // store logo. Both use the default image, loaded with a 5dp transform, as the
                // thumbnail and apply 5dp rounded corners.
                if (URLUtil.isNetworkUrl(receive.getQueueLogo())) {
                    ImageLoader.with(UserReceiveListFragment.this).load(receive.getQueueLogo()).thumbnail(Glide.with(UserReceiveListFragment.this).load(R.drawable.image_default).L0(new b0(DimenUtils.dp2px(context, 5.0F)))).roundedCorners(DimenUtils.dp2px(context, 5.0F)).into((ImageView) holder.getView(R.id.user_receive_list_item_logo));
                } else {
                    ImageLoader.with(UserReceiveListFragment.this).load(StoreCache.getStoreLogo(context)).thumbnail(Glide.with(UserReceiveListFragment.this).load(R.drawable.image_default).L0(new b0(DimenUtils.dp2px(context, 5.0F)))).roundedCorners(DimenUtils.dp2px(context, 5.0F)).into((ImageView) holder.getView(R.id.user_receive_list_item_logo));
                }

                holder.setText(R.id.user_receive_list_item_queue_name, receive.getQueueName());

                String receiveQueueNumber = context.getString(R.string.user_receive_list_item_queue_number);
                // Replaces the three-character {n} placeholder in the template with a colored
                // queue number; for example, if {n} starts at index 4, characters 4 up to 7 are
                // replaced by the span.
                holder.setText(R.id.user_receive_list_item_queue_number, new SpannableText(receiveQueueNumber).replace(receiveQueueNumber.indexOf("{n}"), receiveQueueNumber.indexOf("{n}") + 3, new SpannableText(CallUtils.getQueueNumberWithNickName(receive.getQueueNickName(), receive.getQueueNumber()), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.queue_number)))));

                holder.setText(R.id.user_receive_list_item_queue_store, context.getString(R.string.user_receive_list_item_queue_store).replace("{n}", receive.getStoreName()));

                holder.setText(R.id.user_receive_list_item_queue_state, context.getString(R.string.user_receive_list_item_queue_state).replace("{n}", receive.getReceiveStateText()));

                // An empty processing time shows the receive time in its template instead of the
                // processing title and time.
                if (TextUtils.isEmpty(receive.getProcessingTime())) {
                    holder.setText(R.id.user_receive_list_item_processing_time, context.getString(R.string.user_receive_list_item_receive_time).replace("{n}", receive.getReceiveTime()));
                } else {
                    holder.setText(R.id.user_receive_list_item_processing_time, receive.getProcessingTitle() + ": " + receive.getProcessingTime());
                }

                // Cancel is offered only for state 1, and the click handler checks the state again
                // when it is pressed.
                holder.setVisible(R.id.user_receive_list_item_cancel, receive.getReceiveState() == 1);
                holder.setOnClickListener(R.id.user_receive_list_item_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes on only for a state from 1 through 3; otherwise the click does
                        // nothing.
                        if (receive != null && receive.getReceiveState() > 0 && receive.getReceiveState() < 4) {
                            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).message(R.string.receive_detail_receive_cancel_message).positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                @SuppressLint("CheckResult")
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                    // A loading dialog covers the request, and both the success
                                    // and the error consumer dismiss it before showing a toast.
                                    LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(context);
                                    // Posts the receiveId to the cancel endpoint. The server's
                                    // message is shown as a toast whatever its code.
                                    EasyHttp.post(context).url("/api/queueCommon/receiveCancel").param("receiveId", receive.getReceiveId()).observeToEasyList(UserBase.class).subscribe(new Consumer<EasyListResult<UserBase>>() {
                                        @Override
                                        public void accept(EasyListResult<UserBase> result) throws Throwable {
                                            AppCompatBaseDialogFragment.dismiss(context);
                                            ToastUtils.show(context, result.message);
                                            // Only a zero code refreshes, which reloads page 1 of
                                            // the current tab.
                                            if (result.code == 0) {
                                                onRefresh();
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Throwable {
                                            AppCompatBaseDialogFragment.dismiss(context);
                                            ToastUtils.show(context, throwable.getMessage());
                                        }
                                    });
                                }
                            }).negativeButton(android.R.string.cancel, null).show(context);
                        }
                    }
                });

                // Tapping the row opens the detail screen for this receive's id.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ReceiveDetailActivity.class).putExtra("receiveId", receive.getReceiveId()));
                    }
                });
            }
        }
    }
}
