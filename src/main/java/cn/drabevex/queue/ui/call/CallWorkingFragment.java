/*
 * Lists the people waiting in one queue and shows the queue's wait estimate, open state and name.
 * Each visible resume checks login and then calls onRefresh, which requests the queue detail with
 * its first page of receives. onEventMainThread applies the response to the list and passes the
 * Queue to updateQueue for the bottom bar and title. A failed request or a non-zero code closes
 * the host activity.
 */
package cn.drabevex.queue.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * 叫号-工作页
 */
public class CallWorkingFragment extends CallBaseReceiveFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Adapter for the receive list; its page size also sets how many receives each detail request
     * asks for.
     */
    protected CallBaseReceiveFragment.CallBaseReceiveAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_working, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // queueId starts from the arguments and is overwritten by updateQueue with the id the
        // server returns.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        mTitleBar.setTitle(R.string.call_working_title);

        // The footer is inflated without a parent because the adapter hosts it as a footer view.
        View footer = LayoutInflater.from(activity).inflate(R.layout.call_footer_layout, null);

        mAdapter = new CallBaseReceiveAdapter(activity, R.layout.call_item_working) {
            @Override
            public void convert(ViewHolder holder, Receive item, int position) {
                super.convert(holder, item, position);
                // Working rows reuse the base row but label the confirm action as finishing the
                // receive.
                holder.setText(R.id.call_item_confirm, R.string.receive_finish);
            }
        };
        // Only page 1 is ever requested, so up to 100 receives are shown at once.
        mAdapter.setPageSize(100);
        mAdapter.addFooterView(footer);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips loading while the fragment is not visible to the user, so hidden pages do not make
        // requests.
        if(!getUserVisibleHint()){
            return;
        }

        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the login screen by class name with request code 20051.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }
        mLoadingLayout.hide();

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Returns early when the activity is already destroyed so no request is started for a dead
        // screen.
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        CallHttpClient.queueCallDetail(activity, queueId, mAdapter.getPageSize(), 1).observeToEasyObject(Queue.class).subscribe(new Consumer<EasyObjectEvent<Queue>>() {
            @Override
            public void accept(EasyObjectEvent<Queue> queueEvent) throws Throwable {
                CallWorkingFragment.this.onEventMainThread(queueEvent, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LogUtils.e(throwable, throwable.getMessage());
                mLoadingLayout.hide();
                // Any request error closes the host activity instead of showing an error state.
                activity.finish();
            }
        });
    }

    /**
     * Stops both refresh indicators before any early return, so a spinner never stays on.
     */
    public void onEventMainThread(EasyObjectEvent<Queue> pageEvent, final int pageNum){
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);

        mLoadingLayout.hide();

        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // A non-zero response code is treated as fatal for this screen and closes the activity.
        if(pageEvent.code != 0){
            activity.finish();
            return;
        }

        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // Failures shown by the adapter offer a retry that calls onRefresh again.
        mAdapter.setPageItems(activity, null, mRefreshLayout, mRecyclerView, pageEvent.code, pageEvent.message, pageEvent.data.getReceiveList(), pageNum, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });

        updateQueue(pageEvent.data);
    }

    @Override
    public void updateQueue(Queue queue){
        queueId = queue.getQueueId();
        this.queue = queue;

        // The template's {person} is filled first; {m} and {n} are then replaced with the wait
        // time and queue count in the action color.
        String message = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(this.queue.getAverageQueueTimeUnitRes());
        ViewFindUtils.setText(view, R.id.call_bottom_wait_time, new Spanny(message)
                .replace(message.indexOf("{m}"), message.indexOf("{m}") + "{m}".length(), new Spanny(this.queue.getQueuingWaitTimeFixed() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                .replace(message.indexOf("{n}"), message.indexOf("{n}") + "{n}".length(), new Spanny(this.queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));

        // State 1 shows the label to turn the queue off; any other state shows the label to turn
        // it on.
        ViewFindUtils.setText(view, R.id.call_bottom_switch, this.queue.getQueueState() == 1 ? R.string.queue_switch_off : R.string.queue_switch_on);
        ViewFindUtils.setVisible(view, R.id.call_bottom_history_parent, true);
        mTitleBar.setTitle(activity.getString(R.string.call_working_title) + "(" + queue.getQueueName() + ")");
    }

}
