/*
 * Lists every queue that can be called, and each row shows the queue's logo, its name, a wait
 * summary and the number now being called. onViewCreated builds the row adapter and wires
 * pull-to-refresh. onResume calls onRefresh only when the fragment is visible and a user is logged
 * in. onRefresh requests the first page and passes the result, or a failure turned into an event,
 * to onEventMainThread. That method picks one of four screens: a login prompt, an add-store
 * prompt, the list, or an add-queue prompt when the first page comes back empty.
 */
package cn.drabevex.queue.ui.call;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.CallBaseQueueFragment;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueAddActivity;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class CallMixedFragment extends CallBaseQueueFragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Holds the queue rows; its page size of 100, set below, is also the request size onRefresh
     * sends.
     */
    protected CallBaseQueueAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleBar.setTitle(R.string.call_mixed_title);

        (mAdapter = new CallBaseQueueAdapter(activity){
            @Override
            public void convert(ViewHolder holder, final Queue queue, int position) {
                super.convert(holder, queue, position);
                // The check runs on the full logo URL, but the small variant is what gets loaded;
                // otherwise the row falls back to the store's own small logo.
                if(URLUtil.isNetworkUrl(queue.getQueueLogo())){
                    holder.setImageUrl(R.id.call_item_logo, activity, queue.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true);
                }else{
                    holder.setImageUrl(R.id.call_item_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true);
                }
                holder.setText(R.id.call_item_name, queue.getQueueName());

                // {person} is replaced as plain text first, and the unit string is appended after
                // it, so the {m} and {n} offsets below are looked up in this finished string.
                String str = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(queue.getAverageQueueTimeUnitRes());
                // Each placeholder is three characters long, so it spans from indexOf to indexOf +
                // 3 and is swapped for the coloured wait time ({m}) or the waiting count ({n}).
                holder.setText(R.id.call_item_receive_queuing, new Spanny(str).replace(str.indexOf("{m}"), str.indexOf("{m}") + 3, new Spanny(queue.getQueuingWaitTimeFixed() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))).replace(str.indexOf("{n}"), str.indexOf("{n}") + 3, new Spanny(queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));

                String callStr = activity.getString(R.string.receive_calling2);
                // With no receive being called, the slot shows the empty-calling text in the
                // secondary colour; otherwise it shows the called number in the queue-number
                // colour, both bold and 1.1 times the size.
                if(queue.getCallingReceiveInfo()  == null) {
                    holder.setText(R.id.call_item_receive_calling, new Spanny(callStr).replace(callStr.indexOf("{n}"), callStr.indexOf("{n}") + 3
                            , new Spanny(activity.getString(R.string.receive_calling_empty)
                                    , new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.1f), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_second_text)))));
                }else{
                    holder.setText(R.id.call_item_receive_calling, new Spanny(callStr).replace(callStr.indexOf("{n}"), callStr.indexOf("{n}") + 3
                            , new Spanny(queue.getCallingReceiveInfo().getQueuingNumber0()
                                    , new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.1f), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.queuing_number)))));
                }
            }
        }).setPageSize(100);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);

        // The bottom bar from the shared layout is hidden here, since this list is not tied to a
        // single queue.
        ViewFindUtils.setVisible(view, R.id.call_bottom_layout, false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Skips loading while the page is not the visible one, so hidden pages make no request on
        // resume.
        if(!getUserVisibleHint()){
            return;
        }
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the login screen by class name through EasyTypeAction instead of a
                    // direct Intent.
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
        // Returns without a request once the activity is gone, since the callbacks below use it.
        if (ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        // Always asks for page 1, sized by the adapter, so a refresh replaces the list instead of
        // appending to it.
        CallHttpClient.queueCallList(activity, mAdapter.getPageSize(), 1)
                .observeToEasyList(Queue.class)
                .subscribe(new Consumer<EasyListEvent<Queue>>() {
                    @Override
                    public void accept(EasyListEvent<Queue> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes an event with code -1, the error message and an empty
                        // list. With pageNum 1 and a user present, that event reaches the final
                        // branch and shows the add-queue prompt.
                        onEventMainThread(new EasyListEvent<Queue>(-1, throwable.getMessage(), new ArrayList<Queue>(), null), 1);
                    }
                });
    }

    /**
     * Stops both refresh indicators and hides the loading layout before the destroyed check, so
     * they are cleared even when nothing else runs.
     */
    public void onEventMainThread(EasyListEvent<Queue> event, int pageNum) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else if(event.code == -2){
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
        } else if(event.list != null && event.list.size() > 0 || pageNum != 1) {
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, pageNum, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        } else {
            // An empty first page clears the rows and offers to add a queue.
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the add-queue screen only when StoreUtils.isStoreManage allows
                    // it; otherwise it does nothing.
                    if(!StoreUtils.isStoreManage(activity)){
                        return;
                    }
                    activity.startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
        }
    }

}
