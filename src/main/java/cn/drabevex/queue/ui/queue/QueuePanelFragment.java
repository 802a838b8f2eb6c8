/*
 * Shows a management panel for one queue, identified by the "queueId" argument. onViewCreated
 * reads that id, finds the views and routes clicks and pull-to-refresh to this fragment. onResume
 * then either shows a login prompt or calls onRefresh. onRefresh loads the queue detail and passes
 * it to bindQueue, which fills the logo, name, waiting count, state and switch controls. onClick
 * runs the panel actions (call, edit, screen addresses, pause switch, pass, reset, delete); the
 * server-changing ones ask for confirmation, post queueId, and then refresh the panel or close the
 * screen. The fields queueId and queue are the state shared between these steps, and views are
 * only usable after onViewCreated has run.
 */
package cn.drabevex.queue.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallDetailActivity;
import cn.drabevex.queue.ui.shop.ShopManager;

import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.EasyAlertDialogFragment;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.entity.response.ApiListResponse;
import com.yuanhang.easyandroid.entity.response.ApiResponse;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.text.SpannableBuilder;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Acts as its own click listener for the seven panel buttons and its own refresh listener for the
 * pull-to-refresh layout, so all user actions arrive at onClick or onRefresh.
 */
public class QueuePanelFragment extends EasyFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Pull-to-refresh container; its refreshing and loading indicators are cleared by both
     * callbacks in onRefresh.
     */
    private RefreshLayout refreshLayout;
    /**
     * Overlay that either shows the login prompt or is hidden once a logged-in user is present.
     */
    protected LoadingLayout loadingLayout;
    protected TitleBar titleBar;
    protected ImageView logoView;
    protected TextView nameView;
    protected TextView queuingView;
    protected TextView stateView;

    /**
     * Set once in onViewCreated from the fragment arguments and sent as the "queueId" parameter
     * with every request and every started activity; it is never empty after that method continues
     * past its check.
     */
    protected String queueId;
    /**
     * Last queue detail passed to bindQueue; null until the first successful refresh, and read by
     * the switch action to choose its dialog text.
     */
    protected Queue queue;
    
    /**
     * Called with each successful detail response, so every refresh redraws all panel fields from
     * the new Queue rather than patching them.
     */
    public void bindQueue(Queue queue) {
        this.queue = queue;
        // Only http or https logos are loaded from the queue; any other value, including an empty
        // one, falls back to the shop's own logo so the image is never left blank.
        if(URLUtil.isNetworkUrl(queue.getQueueLogo())) {
            ImageLoader.with(this).load(this.queue.getQueueLogo()).transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(activity, 10.0F), 0)).into(logoView);
        }else{
            ImageLoader.with(this).load(ShopManager.getShopLogo(activity)).transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(activity, 10.0F), 0)).into(logoView);
        }
        // The name is set as given by the server, with no fallback.
        nameView.setText(this.queue.getQueueName());
        // replace the "{n}" placeholder with the highlighted queuing count
        queuingView.setText(new SpannableBuilder(activity.getString(R.string.receive_queuing))
                .replace(activity.getString(R.string.receive_queuing).indexOf("{n}"), activity.getString(R.string.receive_queuing).indexOf("{n}") + 3,
                new SpannableBuilder(this.queue.getQueuingQty() + "",
                        new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));

        // State 1 is treated as open and any other value as closed.
        stateView.setText(this.queue.getQueueState() == 1 ? R.string.queue_state_on : R.string.queue_state_off);
        // The switch label names the opposite action to the current state, so an open queue (state
        // 1) offers the "switch off" text.
        ViewBinder.setText(rootView, R.id.queue_switch_text, this.queue.getQueueState() == 1 ? R.string.queue_switch_off : R.string.queue_switch_on);
        // The switch icon follows the same state test as the labels, drawn with the same 10 dp
        // rounded corners as the logo.
        ImageLoader.with(this).load(this.queue.getQueueState() == 1 ? R.drawable.ic_queue_state_on : R.drawable.ic_queue_state_off).transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(activity, 10.0F), 0)).into((ImageView) ViewBinder.findView(rootView, R.id.queue_switch_img));
        // The whole panel stays hidden until the first successful bind, so stale or empty fields
        // are never shown.
        ViewBinder.setVisible(rootView, R.id.queue_panel_layout, true);
    }

    @Override
    public void onClick(View v) {
        // Ignores a second tap arriving too soon after the first, which would otherwise open two
        // screens or two confirmation dialogs.
        if(ClickUtils.isFastDoubleClick()){
            return;
        }
        // Each id is tested in its own if; only one can match a given view, so at most one action
        // runs per click. Opening the call screen needs no role check.
        if(v.getId() == R.id.queue_call_title){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_CALL");
            startActivity(new Intent(activity, CallDetailActivity.class).putExtra("queueId", queueId));
        }
        if(v.getId() == R.id.queue_update_title){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_UPDATE");
            // Editing is limited to role 1; other roles get a toast and nothing is opened. The
            // same check guards pass, reset and delete, but not call, screen addresses or the
            // switch.
            if(ShopManager.getUserRole(activity) != 1) {
                ToastUtils.showResource(activity, R.string.shop_tips_not_owner);
                return;
            }
            // Returning from this screen triggers onResume, which refreshes the panel and so shows
            // any edits.
            startActivity(new Intent(activity, QueueUpdateActivity.class).putExtra("queueId", queueId));
        }
        // Opens the list of screen addresses for this queue, again passing only queueId.
        if(v.getId() == R.id.queue_daping_title){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_DAPING");
            startActivity(new Intent(activity, QueueDapingAddressListActivity.class).putExtra("queueId", queueId));
        }
        // Pausing or resuming is open to every role; the server decides whether the caller may do
        // it.
        if(v.getId() == R.id.queue_switch){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_SWITCH");
            // The dialog text depends on the state last bound, so it warns about switching off an
            // open queue and about switching on a closed one.
            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice)
                    .content(queue.getQueueState() == 1 ? R.string.queue_switch_off_tips : R.string.queue_switch_on_tips)
                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnButtonClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_SWITCH_DIALOG");
                            // The loading dialog stays up until one of the two callbacks below
                            // dismisses it.
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            // The reply is parsed as a list response, but only its message is used
                            // here.
                            EasyHttp.post(activity)
                                    .url("/api/queueCommon/queuePause")
                                    .param("queueId", queueId)
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<ApiListResponse<UserBase>>() {
                                        @Override
                                        public void accept(ApiListResponse<UserBase> userBaseApiResponse) throws Throwable {
                                            // Success here means only that the call completed; the
                                            // server message is shown whatever its code, and the
                                            // panel is refreshed to show the real new state.
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, userBaseApiResponse.message);
                                            onRefresh();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Throwable {
                                            // Network or parsing failures dismiss the loading
                                            // dialog and show the exception message; the panel is
                                            // left unchanged.
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, throwable.getMessage());
                                        }
                                    });
                        }
                    }).negativeButton(android.R.string.cancel, null).show(activity);
        }
        if(v.getId() == R.id.queue_pass){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_PASS");
            if(ShopManager.getUserRole(activity) != 1) {
                ToastUtils.showResource(activity, R.string.shop_tips_not_owner);
                return;
            }
            // Pass uses the same confirm, post and refresh sequence as the switch, differing only
            // in the dialog text and the request.
            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice)
                    .content(R.string.queue_pass_tips)
                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnButtonClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_PASS_DIALOG");
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            // Pass and reset share one endpoint and are told apart only by
                            // resetType, here "pass".
                            EasyHttp.post(activity)
                                    .url("/api/queueCommon/queueReset")
                                    .param("resetType", "pass")
                                    .param("queueId", queueId)
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<ApiListResponse<UserBase>>() {
                                        @Override
                                        public void accept(ApiListResponse<UserBase> userBaseApiResponse) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, userBaseApiResponse.message);
                                            onRefresh();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, throwable.getMessage());
                                        }
                                    });
                        }
                    }).negativeButton(android.R.string.cancel, null).show(activity);
        }
        if(v.getId() == R.id.queue_reset){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_RESET");
            if(ShopManager.getUserRole(activity) != 1) {
                ToastUtils.showResource(activity, R.string.shop_tips_not_owner);
                return;
            }
            // Reset repeats the pass sequence with resetType "reset".
            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice)
                    .content(R.string.queue_reset_tips)
                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnButtonClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_RESET_DIALOG");
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            // Same endpoint and parameters as pass except resetType, so a typo in
                            // either value changes which operation the server runs.
                            EasyHttp.post(activity)
                                    .url("/api/queueCommon/queueReset")
                                    .param("resetType", "reset")
                                    .param("queueId", queueId)
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<ApiListResponse<UserBase>>() {
                                        @Override
                                        public void accept(ApiListResponse<UserBase> userBaseApiResponse) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, userBaseApiResponse.message);
                                            onRefresh();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, throwable.getMessage());
                                        }
                                    });
                        }
                    }).negativeButton(android.R.string.cancel, null).show(activity);
        }
        // Delete is the one action that does not refresh afterwards, because a deleted queue has
        // no detail left to load.
        if(v.getId() == R.id.queue_delete){
            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_DELETE");
            if(ShopManager.getUserRole(activity) != 1) {
                ToastUtils.showResource(activity, R.string.shop_tips_not_owner);
                return;
            }
            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice)
                    .content(R.string.queue_delete_tips)
                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnButtonClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            UmengAnalytics.onEvent(activity, "QUEUE_PANEL_CLICK", "QUEUE_DELETE_DIALOG");
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            EasyHttp.post(activity)
                                    .url("/api/queueCommon/queueDelete")
                                    .param("queueId", queueId)
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<ApiListResponse<UserBase>>() {
                                        @Override
                                        public void accept(ApiListResponse<UserBase> userBaseApiResponse) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, userBaseApiResponse.message);
                                            // Only code 0 closes the screen; any other code leaves
                                            // the user on the panel with the server message shown.
                                            if(userBaseApiResponse.code == 0) {
                                               activity.finish();
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            ToastUtils.showMessage(activity, throwable.getMessage());
                                        }
                                    });
                        }
                    }).negativeButton(android.R.string.cancel, null).show(activity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, as the fragment host adds the returned view
        // itself.
        return inflater.inflate(R.layout.queue_panel_fragment, container, false);
    }

    /**
     * Called by pull-to-refresh, after each server action and on every resume with a logged-in
     * user; it is the only path to bindQueue.
     */
    @Override
    public void onRefresh() {
        // Skips the request when the host activity is finishing, so the callbacks below never
        // touch a closing screen.
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // Shows the spinner explicitly because this method is also called from code, not only from
        // a pull gesture.
        refreshLayout.setRefreshing(true);
        QueueApi.getQueueDetail(activity, queueId,100, 1)
                .observeToEasyObject(Queue.class)
                .subscribe(new Consumer<ApiResponse<Queue>>() {
                    @Override
                    public void accept(ApiResponse<Queue> queueApiResponse) throws Throwable {
                        // Both callbacks clear the refresh and loading indicators and hide the
                        // overlay before anything else, so no spinner is left running whatever the
                        // outcome.
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setLoading(false);
                        loadingLayout.hide();
                        // Code 0 binds the new detail; any other code closes the screen instead of
                        // showing an empty or stale panel.
                        if(queueApiResponse.code == 0){
                            bindQueue(queueApiResponse.data);
                        }else{
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setLoading(false);
                        loadingLayout.hide();
                        // A failed request also closes the screen, so the panel is only ever shown
                        // with data from a successful load.
                        activity.finish();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while the fragment is not marked visible to the user, so a hidden panel
        // neither prompts for login nor loads data.
        if(!getUserVisibleHint()){
            return;
        }
        // With no stored user, the overlay shows the login prompt and no request is made; tapping
        // it opens the login screen with request code 20051.
        if(UserManager.getUser(activity, false) == null){
            loadingLayout.showTips(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "QUEUE_PANEL", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.perform(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        }else{
            // A logged-in user gets the overlay hidden and a fresh load on every resume, which is
            // how changes made on other screens reach this panel.
            loadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must contain "queueId"; getArguments() is dereferenced directly, so the
        // fragment must be created with an arguments bundle.
        queueId = getArguments().getString("queueId");
        // A missing or empty id closes the screen at once and returns before any view or listener
        // is set up, so no request is ever sent without an id.
        if(TextUtils.isEmpty(queueId)){
            activity.finish();
            return;
        }

        // Views are looked up here, after inflation; onRefresh and bindQueue depend on these
        // fields being set.
        loadingLayout = ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = ViewBinder.findView(view, R.id.refresh_layout);
        titleBar = ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.queue_panel_title);
        // The back action in the title bar is tied to the host activity.
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        logoView = ViewBinder.findView(view, R.id.queue_panel_logo);
        nameView = ViewBinder.findView(view, R.id.queue_panel_name);
        queuingView = ViewBinder.findView(view, R.id.queue_panel_receive_queuing);
        stateView = ViewBinder.findView(view, R.id.queue_panel_state);

        // All seven action views share this fragment as their listener, and onClick tells them
        // apart by view id.
        ViewBinder.setOnClickListener(view, R.id.queue_call_title, this);
        ViewBinder.setOnClickListener(view, R.id.queue_update_title, this);
        ViewBinder.setOnClickListener(view, R.id.queue_daping_title, this);
        ViewBinder.setOnClickListener(view, R.id.queue_switch, this);
        ViewBinder.setOnClickListener(view, R.id.queue_pass, this);
        ViewBinder.setOnClickListener(view, R.id.queue_reset, this);
        ViewBinder.setOnClickListener(view, R.id.queue_delete, this);

        // Pull-to-refresh calls onRefresh, the same method used after actions and on resume.
        refreshLayout.setOnRefreshListener(this);
    }

}
