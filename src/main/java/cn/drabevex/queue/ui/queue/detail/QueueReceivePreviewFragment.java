/*
 * Shows a paged, pull-to-refresh list of receive records for one queue, fetched through
 * ReceiveHttpClient. onViewCreated reads the queueId argument, binds the views and builds an
 * adapter that renders each Receive, and onInitData checks the network before starting the first
 * refresh. onRefresh asks for page 1 and onLoad asks for the page after the adapter's current one.
 * Both store their subscription in the shared disposable field and cancel the previous one first,
 * so at most one request is live. Each result and each error ends in onEventMainThread, which
 * stops the indicators and either fills the list or shows a login, empty or retry state.
 */
package cn.drabevex.queue.ui.queue.detail;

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

import cn.drabevex.android.R;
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
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class QueueReceivePreviewFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<Receive> mAdapter;
    /**
     * Holds the one request in flight, whether a refresh or a page load. onRefresh, onLoad,
     * onDestroyView and onResume all check it.
     */
    protected Disposable disposable;
    protected String queueId;

    public QueueReceivePreviewFragment() {
        put("receiveState", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a queueId the host activity is closed and nothing below runs, so the views and
        // the adapter stay unset.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        if(TextUtils.isEmpty(queueId)) {
            activity.finish();
            return;
        }

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);

        mTitleBar.setTitle(cn.drabevex.queue.R.string.queue_store_detail_preview);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Binds one Receive to a list row. Every optional line is both filled and shown or hidden,
        // so a recycled row never keeps text or visibility from an earlier item.
        mAdapter = new CommonAdapter<Receive>(activity, cn.drabevex.queue.R.layout.user_receive_list_item) {
            @Override
            public void convert(ViewHolder holder, Receive item, int position) {
                if (item != null) {
                    // The URL check runs on getQueueLogo, but the image loaded is the small
                    // variant. When the logo is not an http(s) URL, the store's own small logo is
                    // used in its place.
                    if(URLUtil.isNetworkUrl(item.getQueueLogo())){
                        holder.setImageUrl(cn.drabevex.queue.R.id.user_receive_list_item_logo, activity, item.getQueueLogoSmall(), R.drawable.image_default_circle, true);
                    }else{
                        holder.setImageUrl(cn.drabevex.queue.R.id.user_receive_list_item_logo, activity, StoreUtils.getStoreLogoSmall(activity), R.drawable.image_default_circle, true);
                    }
                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_queue_name, item.getQueueName());
                    // The label is followed by the queuing number, which is colored on its own
                    // span so that only the number stands out.
                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_queuing_number, new Spanny(activity.getString(cn.drabevex.queue.R.string.receive_detail_receive_queuing_number)).append(new Spanny(item.getQueuingNumber0(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.queue.R.color.queuing_number)))));
                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_queue_store, activity.getString(cn.drabevex.queue.R.string.receive_detail_receive_store_name) + item.getStoreName());

                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_queuing_phone, activity.getString(cn.drabevex.queue.R.string.receive_detail_receive_queuing_phone) + item.getQueuingPhone1());
                    // The phone row is hidden whenever getQueuingPhone is empty.
                    holder.setVisible(cn.drabevex.queue.R.id.user_receive_list_item_queuing_phone, !TextUtils.isEmpty(item.getQueuingPhone()));

                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_queuing_project, activity.getString(cn.drabevex.queue.R.string.receive_detail_receive_queuing_project) + item.getQueuingProject());
                    holder.setVisible(cn.drabevex.queue.R.id.user_receive_list_item_queuing_project, !TextUtils.isEmpty(item.getQueuingProject()));

                    // Builds label + step + "(" + status + optional "：reason" + ")". For example,
                    // step "Check", status "Waiting" and no reason give label + "Check(Waiting)".
                    // The line shows only when a step name exists.
                    holder.setTextFt(cn.drabevex.queue.R.id.user_receive_list_item_flow_step_current, activity.getString(cn.drabevex.queue.R.string.call_flow_step_current) + item.getFlowingStepName() + "(" + item.getFlowingStatusName() + (TextUtils.isEmpty(item.getFlowingStatusReason()) ? "" : "：" + item.getFlowingStatusReason()) + ")");
                    holder.setVisible(cn.drabevex.queue.R.id.user_receive_list_item_flow_step_current, !TextUtils.isEmpty(item.getFlowingStepName()));

                    holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_receive_state, activity.getString(cn.drabevex.queue.R.string.receive_detail_receive_state) + item.getReceiveStateText());

                    // State 1 shows a wait estimate. The template has {person} swapped for the
                    // scene word and the time-unit string appended. Then each 3-character
                    // placeholder, {m} and {n}, is replaced by the colored wait time and the
                    // number of people ahead.
                    if (item.getReceiveState() == 1) {
                        String text = activity.getString(cn.drabevex.queue.R.string.receive_queuing4).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(item.getAverageQueueTimeUnitRes());
                        holder.setTextFt(cn.drabevex.queue.R.id.user_receive_list_item_processing_time, new Spanny(text)
                                .replace(text.indexOf("{m}"), text.indexOf("{m}") + 3, new Spanny(item.getBeforeWaitTimeFixed() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))))
                                .replace(text.indexOf("{n}"), text.indexOf("{n}") + 3, new Spanny(item.getBeforeQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));
                    } else {
                        // Any other state shows the processing title and time, joined by a
                        // full-width colon.
                        holder.setText(cn.drabevex.queue.R.id.user_receive_list_item_processing_time, item.getProcessingTitle() + "：" + item.getProcessingTime());
                    }
                    // The detail entry is hidden on every row, so this preview has no per-item
                    // drill-down.
                    holder.setVisible(cn.drabevex.queue.R.id.user_receive_list_item_detail, false);
                }
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setRefreshEnabled(true);
        mRefreshLayout.setOnRefreshListener(this);
        // Pull-down runs onRefresh, and the load listener is tied to the recycler view to run
        // onLoad for the next page.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onInitData() {
        // When online, a loading text is shown and page 1 is fetched. When offline, a no-network
        // message appears, and tapping it runs this check again.
        if(NetworkUtils.isConnected(activity)) {
            mLoadingLayout.showLoadingText("");
            onRefresh();
        }else{
            mLoadingLayout.showText(activity.getString(R.string.tips_no_network), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // A destroyed activity means no request is sent.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Turns the spinner on when the refresh starts from code, as from onInitData or onResume,
        // and not from a swipe.
        if (!mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(true);
        // Cancels any earlier refresh or page load so that its late response cannot overwrite this
        // one.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        // Always requests page 1 with the adapter's page size, passing queueId, five empty filters
        // and "now".
        disposable = ReceiveHttpClient.receiveListByQueue(activity, queueId, "", "", "", "", "", "now", mAdapter.getPageSize(), 1)
                .observeToEasyList(Receive.class)
                .subscribe(new Consumer<EasyListEvent<Receive>>() {
                    @Override
                    public void accept(EasyListEvent<Receive> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes an event with code -1, the exception message and a
                        // null list, so errors take the same path as results.
                        onEventMainThread(new EasyListEvent<Receive>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        // The next page is the adapter's current page + 1. For example, an adapter on page 2 asks
        // for page 3.
        disposable = ReceiveHttpClient.receiveListByQueue(activity, queueId, "", "", "", "", "", "now", mAdapter.getPageSize(), mAdapter.getPage() + 1)
                .observeToEasyList(Receive.class)
                .subscribe(new Consumer<EasyListEvent<Receive>>() {
                    @Override
                    public void accept(EasyListEvent<Receive> event) throws Throwable {
                        // The page number is worked out again when the response arrives, from the
                        // adapter's page at that moment.
                        onEventMainThread(event, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent<Receive>(-1, throwable.getMessage(), null, null), mAdapter.getPage() + 1);
                    }
                });
    }

    public void onEventMainThread(EasyListEvent<Receive> event, int page) {
        // Results that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        // The refresh and load indicators are cleared before the checks below, so they stop even
        // when a result is not shown.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) return;
        // With no signed-in user, the result is ignored and a button opening the login screen is
        // shown in its place.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // An empty first page shows the empty state. A failure, or any later page, empty or not,
        // goes to setPageItems along with the event's code and message.
        if (event.list != null && event.list.size() > 0 || page != 1 || event.code != 0) {
            // The retry action passed to the adapter runs onInitData again, network check
            // included.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        } else {
            // Clears the old rows before showing the empty message. Tapping that message runs a
            // fresh refresh.
            mAdapter.setItems(null);
            mLoadingLayout.showText(activity.getString(cn.drabevex.queue.R.string.empty), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops a pending request from calling back into views that are being torn
        // down.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume a visible fragment reloads page 1 only when no request is still running, so a
        // load in progress is not restarted.
        if (getUserVisibleHint()) {
            if (disposable == null || disposable.isDisposed()) {
                onRefresh();
            }
        }
    }

}
