/*
 * Shows the current store's queues in a pull-to-refresh list and acts as either a management
 * screen or a picker, depending on the "action" argument. When action is empty, each row shows
 * buttons that post pause, pass, reset and delete requests or open edit screens, and every
 * successful request reloads the list. When action is set ("call", "callWorking", "callFlow",
 * "choose" or "voice"), the buttons are hidden and tapping a row opens the matching screen or
 * returns the queue to the caller. The flow is onResume, then a login check, then onRefresh, which
 * fetches page 1, then onEventMainThread, which picks an empty-state button or hands the page to
 * the adapter. onViewCreated must run before onResume or onRefresh, because it assigns the views
 * and the adapter that those methods use.
 */
package cn.drabevex.queue.ui.queue;

import android.app.Activity;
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

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallFlowActivity;
import cn.drabevex.queue.ui.call.CallQueueActivity;
import cn.drabevex.queue.ui.call.CallWorkingActivity;
import cn.drabevex.queue.ui.queue.daping.QueueDapingActivity;
import cn.drabevex.queue.ui.queue.flow.FlowStepSettingActivity;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so a pull gesture calls onRefresh, the same
 * method used by onResume and by every row action that succeeds.
 */
public class QueueManageFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * View fields stay null until onViewCreated assigns them, so the refresh and event methods
     * depend on that call having happened.
     */
    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    /**
     * The adapter gets its own copy of action at construction, so it renders the mode that was set
     * when the view was created.
     */
    protected QueueManageAdapter mAdapter;

    /**
     * Passes "action" with an empty value to the base class put, and onViewCreated reads the
     * action argument with "" as its fallback. An empty action means management mode.
     */
    public QueueManageFragment() {
        put("action", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queue_manage_fragment, container, false);
    }

    /**
     * Mode string read from the arguments in onViewCreated. Empty means management, and any other
     * value makes rows act as a picker for that action.
     */
    protected String action;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The third argument "" is the fallback, so a fragment created without arguments behaves
        // as the management screen.
        action = BundleUtils.getExtra(getArguments(), "action", "");
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // A picker (non-empty action) gets the choose title, and management mode gets the manage
        // title.
        mTitleBar.setTitle(!TextUtils.isEmpty(action)?R.string.queue_choose_title:R.string.queue_manage_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The add-queue entry only makes sense when managing, so it is hidden whenever an action
        // is set.
        ViewFindUtils.setVisible(view, R.id.queue_manage_add, TextUtils.isEmpty(action));
        ViewFindUtils.setOnClickListener(view, R.id.queue_manage_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When StoreUtils.isStoreManage returns false, the click ends here and no add
                // screen opens.
                if(!StoreUtils.isStoreManage(activity)) {
                    return;
                }
                AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_ADD_TITLE");
                activity.startActivity(new Intent(activity, QueueAddActivity.class));
            }
        });

        // The adapter is built with the same action value, which decides inside convert whether
        // rows show buttons or act as one large tap target.
        mAdapter = new QueueManageAdapter(activity, action);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Registers this fragment so pull-to-refresh goes through onRefresh, which always reloads
        // from page 1.
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the login check and reload while the fragment is not marked visible to the user,
        // so the list is fetched only when it is actually shown.
        if (!getUserVisibleHint()) { return; }
        // With no current user, the loading layout turns into a login button, and onRefresh is not
        // called, so no request goes out without a user.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "TIPS_LOGIN_FIRST");
                    // Opens the login screen through EasyTypeAction by class name and passes the
                    // request code 20051 as given.
                    EasyTypeAction.startAction(activity, "","class", UserLoginActivity.class.getName(),"","","",20051);
                }
            });
        } else {
            // The loading layout is hidden first, so the list area is visible while the refresh
            // spinner runs.
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Stops before touching views or sending a request once the activity is destroyed. This
        // path is reachable because row actions call onRefresh from asynchronous callbacks.
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // The spinner is turned on here and turned off at the start of onEventMainThread on both
        // success and failure.
        mRefreshLayout.setRefreshing(true);
        // Always asks for page 1 of the current store's queues, with the adapter's page size and
        // an empty third argument. The reply is parsed into a list of Queue.
        QueueHttpClient.queueList(activity, StoreUtils.getStoreId(activity), "", mAdapter.getPageSize(), 1)
                .observeToEasyList(Queue.class)
                .subscribe(new Consumer<EasyListEvent<Queue>>(){
                    @Override
                    public void accept(EasyListEvent<Queue> listEvent) throws Throwable {
                        // Page 1 is passed explicitly, so onEventMainThread treats this reply as a
                        // full reload and not as an appended page.
                        onEventMainThread(listEvent, 1);
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request becomes an event with code -1 and an empty list, so it
                        // goes through the same path as a reply. Code -1 is handed to the adapter
                        // with its message rather than shown as an empty store.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    /**
     * Turns one list reply into screen state, checking conditions in this order: no user shows a
     * login button, code -2 shows an add-store button, and code -1, a non-empty list or a page
     * other than 1 goes to the adapter. Anything else clears the list and shows an add-queue
     * button. Example: page 1 with code 0 and an empty list reaches the last branch, while page 2
     * with an empty list still goes to the adapter.
     */
    public void onEventMainThread(EasyListEvent<Queue> event, int page) {
        // Both refresh and load-more indicators and the loading layout are reset before the
        // destroyed check, so neither spinner is left running when an early return follows.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // The user is checked again because the session can end while the request is in flight.
        // This button starts UserLoginActivity directly, with no request code.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "TIPS_LOGIN_FIRST");
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        } else if (event.code == -2) {
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "STORE_ADD_TITLE");
                    activity.startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
        } else if (event.code == -1 || event.list != null && event.list.size() > 0 || page != 1) {
            // setPageItems receives the layouts, code, message, list and page number. Its click
            // listener logs LIST_EMPTY and reloads page 1.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // Clears the adapter's items so rows from an earlier load do not stay visible behind
            // the add-queue button.
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.queue_add_title), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
        }
    }

    /**
     * Row adapter bound to queue_manage_item. In picker mode a row is one clickable card, and in
     * management mode it shows state labels and a set of action buttons, each bound per position
     * in convert.
     */
    class QueueManageAdapter extends CommonAdapter<Queue> {

        /**
         * Mode string copied from the fragment at construction. It is compared against "voice",
         * "call", "callWorking", "callFlow" and "choose".
         */
        String action;
        public QueueManageAdapter(EasyActivity activity, String action) {
            super(activity, R.layout.queue_manage_item);
            this.action = action;
        }

        /**
         * Fills one row, and because holders are reused, every visible state is set on each call,
         * with no reliance on what the holder showed before. Picker mode returns early after
         * binding the row click, so the management button listeners are bound only when action is
         * empty.
         */
        @Override
        public void convert(ViewHolder holder, final Queue item, int position) {
            // A null item leaves the holder exactly as it was last bound.
            if (item == null) {
                return;
            }
            // The check is done on the full logo URL, but the small logo is what gets loaded. If
            // the queue logo is not an http or https URL, the store's small logo is shown instead,
            // with a round default image in either case.
            if(URLUtil.isNetworkUrl(item.getQueueLogo())){
                holder.setImageUrl(R.id.queue_manage_item_logo, activity, item.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true);
            } else {
                holder.setImageUrl(R.id.queue_manage_item_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true);
            }
            holder.setText(R.id.queue_manage_item_name,  item.getQueueName());
            // In voice mode the secondary line shows the queue's voice text in the queuing-number
            // colour, and the state labels are hidden.
            if(TextUtils.equals(action, "voice")) {
                holder.setTextColorRes(R.id.queue_manage_item_receive_queuing, R.color.queuing_number);
                holder.setText(R.id.queue_manage_item_receive_queuing, item.getVoice());
                holder.setVisible(R.id.queue_manage_item_state_layout, false);
            } else {
                // The colour is reset for the non-voice case, because a reused holder may still
                // carry the voice colour.
                holder.setTextColorRes(R.id.queue_manage_item_receive_queuing, cn.drabevex.android.R.color.easy_item_text);
                // Builds the summary text in two steps. First {person} in the receive_queuing3
                // template is replaced by the scene's person word, then the average-wait unit
                // string is appended. The {m} and {n} placeholders are left for the spans below.
                String string = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity,"queue_scene_person")) + activity.getString(item.getAverageQueueTimeUnitRes());
                // Each three-character placeholder, {m} for the fixed waiting time and {n} for the
                // queuing count, is replaced by the number in the action colour. The start
                // positions come from indexOf on the plain string, and each end position is start
                // + 3.
                holder.setText(R.id.queue_manage_item_receive_queuing, new Spanny(string)
                        .replace(string.indexOf("{m}"), string.indexOf("{m}") + 3, new Spanny(item.getQueuingWaitTimeFixed()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                        .replace(string.indexOf("{n}"), string.indexOf("{n}") + 3, new Spanny(item.getQueuingQty()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                );
                holder.setVisible(R.id.queue_manage_item_state_layout, true);
            }
            // A state of exactly 1 counts as on, and any other value, including 0 or an unknown
            // code, shows the off label, colour and unselected state.
            holder.setText(R.id.queue_manage_item_state, item.getQueueState()==1 ? R.string.queue_state_on : R.string.queue_state_off);
            holder.setTextColorRes(R.id.queue_manage_item_state, item.getQueueState()==1 ? R.color.queue_state_on : R.color.queue_state_off);
            holder.setSelected(R.id.queue_manage_item_state, item.getQueueState()==1);
            // The working-state label follows the same rule (1 is on, anything else is off), but
            // it is only visible when action is "callWorking".
            holder.setText(R.id.queue_manage_item_working_state, item.getWorkingState()==1 ? R.string.call_working_state_on : R.string.call_working_state_off);
            holder.setTextColorRes(R.id.queue_manage_item_working_state, item.getWorkingState()==1 ? R.color.queue_state_on : R.color.queue_state_off);
            holder.setSelected(R.id.queue_manage_item_working_state, item.getWorkingState()==1);
            holder.setVisible(R.id.queue_manage_item_working_state, TextUtils.equals(action, "callWorking"));
            // The flow label says yes only when the step count is above zero, and it is only
            // visible when action is "callFlow".
            holder.setText(R.id.queue_manage_item_flow_step_count, item.getFlowStepCount()>0 ? R.string.call_flow_step_count_yes : R.string.call_flow_step_count_no);
            holder.setTextColorRes(R.id.queue_manage_item_flow_step_count, item.getFlowStepCount()>0 ? R.color.queue_state_on : R.color.queue_state_off);
            holder.setSelected(R.id.queue_manage_item_flow_step_count, item.getFlowStepCount()>0);
            holder.setVisible(R.id.queue_manage_item_flow_step_count, TextUtils.equals(action, "callFlow"));

            // Picker mode: the buttons are hidden, the row gets the clickable card background, and
            // one listener dispatches on action. The action checks are separate ifs, but one
            // string matches at most one of them, and any other non-empty action makes the tap do
            // nothing.
            if(!TextUtils.isEmpty(action)){
                holder.setVisible(R.id.queue_manage_item_button_layout, false);
                holder.setBackgroundRes(R.id.queue_manage_item_layout, cn.drabevex.android.R.drawable.easy_item_corner_background);
                holder.setOnClickListener(R.id.queue_manage_item_layout, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(TextUtils.equals(action, "call")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "CALL_QUEUE");
                            // Each picker target receives the queue id as the "queueId" extra.
                            activity.startActivity(new Intent(activity, CallQueueActivity.class).putExtra("queueId", item.getQueueId()));
                        }
                        if(TextUtils.equals(action, "callWorking")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "CALL_WORKING");
                            activity.startActivity(new Intent(activity, CallWorkingActivity.class).putExtra("queueId", item.getQueueId()));
                        }
                        if(TextUtils.equals(action, "callFlow")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "CALL_FLOW");
                            // A queue with no flow steps cannot be called by flow, so a dialog
                            // offers to open the step settings instead. The return keeps
                            // CallFlowActivity from opening as well.
                            if(item.getFlowStepCount()<=0) {
                                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.call_flow_step_count_setting_tips)
                                        .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                            @Override
                                            public void onClick(EasyAlertDialogFragment fragment, int index) {
                                                activity.startActivity(new Intent(activity, FlowStepSettingActivity.class).putExtra("queueId", item.getQueueId()));
                                            }
                                        }).negativeButton(android.R.string.cancel, null).show(activity);
                                return;
                            }
                            activity.startActivity(new Intent(activity, CallFlowActivity.class).putExtra("queueId", item.getQueueId()));
                        }
                        if(TextUtils.equals(action, "choose")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "CHOOSE");
                            // Returns the whole queue as JSON under "queue" with RESULT_OK, then
                            // leaves through onBackClick so the caller receives the result.
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("queue", GsonUtils.toJson(item)));
                            activity.onBackClick();
                        }
                        if(TextUtils.equals(action, "voice")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "VOICE_SETTING");
                            // The settings screen gets the value from getVoice(activity), the
                            // context-taking variant, while the row itself displays getVoice().
                            activity.startActivity(new Intent(activity, VoiceSettingActivity.class).putExtra("voice", item.getVoice(activity)).putExtra("queueId", item.getQueueId()));
                        }
                    }
                });
                // The early return keeps the management button listeners below from being bound in
                // picker mode.
                return;
            }
            // Management mode from here on: the buttons are shown and the row uses the normal,
            // non-clickable background.
            holder.setVisible(R.id.queue_manage_item_button_layout, true);
            holder.setBackgroundRes(R.id.queue_manage_item_layout, cn.drabevex.android.R.drawable.easy_item_corner_normal_background);
            //actions
            holder.setOnClickListener(R.id.queue_manage_item_layout, null);
            holder.setOnClickListener(R.id.queue_manage_item_button_call, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Unlike the other buttons, this one has no permission check and logs no event
                    // before opening the call screen.
                    activity.startActivity(new Intent(activity, CallQueueActivity.class).putExtra("queueId", item.getQueueId()));
                }
            });
            // The label offers the opposite of the current state, so "switch off" shows when the
            // state is 1.
            holder.setText(R.id.queue_manage_item_button_switch, item.getQueueState()==1 ? R.string.queue_switch_off : R.string.queue_switch_on);
            holder.setOnClickListener(R.id.queue_manage_item_button_switch, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_SWITCH");
                    // The confirmation text depends on the current state, but the confirmed
                    // request is the same either way: a POST to queuePause carrying only the
                    // queueId.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(item.getQueueState()==1?R.string.queue_switch_off_tips:R.string.queue_switch_on_tips)
                            .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener(){
                                @Override
                                public void onClick(EasyAlertDialogFragment fragment, int index) {
                                    // The blocking dialog stays up until one of the two callbacks
                                    // calls dismissCurrent.
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    EasyHttp.post(activity).url("/api/queueCommon/queuePause")
                                            .param("queueId", item.getQueueId())
                                            .observeToEasyList(UserBase.class)
                                            .subscribe(new Consumer<EasyListEvent<UserBase>>(){
                                                @Override
                                                public void accept(EasyListEvent<UserBase> listEvent) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, listEvent.message);
                                                    // Only success reloads the list, through the outer
                                                    // fragment's onRefresh, which returns early if the
                                                    // activity has been destroyed meanwhile.
                                                    QueueManageFragment.this.onRefresh();
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    // On failure the dialog is dismissed and the error
                                                    // message is shown, but the list is not reloaded, so
                                                    // rows keep their earlier state.
                                                    ToastUtils.show(activity, throwable.getMessage());
                                                }
                                            });
                                }
                            })
                            .negativeButton(android.R.string.cancel, null)
                            .show(activity);
                }
            });
            // Pass and reset post to the same queueReset endpoint and differ only in resetType.
            // This button has no permission check and logs no event before its dialog.
            holder.setOnClickListener(R.id.queue_manage_item_button_pass, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.queue_pass_tips)
                            .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener(){
                                @Override
                                public void onClick(EasyAlertDialogFragment fragment, int index) {
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    // resetType "pass" goes to the same endpoint that the reset
                                    // button below calls with "reset".
                                    EasyHttp.post(activity).url("/api/queueCommon/queueReset")
                                            .param("resetType", "pass")
                                            .param("queueId", item.getQueueId())
                                            .observeToEasyList(UserBase.class)
                                            .subscribe(new Consumer<EasyListEvent<UserBase>>(){
                                                @Override
                                                public void accept(EasyListEvent<UserBase> listEvent) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, listEvent.message);
                                                    QueueManageFragment.this.onRefresh();
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, throwable.getMessage());
                                                }
                                            });
                                }
                            })
                            .negativeButton(android.R.string.cancel, null)
                            .show(activity);
                }
            });
            // Asks for confirmation and then posts queueReset with resetType "reset". Like the
            // other requests, it reloads only on success and toasts the server's message either
            // way.
            holder.setOnClickListener(R.id.queue_manage_item_button_reset, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_RESET");
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.queue_reset_tips)
                            .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener(){
                                @Override
                                public void onClick(EasyAlertDialogFragment fragment, int index) {
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    EasyHttp.post(activity).url("/api/queueCommon/queueReset")
                                            .param("resetType", "reset")
                                            .param("queueId", item.getQueueId())
                                            .observeToEasyList(UserBase.class)
                                            .subscribe(new Consumer<EasyListEvent<UserBase>>(){
                                                @Override
                                                public void accept(EasyListEvent<UserBase> listEvent) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, listEvent.message);
                                                    QueueManageFragment.this.onRefresh();
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, throwable.getMessage());
                                                }
                                            });
                                }
                            })
                            .negativeButton(android.R.string.cancel, null)
                            .show(activity);
                }
            });
            // The edit screen opens only when StoreUtils.isStoreManage allows it. Otherwise the
            // tap does nothing further.
            holder.setOnClickListener(R.id.queue_manage_item_button_update, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!StoreUtils.isStoreManage(activity)) {
                        return;
                    }
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_UPDATE");
                    activity.startActivity(new Intent(activity, QueueUpdateActivity.class).putExtra("queueId", item.getQueueId()));
                }
            });
            // Flow step settings use the same manage check, and this is also the screen that the
            // callFlow picker offers when a queue has no steps.
            holder.setOnClickListener(R.id.queue_manage_item_button_flow, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!StoreUtils.isStoreManage(activity)) {
                        return;
                    }
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_FLOW_SETTING");
                    activity.startActivity(new Intent(activity, FlowStepSettingActivity.class).putExtra("queueId", item.getQueueId()));
                }
            });
            // Delete is gated by isStoreAdmin, not the isStoreManage check that the other edit
            // buttons use.
            holder.setOnClickListener(R.id.queue_manage_item_button_delete, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!StoreUtils.isStoreAdmin(activity)) {
                        return;
                    }
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_DELETE");
                    // After confirmation, a POST to queueDelete is sent with the queue id. On
                    // success the list reloads from page 1, so the deleted row disappears once the
                    // server's reply arrives.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.queue_delete_tips)
                            .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener(){
                                @Override
                                public void onClick(EasyAlertDialogFragment fragment, int index) {
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    EasyHttp.post(activity).url("/api/queueCommon/queueDelete")
                                            .param("queueId", item.getQueueId())
                                            .observeToEasyList(UserBase.class)
                                            .subscribe(new Consumer<EasyListEvent<UserBase>>(){
                                                @Override
                                                public void accept(EasyListEvent<UserBase> listEvent) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, listEvent.message);
                                                    QueueManageFragment.this.onRefresh();
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    ToastUtils.show(activity, throwable.getMessage());
                                                }
                                            });
                                }
                            })
                            .negativeButton(android.R.string.cancel, null)
                            .show(activity);
                }
            });
            // Opens voice settings with the same two extras as the "voice" picker path, behind the
            // manage check.
            holder.setOnClickListener(R.id.queue_manage_item_button_voice, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!StoreUtils.isStoreManage(activity)) {
                        return;
                    }
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_VOICE");
                    activity.startActivity(new Intent(activity, VoiceSettingActivity.class).putExtra("voice", item.getVoice(activity)).putExtra("queueId", item.getQueueId()));
                }
            });
            // Opens QueueDapingActivity for this queue, behind the same manage check as the other
            // edit buttons.
            holder.setOnClickListener(R.id.queue_manage_item_button_daping, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!StoreUtils.isStoreManage(activity)) {
                        return;
                    }
                    AppAgentUtils.onEvent(activity, "QUEUE_MANAGE", "QUEUE_DAPING");
                    activity.startActivity(new Intent(activity, QueueDapingActivity.class).putExtra("queueId", item.getQueueId()));
                }
            });
        }
    }
}
