/*
 * Shows the current store's queues in a pull-to-refresh list and, depending on an "action"
 * argument, either manages them or lets the user pick one for another screen. onViewCreated builds
 * the adapter with that action. onResume checks for a signed-in user and triggers onRefresh, which
 * fetches page 1 and hands the result to onEventMainThread. That method chooses between a login
 * prompt, a create-store prompt, a create-queue prompt and the filled list. The inner adapter
 * binds each queue row: with an empty action it shows management buttons whose confirmed server
 * posts end by calling onRefresh again, and with any other action the whole row becomes one tap
 * target.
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
import android.widget.ImageView;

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
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallQueueActivity;
import cn.drabevex.queue.ui.call.CallWorkingActivity;
import cn.drabevex.queue.ui.queue.daping.QueueDapingActivity;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

import com.bumptech.glide.Glide;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Acts as its own refresh listener, so a pull gesture on the refresh layout runs the same
 * onRefresh that onResume and the adapter's buttons call after each server change.
 */
public class QueueListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Mode string read from the arguments in onViewCreated; empty means management mode, and the
     * adapter receives its own copy of it at construction.
     */
    private String action;

    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    /**
     * Created once per view in onViewCreated; its page size sets how many queues onRefresh asks
     * for.
     */
    private QueueListAdapter mAdapter;

    /**
     * Registers an empty "action" default, which matches the empty fallback used when
     * onViewCreated reads the arguments, so a fragment given no action opens in management mode.
     */
    public QueueListFragment() {
        put("action", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queue_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the adapter is built, because both the title choice below and the adapter's
        // binding depend on it; a missing key gives the empty string.
        action = BundleUtils.getExtra(getArguments(), "action", "");

        mLoadingLayout = (LoadingLayout) ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        // Any non-empty action, such as "choose" or "call", shows the choose title; only the empty
        // action shows the manage title.
        mTitleBar.setTitle(!TextUtils.isEmpty(action) ? R.string.queue_choose_title : R.string.queue_manage_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.queue_list_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button does nothing when the store-manage check fails; logging and
                // navigation happen only after it passes.
                if (!StoreUtils.checkStoreManage(activity)) return;

                AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_ADD_TITLE");
                activity.startActivity(new Intent(activity, QueueAddActivity.class));
            }
        });

        // The adapter keeps the action for its whole life, so a different mode needs a new adapter
        // rather than a change to the field above.
        mAdapter = new QueueListAdapter(activity, action);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setOnRefreshListener(this);

        activity.setNavigationBar(-1, ViewFindUtils.findView(view, R.id.queue_list_add_layout), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips both the login check and the fetch while the fragment is marked not visible to the
        // user, so a hidden fragment does not load.
        if (!getUserVisibleHint()) return;

        // Without a signed-in user the list is replaced by a login prompt and no request is made;
        // once a user exists, the next onResume takes the other branch and refreshes.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_LIST", "TIPS_LOGIN_FIRST");
                    // Opens the login screen through the type-action helper with a request code,
                    // unlike the prompt in onEventMainThread, which starts the login activity
                    // directly.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            // Hides any earlier prompt before refreshing; onEventMainThread hides it again and
            // picks the state to show once the response arrives.
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh fired after the host activity is destroyed is dropped before any view or
        // network work.
        if (ActivityUtils.isDestroyed(activity)) return;

        // Shows the spinner even when the refresh comes from onResume or a button rather than a
        // pull; onEventMainThread clears it on both the success and the failure path.
        mRefreshLayout.setRefreshing(true);
        // Always requests the first page for the current store, with an empty third argument and
        // the adapter's page size, and passes offset 1 so the first-page rules in
        // onEventMainThread apply.
        QueueHttpClient.queueList(activity, StoreUtils.getStoreId(activity), "", mAdapter.getPageSize(), 1)
                .observeToEasyList(Queue.class)
                .subscribe(new Consumer<EasyListEvent<Queue>>() {
                    @Override
                    public void accept(EasyListEvent<Queue> easyListEvent) throws Throwable {
                        // Each successful response is handed on as page 1, whatever page size the
                        // adapter uses.
                        onEventMainThread(easyListEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes an event with code -1 and a null list on page 1; it
                        // skips the empty-list branch below and is shown by the adapter as an
                        // error.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    /**
     * Turns one list response into the screen state, checked in this order: destroyed host, no
     * user, code -2, empty first page, then normal paging. Indicators are stopped and the loading
     * layout hidden first, so every branch starts from a clear screen and the last showButton call
     * decides what is shown.
     */
    public void onEventMainThread(EasyListEvent<Queue> event, int offset) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        // Placed after the indicator resets, so the refresh and load spinners still stop when the
        // activity is gone, while nothing else touches the views.
        if (ActivityUtils.isDestroyed(activity)) return;

        // The user is checked again on the response; if there is none, the response is ignored and
        // a login prompt is shown.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_LIST", "TIPS_LOGIN_FIRST");
                    // This prompt starts the login activity without a request code, so the list
                    // reloads through the next onResume when the user returns.
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // Code -2 gets its own prompt whose button opens store creation; the adapter is not
        // updated on this path.
        if (event.code == -2) {
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "QUEUE_LIST", "STORE_ADD_TITLE");
                    // Store creation opens as a plain activity; returning runs onResume and so a
                    // fresh fetch.
                    activity.startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
            return;
        }

        // An empty first page that did not fail shows a create-queue prompt: code 0 with an empty
        // list and offset 1 takes this branch, while the same empty list with offset 2 falls
        // through to setPageItems instead.
        if (event.code != -1 && (event.list == null || event.list.size() <= 0) && offset == 1) {
            // The top add button is hidden while the prompt's own button offers queue creation; it
            // is shown again whenever a later response reaches setPageItems.
            ViewFindUtils.setVisible(view, R.id.queue_list_add, false);

            // Clears old rows so a list that became empty, for example after a delete, does not
            // keep showing stale queues.
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the top add button, this path runs no store-manage check and logs no
                    // event before opening queue creation.
                    activity.startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
            return;
        }

        ViewFindUtils.setVisible(view, R.id.queue_list_add, true);
        // Hands the views, the response code, message and list, and the offset to the adapter's
        // paging helper; the listener passed last logs an event and reruns onRefresh.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, offset, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "QUEUE_LIST", "LIST_EMPTY");
                onRefresh();
            }
        });
    }

    /**
     * Binds one queue per row from the queue_list_item layout; what each row shows and which taps
     * it accepts depend on the action given at construction.
     */
    class QueueListAdapter extends CommonAdapter<Queue> {

        /**
         * Compared with TextUtils.equals and isEmpty, so a null value would count as empty and
         * select management mode.
         */
        String action;

        public QueueListAdapter(EasyActivity activity, String action) {
            super(activity, R.layout.queue_list_item);
            this.action = action;
        }

        @Override
        public void convert(ViewHolder holder, final Queue item, int position) {
            // Null entries are skipped, leaving whatever the recycled holder last showed.
            if (item == null) return;

            // The queue's own logo picks the source: when it is an http or https URL the small
            // variant of that logo is loaded, otherwise the store's small logo is used; both fall
            // back to the default image and are cropped to a circle.
            if (URLUtil.isNetworkUrl(item.getQueueLogo())) {
                GlideUtils.with(activity)
                        .load(item.getQueueLogoSmall())
                        .error(Glide.with(activity).load(cn.drabevex.android.R.drawable.image_default).circleCrop())
                        .circleCrop()
                        .into((ImageView) holder.getView(R.id.queue_list_item_logo));
            } else {
                GlideUtils.with(activity)
                        .load(StoreUtils.getStoreLogoSmall(activity))
                        .error(Glide.with(activity).load(cn.drabevex.android.R.drawable.image_default).circleCrop())
                        .circleCrop()
                        .into((ImageView) holder.getView(R.id.queue_list_item_logo));
            }
            holder.setText(R.id.queue_list_item_name, item.getQueueName());
            // Voice mode puts the queue's voice text in the queuing field, colored as a queue
            // number, and hides the state block.
            if (TextUtils.equals(action, "voice")) {
                holder.setTextColorRes(R.id.queue_list_item_receive_queuing, R.color.queue_number);
                holder.setText(R.id.queue_list_item_receive_queuing, item.getVoice());
                holder.setVisible(R.id.queue_list_item_state_layout, false);
            } else {
                // The color is set on every bind so a recycled holder never keeps an earlier
                // color.
                holder.setTextColorRes(R.id.queue_list_item_receive_queuing, cn.drabevex.android.R.color.easy_item_text);
                // Builds the template text: "{person}" becomes the scene word for a person and the
                // queue's wait-time unit string is appended, while the "{m}" and "{n}"
                // placeholders stay in place for the spans below.
                String queuingStr = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(item.getAverageQueueTimeUnitRes());
                // Each replace swaps a three-character placeholder, found with indexOf, for a
                // number in the action color: "{m}" for the fixed wait time and "{n}" for the
                // count in the queue. For example, with "{m}" at index 5 the range 5 to 8 is
                // replaced by the wait time.
                holder.setText(R.id.queue_list_item_receive_queuing, new Spanny(queuingStr)
                        .replace(queuingStr.indexOf("{m}"), queuingStr.indexOf("{m}") + 3, new Spanny(item.getQueuingWaitTimeFixed() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                        .replace(queuingStr.indexOf("{n}"), queuingStr.indexOf("{n}") + 3, new Spanny(item.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                );
                holder.setVisible(R.id.queue_list_item_state_layout, true);
            }
            // Only a queue state of 1 counts as open; any other value, including 0, shows the
            // closed text and color and clears the selected flag.
            holder.setText(R.id.queue_list_item_state, item.getQueueState() == 1 ? R.string.queue_state_on : R.string.queue_state_off);
            holder.setTextColorRes(R.id.queue_list_item_state, item.getQueueState() == 1 ? R.color.queue_state_on : R.color.queue_state_off);
            holder.setSelected(R.id.queue_list_item_state, item.getQueueState() == 1);

            // Working state follows the same rule, where 1 means on, but is visible only in
            // callWorking mode.
            holder.setText(R.id.queue_list_item_working_state, item.getWorkingState() == 1 ? R.string.call_working_state_on : R.string.call_working_state_off);
            holder.setTextColorRes(R.id.queue_list_item_working_state, item.getWorkingState() == 1 ? R.color.queue_state_on : R.color.queue_state_off);
            holder.setSelected(R.id.queue_list_item_working_state, item.getWorkingState() == 1);
            holder.setVisible(R.id.queue_list_item_working_state, TextUtils.equals(action, "callWorking"));

            // Any non-empty action turns the row into a single tap target with a clickable
            // background and hides the management buttons.
            if (!TextUtils.isEmpty(action)) {
                holder.setVisible(R.id.queue_list_item_button_layout, false);
                holder.setBackgroundRes(R.id.queue_list_item_layout, cn.drabevex.android.R.drawable.easy_item_corner_background);
                holder.setOnClickListener(R.id.queue_list_item_layout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks each mode in turn; the modes are distinct strings, so at most one
                        // branch runs, and an unknown non-empty action makes the tap do nothing.
                        if (TextUtils.equals(action, "call")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_LIST", "CALL_QUEUE");
                            activity.startActivity(new Intent(activity, CallQueueActivity.class)
                                    .putExtra("queueId", item.getQueueId()));
                        }
                        if (TextUtils.equals(action, "callWorking")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_LIST", "CALL_WORKING");
                            activity.startActivity(new Intent(activity, CallWorkingActivity.class)
                                    .putExtra("queueId", item.getQueueId()));
                        }
                        if (TextUtils.equals(action, "choose")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_LIST", "CHOOSE");
                            // Returns the tapped queue serialized to JSON under the "queue" extra
                            // with RESULT_OK, then closes the host activity, so the caller reads
                            // the choice in its result callback.
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("queue", GsonUtils.toJson(item)));
                            activity.finish();
                        }
                        if (TextUtils.equals(action, "voice")) {
                            AppAgentUtils.onEvent(activity, "QUEUE_LIST", "VOICE_SETTING");
                            // Passes the voice text resolved with the activity and the queue id,
                            // the same extras the management voice button sends.
                            activity.startActivity(new Intent(activity, VoiceSettingActivity.class)
                                    .putExtra("voice", item.getVoice(activity))
                                    .putExtra("queueId", item.getQueueId()));
                        }
                    }
                });
            } else {
                // Management mode: buttons shown, a plain background, and the row listener cleared
                // so the row itself ignores taps; each button runs its own permission check first.
                holder.setVisible(R.id.queue_list_item_button_layout, true);
                holder.setBackgroundRes(R.id.queue_list_item_layout, cn.drabevex.android.R.drawable.easy_item_corner_normal_background);
                holder.setOnClickListener(R.id.queue_list_item_layout, null);

                holder.setOnClickListener(R.id.queue_list_item_button_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling uses the store-employee check, the same as switching, passing
                        // and resetting; editing, voice and the display screen use the manage
                        // check instead.
                        if (!StoreUtils.checkStoreEmployee(activity)) return;

                        activity.startActivity(new Intent(activity, CallQueueActivity.class)
                                .putExtra("queueId", item.getQueueId()));
                    }
                });

                // The label offers the opposite of the current state: an open queue (state 1)
                // shows the switch-off text, and any other state shows switch-on.
                holder.setText(R.id.queue_list_item_button_switch, (item.getQueueState() == 1 ? R.string.queue_switch_off : R.string.queue_switch_on));
                holder.setOnClickListener(R.id.queue_list_item_button_switch, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StoreUtils.checkStoreEmployee(activity)) return;

                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_SWITCH");
                        // Confirms first, with tips that match the direction; the same queuePause
                        // post serves both directions and sends only the queue id.
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(item.getQueueState() == 1 ? R.string.queue_switch_off_tips : R.string.queue_switch_on_tips)
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int btnId) {
                                        // A loading dialog covers the request; both result paths
                                        // dismiss it.
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ((EasyHttpPost) EasyHttp.post(activity)
                                                .url("/api/queueCommon/queuePause")
                                                .param("queueId", item.getQueueId()))
                                                .observeToEasyList(UserBase.class)
                                                .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                    @Override
                                                    public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        // Reloads page 1 after any response, whatever its
                                                        // code, so the row's label and state are read back
                                                        // from the server rather than flipped locally.
                                                        QueueListFragment.this.onRefresh();
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable throwable) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        // On a thrown error only the message is shown and
                                                        // the list is not reloaded, so rows keep their
                                                        // previous state.
                                                        ToastUtils.show(activity, throwable.getMessage());
                                                    }
                                                });
                                    }
                                })
                                .negativeButton(android.R.string.cancel, null)
                                .show(activity);
                    }
                });

                holder.setOnClickListener(R.id.queue_list_item_button_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StoreUtils.checkStoreEmployee(activity)) return;

                        // Pass and reset share the queueReset endpoint and differ only in
                        // resetType, "pass" here and "reset" in the next button; this one logs no
                        // analytics event before confirming.
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(R.string.queue_pass_tips)
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int btnId) {
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ((EasyHttpPost) EasyHttp.post(activity)
                                                .url("/api/queueCommon/queueReset")
                                                .param("resetType", "pass")
                                                .param("queueId", item.getQueueId()))
                                                .observeToEasyList(UserBase.class)
                                                .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                    @Override
                                                    public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        QueueListFragment.this.onRefresh();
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
                holder.setOnClickListener(R.id.queue_list_item_button_reset, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StoreUtils.checkStoreEmployee(activity)) return;

                        // Logs the event before the confirmation, so a cancelled reset is still
                        // counted.
                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_RESET");
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(R.string.queue_reset_tips)
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int btnId) {
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ((EasyHttpPost) EasyHttp.post(activity)
                                                .url("/api/queueCommon/queueReset")
                                                .param("resetType", "reset")
                                                .param("queueId", item.getQueueId()))
                                                .observeToEasyList(UserBase.class)
                                                .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                    @Override
                                                    public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        QueueListFragment.this.onRefresh();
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

                holder.setOnClickListener(R.id.queue_list_item_button_update, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing needs the manage check and opens the update screen with only the
                        // queue id; the list reloads through onResume when the user returns.
                        if (!StoreUtils.checkStoreManage(activity)) return;

                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_UPDATE");
                        activity.startActivity(new Intent(activity, QueueUpdateActivity.class)
                                .putExtra("queueId", item.getQueueId()));
                    }
                });

                holder.setOnClickListener(R.id.queue_list_item_button_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting is limited to an owner flag equal to 1; anyone else gets an
                        // informational dialog and no request is sent.
                        if (StoreUtils.getIsOwner(activity) != 1) {
                            EasyAlertDialogFragment.newInstance()
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .message(R.string.store_tips_not_owner)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                    .show(activity);
                            return;
                        }
                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_DELETE");
                        // Deletes after confirmation; a response toasts its message and reloads
                        // page 1, which shows the create-queue prompt once the last queue is gone.
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(R.string.queue_delete_tips)
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int btnId) {
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ((EasyHttpPost) EasyHttp.post(activity)
                                                .url("/api/queueCommon/queueDelete")
                                                .param("queueId", item.getQueueId()))
                                                .observeToEasyList(UserBase.class)
                                                .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                    @Override
                                                    public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        QueueListFragment.this.onRefresh();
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

                holder.setOnClickListener(R.id.queue_list_item_button_voice, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StoreUtils.checkStoreManage(activity)) return;

                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_VOICE");
                        // Same extras as the voice-mode row tap, so both paths open the voice
                        // screen with the same data.
                        activity.startActivity(new Intent(activity, VoiceSettingActivity.class)
                                .putExtra("voice", item.getVoice(activity))
                                .putExtra("queueId", item.getQueueId()));
                    }
                });

                holder.setOnClickListener(R.id.queue_list_item_button_daping, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the owner and manage checks must pass, in that order; a failing
                        // owner check returns before the manage check runs.
                        if (!StoreUtils.checkStoreOwner(activity)) return;
                        if (!StoreUtils.checkStoreManage(activity)) return;

                        AppAgentUtils.onEvent(activity, "QUEUE_LIST", "QUEUE_DAPING");
                        activity.startActivity(new Intent(activity, QueueDapingActivity.class)
                                .putExtra("queueId", item.getQueueId()));
                    }
                });
            }
        }
    }

}
