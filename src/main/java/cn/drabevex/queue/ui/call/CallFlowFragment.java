/*
 * Shows the receive list of a single queue, fixed by the queueId argument, with a bottom bar for
 * wait time, queue size and a state switch label. onResume checks visibility and sign-in, then
 * calls onRefresh, which requests page 1 from CallHttpClient.queueCallDetail. onEventMainThread
 * fills the adapter and passes the returned Queue to updateQueue. Request errors and nonzero
 * response codes close the host activity. Unlike CallFastFragment, there are no queue tabs and the
 * queue name appears in the title.
 */
package cn.drabevex.queue.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.CallBaseReceiveFragment;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class CallFlowFragment extends CallBaseReceiveFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Built in onViewCreated with a page size of 100, which every refresh sends as the request
     * size.
     */
    protected CallBaseReceiveAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_flow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When hosted by CallFlowActivity this is never empty, since that activity closes on an
        // empty id.
        this.queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        mTitleBar.setTitle(R.string.call_flow_title);

        View footerView = LayoutInflater.from(activity).inflate(R.layout.call_footer_layout, null);
        mAdapter = new CallBaseReceiveAdapter(activity, R.layout.call_item_flow) {
            @Override
            public void convert(ViewHolder holder, Receive receive, int position) {
                super.convert(holder, receive, position);
            }
        };
        mAdapter.setPageSize(100);
        mAdapter.addFooterView(footerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(CallFlowFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while the fragment is marked user-visible.
        if (!getUserVisibleHint()) {
            return;
        }
        // A signed-out user gets a login button through EasyTypeAction, passing 20051, instead of
        // a request.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EasyTypeAction.startAction(activity, "", "class", UserLoginActivity.class.getName(), "", "", "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // No request is started once the host activity is destroyed.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Requests page 1 of the fixed queue. Success is forwarded to onEventMainThread; a failure
        // is logged and closes the activity.
        CallHttpClient.queueCallDetail(activity, queueId, mAdapter.getPageSize(), 1).observeToEasyObject(Queue.class).subscribe(new Consumer<EasyObjectEvent<Queue>>() {
            @Override
            public void accept(EasyObjectEvent<Queue> queueEvent) throws Throwable {
                onEventMainThread(queueEvent, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LogUtils.e(throwable, throwable.getMessage());
                mLoadingLayout.hide();
                activity.finish();
            }
        });
    }

    public void onEventMainThread(EasyObjectEvent<Queue> event, int page) {
        // The indicators are reset before the destroyed check, so they stop whatever the outcome.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // A nonzero code closes the screen.
        if (event.code != 0) {
            activity.finish();
            return;
        }
        // Sign-in is rechecked after the reply, and the button starts UserLoginActivity directly.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // Loads the receive list as page 1; the click listener reruns onRefresh.
        mAdapter.setPageItems(activity, null, mRefreshLayout, mRecyclerView, event.code, event.message, event.data.getReceiveList(), page, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });
        // Refreshes the bottom bar and the title from the returned queue.
        updateQueue(event.data);
    }

    /**
     * Keeps the returned queue and its id, then builds the wait text. In receive_queuing3,
     * {person} becomes the store's scene word and the unit string is appended. The {m} and {n}
     * placeholders, three characters each, are swapped for the fixed wait time and the queuing
     * count in easy_action_color.
     */
    @Override
    public void updateQueue(Queue queue) {
        this.queueId = queue.getQueueId();
        this.queue = queue;
        String queuingWaitString = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(this.queue.getAverageQueueTimeUnitRes());
        ViewFindUtils.setText(view, R.id.call_bottom_wait_time, new Spanny(queuingWaitString)
                .replace(queuingWaitString.indexOf("{m}"), queuingWaitString.indexOf("{m}") + 3, new Spanny("" + this.queue.getQueuingWaitTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                .replace(queuingWaitString.indexOf("{n}"), queuingWaitString.indexOf("{n}") + 3, new Spanny("" + this.queue.getQueuingQty(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
        );
        // Queue state 1 shows the queue_switch_off label; any other state shows queue_switch_on.
        ViewFindUtils.setText(view, R.id.call_bottom_switch, this.queue.getQueueState() == 1 ? R.string.queue_switch_off : R.string.queue_switch_on);
        ViewFindUtils.setVisible(view, R.id.call_bottom_history_parent, true);
        // A queue named A gives the flow title followed by (A).
        mTitleBar.setTitle(activity.getString(R.string.call_flow_title) + "(" + queue.getQueueName() + ")");
    }
}
