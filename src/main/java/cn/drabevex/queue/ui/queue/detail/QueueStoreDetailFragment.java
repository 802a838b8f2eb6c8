/*
 * Shows one store's detail page and lets the user take a queue number, cancel one, preview a
 * queue, or reach the phone, map, WiFi and feedback screens. The flow is fixed: onViewCreated
 * reads the arguments and finds the container views, and onInitData fetches the store and hands it
 * to initView. initView rebuilds the whole page each time, choosing layouts by the store's queue
 * style. Click handlers act on the shared store, the queuing* form fields and the
 * queueStylePreview flag. A successful take-number or cancel request calls onInitData again, so
 * the page redraws from fresh server data.
 */
package cn.drabevex.queue.ui.queue.detail;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.feedback.FeedbackActivity;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.system.MapUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.common.ReceiveDialogFragment;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveDetailActivity;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.receive.ReceiveUtils;
import cn.drabevex.queue.ui.receive.UserReceiveListActivity;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.wifi.StoreWiFiConnectActivity;

import io.reactivex.rxjava3.functions.Consumer;

public class QueueStoreDetailFragment extends EasyFragment implements View.OnClickListener {

    /**
     * Store id read from the fragment arguments; an empty value finishes the host activity before
     * any loading starts.
     */
    protected String storeId;
    /**
     * Optional queue style from the arguments; when non-empty it replaces the style returned by
     * the server, which picks the layouts used by initView.
     */
    protected String queueStyle;
    /**
     * When true, every click handler on this page shows the same preview notice and returns before
     * doing anything else.
     */
    protected boolean queueStylePreview;
    /**
     * Store from the last successful load; it stays null until then, so onClick ignores button
     * clicks until it is set.
     */
    protected Store store;

    /**
     * Set once a call-info dialog has been shown, so later reloads of the same fragment instance
     * do not show it again.
     */
    protected boolean callInfoDialogShown;

    /**
     * Shows loading text while the store request is in flight and is hidden once a successful
     * response arrives.
     */
    protected LoadingLayout mLoadingLayout;
    /**
     * Holds the single inflated page view; initView empties it before adding a new one, so reloads
     * never stack pages.
     */
    protected FrameLayout mFrameLayout;

    /**
     * Nick name, phone and project entered in the receive dialog. They live in fields so the
     * values survive the dialog's re-click into queueReceive. They are reset to empty after each
     * request result or error, except on the forced-retry path.
     */
    protected String queuingNickName = "";
    protected String queuingPhone = "";
    protected String queuingProject = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queue_store_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeId = BundleUtils.getExtra(getArguments(), "storeId", "");
        queueStyle = BundleUtils.getExtra(getArguments(), "queueStyle", "");
        // Without a store id nothing can be loaded, so the activity closes and the view lookups
        // below are skipped.
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mFrameLayout = ViewFindUtils.findView(view, R.id.queue_store_detail_frame_layout);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        mLoadingLayout.showLoadingText("");
        // The arguments 100 and 1 are passed to the store detail request unchanged.
        StoreHttpClient.storeDetail(activity, storeId, 100, 1)
                .observeToEasyObject(Store.class)
                .subscribe(new Consumer<EasyObjectEvent<Store>>() {
                    @Override
                    public void accept(EasyObjectEvent<Store> easyObjectEvent) throws Throwable {
                        // Any non-zero result code closes the activity instead of showing a
                        // partial page.
                        if (easyObjectEvent.code != 0) {
                            activity.finish();
                            return;
                        }
                        mLoadingLayout.hide();
                        // The style override is written into the loaded store object, so initView
                        // sees it as the store's own style.
                        if (!TextUtils.isEmpty(queueStyle)) {
                            easyObjectEvent.data.setQueueStyle(queueStyle);
                        }
                        if (!callInfoDialogShown) {
                            // Walks the queues in order and stops at the first one whose own
                            // receive list is non-empty and for which
                            // ReceiveUtils.showCallInfoDialog returns true; at most one such
                            // dialog is raised per fragment instance.
                            for (int i = 0; easyObjectEvent.data != null && easyObjectEvent.data.getQueueList() != null && i < easyObjectEvent.data.getQueueList().size(); i++) {
                                if (easyObjectEvent.data.getQueueList().get(i).getMyReceiveList() != null
                                        && easyObjectEvent.data.getQueueList().get(i).getMyReceiveList().size() > 0
                                        && ReceiveUtils.showCallInfoDialog(activity, easyObjectEvent.data.getQueueList().get(i).getMyReceiveList())) {
                                    callInfoDialogShown = true;
                                    break;
                                }
                            }
                        }
                        QueueStoreDetailFragment.this.initView(easyObjectEvent.data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request also closes the activity, the same as a non-zero code.
                        QueueStoreDetailFragment.this.activity.finish();
                    }
                });
    }


    /**
     * Rebuilds the page from the given store and keeps it for onClick. Layouts are found by name,
     * so adding a layout named after a new queue style is enough to use it.
     */
    public void initView(Store store) {
        this.store = store;
        mFrameLayout.removeAllViews();

        // Example: style "general2" looks up a layout named queue_store_detail_general2; when the
        // lookup returns 0 the general1 layout is used.
        int resId = ResourceUtils.getLayoutId(activity, "queue_store_detail_" + this.store.getQueueStyle());
        if (resId == 0) {
            resId = R.layout.queue_store_detail_general1;
        }
        View view = LayoutInflater.from(activity).inflate(resId, null);

        ViewFindUtils.setImageUrl(view, R.id.queue_store_detail_logo, activity, this.store.getStoreLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
        ViewFindUtils.setText(view, R.id.queue_store_detail_name, this.store.getStoreName());
        // City, district and street are joined with no separator after the address label.
        ViewFindUtils.setText(view, R.id.queue_store_detail_address, activity.getString(R.string.store_list_address) + this.store.getCity() + this.store.getDistrict() + this.store.getAddress());
        // The description is indented with two full-width spaces; an empty description shows a
        // placeholder text instead.
        ViewFindUtils.setText(view, R.id.queue_store_detail_desc, "　　" + ((!TextUtils.isEmpty(this.store.getStoreDesc())) ? this.store.getStoreDesc() : activity.getString(R.string.queue_store_detail_desc_empty)));
        ViewFindUtils.setOnClickListener(view, R.id.queue_store_detail_btn_phone, this);
        ViewFindUtils.setOnClickListener(view, R.id.queue_store_detail_btn_navigate, this);
        ViewFindUtils.setOnClickListener(view, R.id.queue_store_detail_btn_wifi, this);
        ViewFindUtils.setOnClickListener(view, R.id.queue_store_detail_btn_feedback, this);

        ViewGroup queueListLayout = ViewFindUtils.findView(view, R.id.queue_store_detail_queue_list_layout);
        if (this.store.getQueueList() != null && this.store.getQueueList().size() > 0) {
            // The list container is emptied only when there are queues; with a null or empty queue
            // list the layout's own contents stay as inflated.
            queueListLayout.removeAllViews();
            for (int i = 0; i < this.store.getQueueList().size(); i++) {
                Queue queue = this.store.getQueueList().get(i);

                // The item layout is looked up by the same style name for each queue, with
                // general1 as the fallback when the lookup returns 0.
                int itemResIds = ResourceUtils.getLayoutId(activity, "queue_store_detail_queue_item_" + this.store.getQueueStyle());
                if (itemResIds == 0) {
                    itemResIds = R.layout.queue_store_detail_queue_item_general1;
                }
                View queueItem = LayoutInflater.from(activity).inflate(itemResIds, null);
                ViewFindUtils.setImageUrl(queueItem, R.id.queue_store_detail_queue_item_logo, activity, queue.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true, false, false, 0);
                ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_name, queue.getQueueName());

                // The template has {person} replaced by the scene word, and the time unit string
                // for this queue is appended to its end.
                String queuingString = activity.getString(R.string.receive_queuing3).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(queue.getAverageQueueTimeUnitRes());
                // The three-character placeholders {m} and {n} are found with indexOf on the plain
                // string and replaced by the fixed wait time and the queuing count, each coloured
                // with the action colour.
                ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_receive_queuing, new Spanny(queuingString)
                        .replace(queuingString.indexOf("{m}"), queuingString.indexOf("{m}") + 3, new Spanny("" + queue.getQueuingWaitTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                        .replace(queuingString.indexOf("{n}"), queuingString.indexOf("{n}") + 3, new Spanny("" + queue.getQueuingQty(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));

                // State 1 shows the "on" text; any other value shows "off".
                ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_state, activity.getString(R.string.queue_state) + activity.getString(queue.getQueueState() == 1 ? R.string.queue_state_on : R.string.queue_state_off));
                ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_desc, activity.getString(R.string.receive_detail_receive_queue_desc) + queue.getQueueDesc());
                // The description row is hidden when the queue has no description, though its text
                // is still set with the label prefix.
                ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_desc, !TextUtils.isEmpty(queue.getQueueDesc()));

                // Only state 1 shows the take-number and preview buttons; every other state shows
                // the "off" view instead.
                ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_receive, queue.getQueueState() == 1);
                ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_preview, queue.getQueueState() == 1);
                ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_off, queue.getQueueState() != 1);
                ViewFindUtils.setOnClickListener(queueItem, R.id.queue_store_detail_queue_item_receive, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (queueStylePreview) {
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .message(R.string.store_add_queue_style_preview_tips)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                    .show(activity);
                            return;
                        }
                        // Takes a number with receive type 1 and no force flag; the clicked button
                        // is passed on so queueReceive can tag it and re-click it.
                        queueReceive(queue, (TextView) v, 1, 0);
                    }
                });
                ViewFindUtils.setOnClickListener(queueItem, R.id.queue_store_detail_queue_item_preview, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (queueStylePreview) {
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .message(R.string.store_add_queue_style_preview_tips)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                    .show(activity);
                            return;
                        }
                        // Opens the preview screen for this queue by its id.
                        activity.startActivity(new Intent(activity, QueueReceivePreviewActivity.class).putExtra("queueId", queue.getQueueId()));
                    }
                });

                // Only the first entry of the user's own receive list for this queue is shown.
                if (queue.getMyReceiveList() != null && queue.getMyReceiveList().size() > 0) {
                    Receive receive = queue.getMyReceiveList().get(0);
                    ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_my_receive_layout, true);
                    ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_my_receive_number, new Spanny(activity.getString(R.string.receive_detail_receive_queuing_number)).append(receive.getQueuingNumber0(), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.queuing_number))));
                    ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_my_receive_state, activity.getString(R.string.receive_detail_receive_state) + receive.getReceiveStateText());
                    String myReceiveQueuingString = activity.getString(R.string.receive_queuing4).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(receive.getAverageQueueTimeUnitRes());
                    ViewFindUtils.setText(queueItem, R.id.queue_store_detail_queue_item_my_receive_queuing, new Spanny(myReceiveQueuingString)
                            .replace(myReceiveQueuingString.indexOf("{m}"), myReceiveQueuingString.indexOf("{m}") + 3, new Spanny("" + receive.getBeforeWaitTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                            .replace(myReceiveQueuingString.indexOf("{n}"), myReceiveQueuingString.indexOf("{n}") + 3, new Spanny("" + receive.getBeforeQty(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))));
                    // The people-ahead and wait line is shown only while the receive state is 1.
                    ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_my_receive_queuing, receive.getReceiveState() == 1);
                    ViewFindUtils.setOnClickListener(queueItem, R.id.queue_store_detail_queue_item_my_receive_detail, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (queueStylePreview) {
                                EasyAlertDialogFragment.newInstance()
                                        .center(true)
                                        .title(cn.drabevex.android.R.string.dialog_notice)
                                        .message(R.string.store_add_queue_style_preview_tips)
                                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                        .show(activity);
                                return;
                            }
                            activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", receive.getReceiveId()));
                        }
                    });
                    ViewFindUtils.setOnClickListener(queueItem, R.id.queue_store_detail_queue_item_my_receive_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (queueStylePreview) {
                                EasyAlertDialogFragment.newInstance()
                                        .center(true)
                                        .title(cn.drabevex.android.R.string.dialog_notice)
                                        .message(R.string.store_add_queue_style_preview_tips)
                                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                        .show(activity);
                                return;
                            }
                            // Cancelling is only offered for receive states 1, 2 and 3; a click in
                            // any other state does nothing.
                            if (receive.getReceiveState() != 1 && receive.getReceiveState() != 2 && receive.getReceiveState() != 3) {
                                return;
                            }
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .content(R.string.receive_detail_receive_cancel_message)
                                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                            ReceiveHttpClient.receiveCancel(activity, receive.getReceiveId())
                                                    .observeToEasyList(UserBase.class)
                                                    .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                        @Override
                                                        public void accept(EasyListEvent<UserBase> easyListEvent) throws Throwable {
                                                            // Whatever code the cancel response carries, its
                                                            // message is shown and the page reloads to show the
                                                            // new state.
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, easyListEvent.message);
                                                            onInitData();
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            // On error the loading dialog is closed and the
                                                            // error message shown, with no reload.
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
                } else {
                    // Queues without a receive of the user's hide the whole my-receive section.
                    ViewFindUtils.setVisible(queueItem, R.id.queue_store_detail_queue_item_my_receive_layout, false);
                }

                // Layouts without an "off" view make the queue name itself the take-number button,
                // with its background chosen by queue state.
                if (ViewFindUtils.findView(queueItem, R.id.queue_store_detail_queue_item_off) == null) {
                    ViewFindUtils.setBackgroundRes(queueItem, R.id.queue_store_detail_queue_item_name, queue.getQueueState() == 1 ? R.drawable.button_receive_round_selector : R.drawable.button_disabled_round_selector);
                    ViewFindUtils.setOnClickListener(queueItem, R.id.queue_store_detail_queue_item_name, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (queueStylePreview) {
                                EasyAlertDialogFragment.newInstance()
                                        .center(true)
                                        .title(cn.drabevex.android.R.string.dialog_notice)
                                        .message(R.string.store_add_queue_style_preview_tips)
                                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                        .show(activity);
                                return;
                            }
                            // A click on a queue that is not in state 1 does nothing here, instead
                            // of showing the paused notice from queueReceive.
                            if (queue.getQueueState() != 1) {
                                return;
                            }
                            queueReceive(queue, (TextView) v, 1, 0);
                        }
                    });

                    // Runs once for each such queue, but each time sets the same text and listener
                    // on the page view, so the result is the same as setting it once.
                    ViewFindUtils.setText(view, R.id.queue_store_detail_user_receive_list, activity.getString(R.string.user_receive_list_title) + ">>");
                    ViewFindUtils.setOnClickListener(view, R.id.queue_store_detail_user_receive_list, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (queueStylePreview) {
                                EasyAlertDialogFragment.newInstance()
                                        .center(true)
                                        .title(cn.drabevex.android.R.string.dialog_notice)
                                        .message(R.string.store_add_queue_style_preview_tips)
                                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                        .show(activity);
                                return;
                            }
                            activity.startActivity(new Intent(activity, UserReceiveListActivity.class));
                        }
                    });
                }


                // Each finished item is added in queue order, so the on-screen order follows the
                // server's list.
                queueListLayout.addView(queueItem);
            }
        }

        // The page is attached only after all items are built, replacing the view removed at the
        // start.
        mFrameLayout.addView(view);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before anything else, including the preview notice.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (queueStylePreview) {
            EasyAlertDialogFragment.newInstance()
                    .center(true)
                    .title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.store_add_queue_style_preview_tips)
                    .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                    .show(activity);
            return;
        }


        if (store == null) {
            return;
        }
        if (v.getId() == R.id.queue_store_detail_btn_phone) {
            // The dialer action is started only when the store has a phone number.
            if (!TextUtils.isEmpty(store.getPhone())) {
                EasyTypeAction.startAction(activity, "", "action", "tel:" + store.getPhone());
            }
        } else if (v.getId() == R.id.queue_store_detail_btn_navigate) {
            // Navigation needs both coordinates; a value of -1 in either one means the button does
            // nothing.
            if (store.getLatitude() != -1 && store.getLongitude() != -1) {
                MapUtils.goToMapApp(activity, store.getAddress(), store.getLatitude(), store.getLongitude(), 0);
            }
        } else if (v.getId() == R.id.queue_store_detail_btn_wifi) {
            // WiFi and feedback screens receive the store id from the arguments rather than from
            // the loaded store.
            activity.startActivity(new Intent(activity, StoreWiFiConnectActivity.class)
                    .putExtra("storeId", storeId));
        } else if (v.getId() == R.id.queue_store_detail_btn_feedback) {
            activity.startActivity(new Intent(activity, FeedbackActivity.class)
                    .putExtra("title", activity.getString(R.string.store_feedback_title))
                    .putExtra("tag", activity.getString(R.string.store_feedback_title))
                    .putExtra("storeId", storeId));
        }
    }

    /**
     * Takes a number in the given queue in up to three passes. If the queue asks for a nick name,
     * a phone or a project and the button is not tagged "1", a dialog collects them. Its OK stores
     * the values, tags the button "1" and re-clicks it, so this method runs again and skips the
     * dialog. Example: with usePhone "1", the first click opens the dialog, the re-click finds tag
     * "1", resets it to "0", then validates and sends. The next click sees "0" and asks again.
     */
    public void queueReceive(Queue queue, final TextView v, final int receiveType, final int force) {
        if (queue == null) {
            return;
        }
        if (queue.getQueueState() != 1) {
            // 暂停取号
            EasyAlertDialogFragment.newInstance()
                    .center(true)
                    .title(cn.drabevex.android.R.string.dialog_notice)
                    .message(R.string.queue_state_off_tips)
                    .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                    .show(activity);
            return;
        }

        // The tag stored under the R.string.app_name key is the marker that the details were just
        // entered; any value other than "1" counts as not entered.
        if ((v.getTag(R.string.app_name) == null || !TextUtils.equals(v.getTag(R.string.app_name).toString(), "1"))
                && (TextUtils.equals(queue.getUseNickName(), "1")
                || TextUtils.equals(queue.getUsePhone(), "1")
                || !TextUtils.isEmpty(queue.getQueueProject()))) {
            ReceiveDialogFragment.newInstance()
                    .title(R.string.receive_title)
                    .useNickName(queue.getUseNickName())
                    .nickName(queuingNickName)
                    .usePhone(queue.getUsePhone())
                    .phone(queuingPhone)
                    .queueProject(queue.getQueueProject())
                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, new ReceiveDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(ReceiveDialogFragment fragment, String nickName, String phoneNumber, String queueProject) {
                            queuingNickName = nickName;
                            queuingPhone = phoneNumber;
                            queuingProject = queueProject;
                            v.setTag(R.string.app_name, "1");
                            v.performClick();
                        }
                    })
                    .negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                    .show(activity);
            return;
        } else {
            // Resetting the tag to "0" makes the following click open the dialog again, so values
            // are asked for once per attempt.
            v.setTag(R.string.app_name, "0");
        }

        // Checks run in the order nick name, phone presence, phone length and project, and the
        // first failure shows a toast and stops.
        if (TextUtils.equals(queue.getUseNickName(), "1") && TextUtils.isEmpty(queuingNickName)) {
            ToastUtils.show(activity, activity.getString(R.string.call_no_nick_name).replace("{nickname}", StoreUtils.getQueueSceneString(getContext(), "queue_scene_nickname")));
            return;
        }
        if (TextUtils.equals(queue.getUsePhone(), "1") && TextUtils.isEmpty(queuingPhone)) {
            ToastUtils.show(activity, cn.drabevex.android.R.string.address_edit_tips_input_phone);
            return;
        }

        // A phone number must be exactly 11 characters; for example, 10 digits show the phone hint
        // and no request is sent.
        if (TextUtils.equals(queue.getUsePhone(), "1") && !TextUtils.isEmpty(queuingPhone) && queuingPhone.length() != 11) {
            ToastUtils.show(activity, cn.drabevex.android.R.string.user_pin_get_phone_hint);
            return;
        }

        if (!TextUtils.isEmpty(queue.getQueueProject()) && TextUtils.isEmpty(queuingProject)) {
            ToastUtils.show(activity, R.string.call_no_project);
            return;
        }

        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        // The receive type and force flag are sent as given; the forced retry below calls this
        // method again with force 1.
        ReceiveHttpClient.receive(activity, queue.getQueueId(), queuingNickName, queuingPhone, queuingProject, receiveType, force)
                .observeToEasyObject(Receive.class)
                .subscribe(new Consumer<EasyObjectEvent<Receive>>() {
                    @Override
                    public void accept(EasyObjectEvent<Receive> easyObjectEvent) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 13002 with receive type 2 from a store employee offers a forced
                        // take. The method returns before the form fields are cleared, and the
                        // confirm tags the button "1", so the retry reuses the same values without
                        // reopening the dialog.
                        if (easyObjectEvent.code == 13002 && receiveType == 2 && StoreUtils.isStoreEmployee(activity)) {
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .message(R.string.receive_dialog_force_tips)
                                    .positiveButton(R.string.receive_dialog_force_receive, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                                            v.setTag(R.string.app_name, "1");
                                            queueReceive(queue, v, receiveType, 1);
                                        }
                                    })
                                    .negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                                    .show(activity);
                            return;
                        }

                        // Any other result shows the server message and clears the form fields,
                        // whether the request succeeded or not.
                        ToastUtils.show(activity, easyObjectEvent.message);
                        queuingNickName = "";
                        queuingPhone = "";
                        queuingProject = "";

                        // A non-zero code closes the activity; only code 0 reloads the page and
                        // may print.
                        if (easyObjectEvent.code != 0) {
                            activity.finish();
                            return;
                        }
                        onInitData();
                        // A ticket is printed only when a printer registered under "ticket" is
                        // connected and can be fetched as a device.
                        if (BluetoothPrinterUtils.isPrinterDeviceConnected("ticket")) {
                            BluetoothDevice bluetoothDevice = BluetoothPrinterUtils.getPrinterDevice(activity, "ticket");
                            if (bluetoothDevice != null) {
                                // The ticket is built from this queue and the returned receive,
                                // and the print callback closes any loading dialog again and logs
                                // the result.
                                CallUtils.printTicket(activity, bluetoothDevice, queue, easyObjectEvent.data, new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) throws Exception {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        LogUtils.e("" + aBoolean);
                                    }
                                });
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // On a network or stream error the loading dialog closes, the error
                        // message is shown and the form fields are cleared, so the next attempt
                        // starts empty.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                        queuingNickName = "";
                        queuingPhone = "";
                        queuingProject = "";
                    }
                });
    }
}
