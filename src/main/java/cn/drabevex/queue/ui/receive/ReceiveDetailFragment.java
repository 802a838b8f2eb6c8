/*
 * Shows the details of one queue ticket, identified by the "receiveId" argument, and lets the user
 * cancel it. onViewCreated reads the id, sets up the title bar and wires the cancel button;
 * onInitData loads the ticket from the server, stores it in the receive field and fills in the
 * views. The cancel handler reads that stored ticket, so clicks only act after the load has
 * succeeded. The ticket's receive state picks the layout: states 1, 2 and 3 show a waiting
 * estimate and the cancel button, and any other state shows processing time and hides the button.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.character.URLEncoderUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class ReceiveDetailFragment extends EasyFragment {
    protected TitleBar mTitleBar;
    /**
     * Comes from the fragment arguments and is sent to both the detail and the cancel requests; it
     * is an empty string if the argument is absent.
     */
    protected String receiveId;
    /**
     * Null until the detail request succeeds; the cancel click handler reads it to decide whether
     * to act.
     */
    protected Receive receive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.receive_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty-string default means a missing argument still reaches the server as a request
        // for an empty id, not as a null.
        receiveId = BundleUtils.getExtra(this.getArguments(), "receiveId", "");

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.receive_detail_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.receive_detail_receive_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check makes clicks that come before the detail has loaded do nothing,
                // and the state check repeats the rule that hides the button for any state other
                // than 1, 2 or 3.
                if (receive != null && (receive.getReceiveState() == 1 || receive.getReceiveState() == 2 || receive.getReceiveState() == 3)) {
                    EasyAlertDialogFragment.newInstance()
                            .center(true).title(cn.drabevex.android.R.string.dialog_notice)
                            .content(R.string.receive_detail_receive_cancel_message)
                            .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                    // The loading dialog is shown only after the user confirms,
                                    // and each outcome of the request below dismisses it again.
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    // The reply is parsed as a list of UserBase, but only its
                                    // message is used, as the toast text.
                                    ReceiveHttpClient.receiveCancel(activity, receiveId).observeToEasyList(UserBase.class).subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                        @Override
                                        public void accept(EasyListEvent<UserBase> userBaseEasyListEvent) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, userBaseEasyListEvent.message);
                                            // Success leaves the screen through the activity's
                                            // back handling, so the ticket is not shown again
                                            // after it is cancelled.
                                            activity.onBackClick();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            // On failure the dialog is closed and the error text
                                            // is shown, but the screen stays open so the user can
                                            // try again.
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, throwable.getMessage());
                                        }
                                    });
                                }
                            }).negativeButton(android.R.string.cancel, null).show(activity);
                }
            }
        });

        setThemeColor(R.id.receive_detail_fragment_layout);
    }

    @Override
    public void onInitData() {
        super.onInitData();

        // The dialog is dismissed in both the success and the error consumer, so it cannot stay on
        // screen after the request ends.
        LoadingDialogFragment.newInstance().show(activity);
        // The third argument is 1 here, while the edit screen passes 0 for the same request.
        ReceiveHttpClient.receiveDetail(activity, receiveId, 1).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectEvent<Receive>>() {
            @Override
            public void accept(EasyObjectEvent<Receive> receiveEasyObjectEvent) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                // Any non-zero code closes the whole activity without a message, unlike a thrown
                // error, which only shows a toast.
                if(receiveEasyObjectEvent.code == 0) {
                    receive = receiveEasyObjectEvent.data;
                    String receiveCode = receive.getReceiveId();
                    String appPackage = activity.getPackageName();
                    // The signed parameter string is built from the ticket's own id and this app's
                    // package name and is appended to a fixed query string to form the QR content.
                    String params = XSignUtils.createXSignParams("receiveId", receiveCode, "", appPackage, "");
                    String qrCodeContent = "https://queue-service.example/queue/receiveCode?appPackage=cn.drabevex.queue&" + params;
                    // The whole QR content is URL-encoded and sent as one query value to the
                    // getQrCode endpoint under the configured server URL, and the image comes back
                    // from that request.
                    ViewFindUtils.setImageUrl(view, R.id.receive_detail_qrcode, activity, EasyPreferences.getServerUrl(activity) + "/api/common/getQrCode?content=" + URLEncoderUtils.encode(qrCodeContent));
                    ViewFindUtils.setText(view, R.id.receive_detail_receive_queuing_number, receive.getQueuingNumber0());
                    ViewFindUtils.setText(view, R.id.receive_detail_receive_queue_name, activity.getString(R.string.receive_detail_receive_queue_name) + " " + receive.getQueueName());
                    ViewFindUtils.setText(view, R.id.receive_detail_receive_store_name, activity.getString(R.string.receive_detail_receive_store_name) + " " + receive.getStoreName());
                    // States 1, 2 and 3 take the else branch with the waiting estimate and a
                    // visible cancel button; every other state shows processing time and hides the
                    // button.
                    if(receive.getReceiveState() != 1 && receive.getReceiveState() != 2 && receive.getReceiveState() != 3) {
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_queuing_phone, activity.getString(R.string.receive_detail_receive_queuing_phone) + " " + receive.getQueuingPhone());
                        // The text is set first with the label even when the phone is empty, so
                        // the visibility call is what keeps a bare label off the screen.
                        ViewFindUtils.setVisible(view, R.id.receive_detail_queuing_phone, !TextUtils.isEmpty(receive.getQueuingPhone()));
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + " " + receive.getQueuingProject());
                        ViewFindUtils.setVisible(view, R.id.receive_detail_queuing_project, !TextUtils.isEmpty(receive.getQueuingProject()));
                        // The line is built as step name, then status in brackets, with "：reason"
                        // added only when a reason exists; for step "Check", status "Done" and no
                        // reason it ends in "Check(Done)".
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_flow_step_current, activity.getString(R.string.call_flow_step_current) + receive.getFlowingStepName() + "(" + receive.getFlowingStatusName() + (TextUtils.isEmpty(receive.getFlowingStatusReason()) ? "" : "：" + receive.getFlowingStatusReason()) + ")");
                        ViewFindUtils.setVisible(view, R.id.receive_detail_flow_step_current, !TextUtils.isEmpty(receive.getFlowingStepName()));
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_receive_state, activity.getString(R.string.receive_detail_receive_state) + " " + receive.getReceiveStateText());
                        ViewFindUtils.setText(view, R.id.receive_detail_receive_receive_time, activity.getString(R.string.receive_detail_receive_time) + " " + receive.getCreateTime());
                        // Both the title and the time come from the ticket itself, joined by a
                        // full-width colon.
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_receive_processing_time, receive.getProcessingTitle() + "：" + receive.getProcessingTime());
                        ViewFindUtils.setText(view, R.id.receive_detail_queue_desc, activity.getString(R.string.receive_detail_receive_queue_desc) + " " + receive.getQueueDesc());
                        ViewFindUtils.setVisible(view, R.id.receive_detail_receive_cancel, false);
                    } else {
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_queuing_phone, activity.getString(R.string.receive_detail_receive_queuing_phone) + " " + receive.getQueuingPhone());
                        ViewFindUtils.setVisible(view, R.id.receive_detail_queuing_phone, !TextUtils.isEmpty(receive.getQueuingPhone()));
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + " " + receive.getQueuingProject());
                        ViewFindUtils.setVisible(view, R.id.receive_detail_queuing_project, !TextUtils.isEmpty(receive.getQueuingProject()));
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_flow_step_current, activity.getString(R.string.call_flow_step_current) + receive.getFlowingStepName() + "(" + receive.getFlowingStatusName() + (TextUtils.isEmpty(receive.getFlowingStatusReason()) ? "" : "：" + receive.getFlowingStatusReason()) + ")");
                        ViewFindUtils.setVisible(view, R.id.receive_detail_flow_step_current, !TextUtils.isEmpty(receive.getFlowingStepName()));
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_receive_state, activity.getString(R.string.receive_detail_receive_state) + " " + receive.getReceiveStateText());
                        ViewFindUtils.setText(view, R.id.receive_detail_receive_receive_time, activity.getString(R.string.receive_detail_receive_time) + " " + receive.getCreateTime());
                        // The template is expected to hold the placeholders {m} and {n}; {person}
                        // is swapped for the queue scene word and the unit string chosen by the
                        // ticket is appended.
                        String matchText = activity.getString(R.string.receive_queuing4)
                                .replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) +
                                activity.getString(receive.getAverageQueueTimeUnitRes());
                        // Each placeholder is found by indexOf on matchText and its three
                        // characters are replaced with a coloured span. For example, {m} at index
                        // 4 covers 4 to 7 and becomes the fixed wait time, and {n} becomes the
                        // count of tickets ahead.
                        ViewFindUtils.setTextFt(view, R.id.receive_detail_receive_processing_time,
                                new Spanny(matchText)
                                        .replace(matchText.indexOf("{m}"), matchText.indexOf("{m}") + 3, new Spanny("" + receive.getBeforeWaitTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                                        .replace(matchText.indexOf("{n}"), matchText.indexOf("{n}") + 3, new Spanny("" + receive.getBeforeQty(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                        );
                        ViewFindUtils.setText(view, R.id.receive_detail_queue_desc, activity.getString(R.string.receive_detail_receive_queue_desc) + " " + receive.getQueueDesc());
                        // The button is shown only in this branch, which matches the state check
                        // in the cancel click handler.
                        ViewFindUtils.setVisible(view, R.id.receive_detail_receive_cancel, true);
                    }
                } else {
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A thrown error only shows its message and leaves the screen open with empty
                // fields, and receive stays null, so the cancel button does nothing.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }
}
