/*
 * Shows the receive list of one queue and lets the user switch between the store's queues through
 * tabs. onResume checks visibility and sign-in, then onRefresh requests page 1 from
 * CallHttpClient.queueCallFast. onEventMainThread handles the reply: it rebuilds tabs from the
 * simpleQueueList in the event's extra, fills the adapter and passes the Queue to updateQueue. The
 * inherited queueId is the shared state: selecting a tab writes it before a refresh, and
 * updateQueue then overwrites it with the id the server returned. Request errors and nonzero
 * response codes close the host activity.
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
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.CallBaseReceiveFragment;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueAddActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class CallFastFragment extends CallBaseReceiveFragment implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {
    /**
     * Filled from the simpleQueueList of a reply; each tab's tag holds that queue's id as a
     * string.
     */
    protected TabLayout mTabLayout;

    /**
     * Created in onViewCreated with a page size of 100, which every request from onRefresh sends.
     */
    protected CallBaseReceiveAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_fast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads an optional queueId argument with an empty-string default; tab selections and
        // updateQueue replace it later.
        this.queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        mTitleBar.setTitle(R.string.call_fast_title);

        View footerView = LayoutInflater.from(activity).inflate(R.layout.call_footer_layout, null);
        mAdapter = new CallBaseReceiveAdapter(activity, R.layout.call_item_fast) {
            @Override
            public void convert(ViewHolder holder, Receive receive, int position) {
                super.convert(holder, receive, position);
            }
        };
        mAdapter.setPageSize(100);
        mAdapter.addFooterView(footerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(CallFastFragment.this);
        // Must be found before the first reply, because onEventMainThread compares the returned
        // queue count with this tab count.
        mTabLayout = ViewFindUtils.findView(view, R.id.call_fragment_tablayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading while the fragment is not marked user-visible.
        if (!getUserVisibleHint()) {
            return;
        }
        // A signed-out user gets a login button that opens UserLoginActivity through
        // EasyTypeAction, passing 20051; otherwise the list is loaded.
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
        // Returns early once the host activity is destroyed, so no request starts for a dead
        // screen.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Always asks for page 1. A reply goes to onEventMainThread with page 1; any error is
        // logged and closes the activity.
        CallHttpClient.queueCallFast(activity, queueId, mAdapter.getPageSize(), 1).observeToEasyObject(Queue.class).subscribe(new Consumer<EasyObjectEvent<Queue>>() {
            @Override
            public void accept(EasyObjectEvent<Queue> vEasyObjectEvent) throws Throwable {
                onEventMainThread(vEasyObjectEvent, 1);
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
        // The indicators are cleared before the destroyed check, so they stop on every reply.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Any nonzero code closes the screen instead of showing an error in place.
        if (event.code != 0) {
            activity.finish();
            return;
        }
        // Sign-in is rechecked after the reply; unlike onResume, this login button starts
        // UserLoginActivity directly.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // With no queue data, the tabs and bottom bar are hidden and the only action offered is
        // opening QueueAddActivity. The adapter and updateQueue are skipped.
        if (event.data == null) {
            ViewFindUtils.setVisible(view, R.id.call_fragment_tablayout, false);
            ViewFindUtils.setVisible(view, R.id.call_bottom_layout, false);
            mLoadingLayout.showButton(activity.getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });

            return;
        } else {
            ViewFindUtils.setVisible(view, R.id.call_fragment_tablayout, true);
            ViewFindUtils.setVisible(view, R.id.call_bottom_layout, true);
        }

        // Tabs come from the extra field, not from the Queue. If the extra is not a JsonObject,
        // the existing tabs stay as they are.
        if (event.extra instanceof JsonObject) {
            JsonArray jsonArray = GsonUtils.getJsonArray(((JsonObject) event.extra), "simpleQueueList");
            // Rebuild the queue tabs only when the number of queues changed
            if (jsonArray.size() != mTabLayout.getTabCount()) {
                // A reply listing zero queues hides the tab strip entirely.
                mTabLayout.setVisibility(jsonArray.size() == 0 ? View.GONE : View.VISIBLE);
                // TabLayout selects the first added tab on its own. The listener is detached here
                // and attached only after the loop, so that automatic selection cannot call
                // onTabSelected and start another refresh.
                mTabLayout.clearOnTabSelectedListeners();
                mTabLayout.removeAllTabs();
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Each tab shows queueName and carries queueId as its tag, both read with
                    // empty-string defaults.
                    mTabLayout.addTab(mTabLayout.newTab().setText(GsonUtils.get(jsonArray.get(i).getAsJsonObject(), "queueName", "")).setTag(GsonUtils.get(jsonArray.get(i).getAsJsonObject(), "queueId", "")));
                }
                mTabLayout.addOnTabSelectedListener(this);
            }
        }

        // Hands the receive list to the adapter as page 1, with a click listener that calls
        // onRefresh again.
        mAdapter.setPageItems(activity, null, mRefreshLayout, mRecyclerView, event.code, event.message, event.data.getReceiveList(), page, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });
        // Runs last, so queueId takes the id from the reply after the tabs and list are set.
        updateQueue(event.data);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tapping the current tab again reloads the same queue.
        onTabSelected(tab);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Highlights the text in the tab's custom view, then switches queueId to the tab's tag and
        // reloads.
        ViewFindUtils.setTextColorRes(tab.getCustomView(), R.id.tablayout_item_textview, R.color.easy_action_color);
        this.queueId = tab.getTag().toString();
        onRefresh();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Restores the default item text color on the tab that lost the selection.
        ViewFindUtils.setTextColorRes(tab.getCustomView(), R.id.tablayout_item_textview, cn.drabevex.android.R.color.easy_item_text);
    }

    /**
     * Keeps the returned queue and its id, then builds the wait text. In the receive_queuing3
     * template, {person} becomes the store's scene word and the unit string is appended. The
     * three-character {m} and {n} placeholders, located in the plain string, are swapped for the
     * fixed wait time and the queuing count, colored with easy_action_color.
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
        // The title carries no queue name here; the selected tab shows it instead.
        mTitleBar.setTitle(activity.getString(R.string.call_fast_title));
    }
}
