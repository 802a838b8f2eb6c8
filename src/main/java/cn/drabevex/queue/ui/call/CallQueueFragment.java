/*
 * Shows the receives of one queue, named by the "queueId" argument, and fills the bottom bar with
 * that queue's wait summary and switch label. onResume calls onRefresh when the fragment is
 * visible and a user is logged in. onRefresh fetches the queue detail with up to 100 receives, and
 * onEventMainThread gives the receive list to the adapter before calling updateQueue. updateQueue
 * stores the queue and its id in inherited fields and redraws the bottom views and the title. A
 * failed request or a non-zero result code closes the host activity.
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

public class CallQueueFragment extends CallBaseReceiveFragment implements SwipeRefreshLayout.OnRefreshListener{

    protected CallBaseReceiveAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before any request, because onRefresh sends this inherited field; a missing
        // argument leaves it "".
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");

        mTitleBar.setTitle(R.string.call_queue_title);

        // Inflated with no parent and added as the footer once the adapter exists.
        View footerView = LayoutInflater.from(activity).inflate(R.layout.call_footer_layout, null);
        (mAdapter = new CallBaseReceiveAdapter(activity, R.layout.call_item_queue){
            @Override
            public void convert(ViewHolder holder, final Receive receive, int position) {
                super.convert(holder, receive, position);
            }
        }).setPageSize(100);
        mAdapter.addFooterView(footerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        if(!getUserVisibleHint()){
            return;
        }
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
        }else{
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        // Sends the current queueId and always page 1, so each refresh reloads the whole receive
        // list.
        CallHttpClient.queueCallDetail(activity, this.queueId, mAdapter.getPageSize(), 1)
                .observeToEasyObject(Queue.class)
                .subscribe(new Consumer<EasyObjectEvent<Queue>>() {
                    @Override
                    public void accept(EasyObjectEvent<Queue> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request is logged and then closes the screen, instead of
                        // showing an error state.
                        LogUtils.e(throwable, throwable.getMessage());
                        mLoadingLayout.hide();
                        activity.finish();
                    }
                });
    }

    public void onEventMainThread(EasyObjectEvent<Queue> event, int pageNum) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }else if(event.code != 0){
            activity.finish();
            return;
        }else if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else{
            // The receive list comes from the queue object in event.data, and no loading layout is
            // passed to the adapter.
            mAdapter.setPageItems(activity, null, mRefreshLayout, mRecyclerView, event.code, event.message, event.data.getReceiveList(), pageNum, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
            // Runs after the list update, so the bottom bar and title reflect the same response.
            updateQueue(event.data);
        }
    }

    @Override
    public void updateQueue(Queue queue) {
        // The id is replaced with the one the server returned, and later refreshes send that one.
        this.queueId = queue.getQueueId();
        this.queue = queue;

        String str = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(this.queue.getAverageQueueTimeUnitRes());
        ViewFindUtils.setText(view, R.id.call_bottom_wait_time, new Spanny(str)
                .replace(str.indexOf("{m}"), str.indexOf("{m}") + 3, new Spanny(this.queue.getQueuingWaitTimeFixed() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                .replace(str.indexOf("{n}"), str.indexOf("{n}") + 3, new Spanny(this.queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));

        // A queue state of 1 shows the switch-off label; any other value shows switch-on.
        ViewFindUtils.setText(view, R.id.call_bottom_switch, this.queue.getQueueState() == 1 ? R.string.queue_switch_off : R.string.queue_switch_on);
        // The history section is shown only after a queue has loaded.
        ViewFindUtils.setVisible(view, R.id.call_bottom_history_parent, true);

        // The title becomes the base title followed by the queue name in parentheses.
        mTitleBar.setTitle(activity.getString(R.string.call_queue_title) + "(" + queue.getQueueName() + ")");
    }

}
