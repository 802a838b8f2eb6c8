/*
 * Provides the shared staff actions of a queue calling screen: taking a number for a customer,
 * switching a queue or its working state on and off, calling a queue with spoken audio, moving a
 * queued receive to another rank, and notifying a queued customer. Nearly every action follows one
 * pattern: an optional confirmation or choice dialog, a loading dialog, a request through EasyHttp
 * or a client helper, then a toast and often a call to onRefresh so a subclass can reload.
 * onViewCreated wires the bottom bar buttons to these methods using the queue and queueId fields,
 * which this class reads but never assigns. The three queuing fields carry customer input between
 * the two passes of queueReceive.
 */
package cn.drabevex.queue.ui.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.call.CallHistoryActivity;
import cn.drabevex.queue.ui.call.CallHttpClient;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueUpdateActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveEditActivity;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.TTSUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for the calling screens. It implements the pull-to-refresh callback with an empty
 * onRefresh, and many request handlers below end by calling onRefresh, so any reload after an
 * action only happens in a subclass that overrides it.
 */
public class CallBaseFragment extends VideoPlayBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Protected view references filled in onViewCreated; apart from the title bar this class does
     * not touch them again, so subclasses reach them through these fields.
     */
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;

    /**
     * The queue the bottom bar acts on, with its id. Neither is assigned in this class, so both
     * stay null until a subclass sets them; while queue is null, the receive, switch, history and
     * more buttons all do nothing.
     */
    protected Queue queue;
    protected String queueId;

    /**
     * Customer details captured by the receive dialog and sent by the second pass of queueReceive.
     * They start empty. They keep their values when the force-receive prompt is shown, so a retry
     * resends them, and they are cleared after any other response or a request error.
     */
    protected String queuingNickName = "";
    protected String queuingPhone = "";
    protected String queuingProject = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.call_mixed_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        //底部操作栏事件处理
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e("");
            }
        });
        // Receive from the bottom bar uses receiveType 2 and noLineCut 0. The button itself is
        // passed so queueReceive can tag it and click it again after the input dialog.
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_receive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queueReceive(queue, (TextView) ViewFindUtils.findView(view, cn.drabevex.queue.R.id.call_bottom_receive), 2, 0);
            }
        });
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_next1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Switching works on the queue field; queueSwitch itself returns when it is null.
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_switch, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queueSwitch(queue);
            }
        });
        // History opens only for a store employee and only once queue is loaded. The extra carries
        // the queueId field, not queue.getQueueId(), so it relies on queueId matching queue.
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StoreUtils.isStoreEmployee(activity) || queue == null) {
                    return;
                }
                activity.startActivity(new Intent(activity, CallHistoryActivity.class).putExtra("queueId", queueId));
            }
        });
        // The more menu is built from the current queue, so its last item reflects that queue's
        // state at the moment of the click.
        ViewFindUtils.setOnClickListener(view, cn.drabevex.queue.R.id.call_bottom_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomMoreDialog(queue);
            }
        });

        //重新连接已保存的小票打印机
        final String address = BluetoothPrinterUtils.getPrinterAddress(activity, "ticket");
        // The printer address is stored under the "ticket" key; an empty or missing address skips
        // the reconnect entirely.
        if (!TextUtils.isEmpty(address)) {
            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // The connect callback dismisses any loading dialog and, only on success, writes the
            // address back under the same key. A failed connect leaves the stored address as it
            // was, so the next view creation tries again.
            BluetoothPrinterUtils.connectPrinterDevice(activity, device, "ticket", new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isConnected) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    if (isConnected) {
                        BluetoothPrinterUtils.setPrinterAddress(activity, "ticket", device.getAddress());
                    }
                }
            });
        }
    }

    /**
     * Has no body here; calling it on this class changes nothing unless a subclass overrides it.
     */
    public void updateQueue(Queue queue) {

    }

    /**
     * Takes a number in queue for a customer in two passes. If the queue wants a nickname, phone
     * or project and the view's tag is not "1", the first pass opens ReceiveDialogFragment. Its OK
     * stores the input, sets the tag to "1" and clicks receiveTextView again; for the bottom
     * receive button, that listener re-enters this method. The second pass resets the tag to "0",
     * validates the stored input and posts the request. noLineCut is passed straight to the
     * server; the force-receive retry sends 1.
     */
    public void queueReceive(Queue queue, final TextView receiveTextView, final int receiveType, final int noLineCut) {
        // A null queue does nothing, and a queue whose state is anything other than 1 only shows a
        // notice dialog, before any input is asked for.
        if (queue == null) {
            return;
        } else if (queue.getQueueState() != 1) {
            EasyAlertDialogFragment.newInstance().center(true)
                    .title(R.string.dialog_notice).message(cn.drabevex.queue.R.string.queue_state_off_tips)
                    .positiveButton(R.string.dialog_know, null).show(activity);
            return;
        } else if (receiveTextView.getTag(cn.drabevex.queue.R.string.app_name) != null && TextUtils.equals(receiveTextView.getTag(cn.drabevex.queue.R.string.app_name).toString(), "1") || (!TextUtils.equals(queue.getUseNickName(), "1") && !TextUtils.equals(queue.getUsePhone(), "1") && TextUtils.isEmpty(queue.getQueueProject()))) {
            // Reset first, so the next click after a failed check or a finished request starts
            // again from the dialog.
            receiveTextView.setTag(cn.drabevex.queue.R.string.app_name, "0");
            // Checks run in order, and the first failure shows a toast and returns with the tag
            // already reset, so the user goes back through the dialog with the earlier input
            // prefilled. The nickname message replaces its {nickname} placeholder with the scene
            // label StoreUtils returns.
            if (TextUtils.equals(queue.getUseNickName(), "1") && TextUtils.isEmpty(queuingNickName)) {
                ToastUtils.show(activity, activity.getString(cn.drabevex.queue.R.string.call_no_nick_name).replace("{nickname}", StoreUtils.getQueueSceneString(getContext(), "queue_scene_nickname")));
                return;
            } else if (TextUtils.equals(queue.getUsePhone(), "1") && TextUtils.isEmpty(queuingPhone)) {
                ToastUtils.show(activity, R.string.address_edit_tips_input_phone);
                return;
            } else if (TextUtils.equals(queue.getUsePhone(), "1") && !TextUtils.isEmpty(queuingPhone) && queuingPhone.length() != 11) {
                ToastUtils.show(activity, R.string.user_pin_get_phone_hint);
                return;
            } else if (!TextUtils.isEmpty(queue.getQueueProject()) && TextUtils.isEmpty(queuingProject)) {
                ToastUtils.show(activity, cn.drabevex.queue.R.string.call_no_project);
                return;
            }
            // The loading dialog stays up until one of the two subscriber callbacks dismisses it.
            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
            // Sends the stored fields with receiveType and noLineCut; on success event.data holds
            // the new Receive, which the ticket print uses.
            ReceiveHttpClient.receive(activity, queue.getQueueId(), queuingNickName, queuingPhone, queuingProject, receiveType, noLineCut).observeToEasyObject(Receive.class)
                    .subscribe(new Consumer<EasyObjectEvent<Receive>>() {
                        @Override
                        public void accept(EasyObjectEvent<Receive> event) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            // Code 13002 gets special handling only for receiveType 2 and a store
                            // employee. A confirm dialog offers a forced retry that sets the tag
                            // to "1" and calls this method again with noLineCut 1, skipping the
                            // input dialog. Returning here keeps the queuing fields, so the retry
                            // sends the same details. Any other caller type falls through to the
                            // toast below.
                            if (event.code == 13002 && receiveType == 2 && StoreUtils.isStoreEmployee(activity)) {
                                EasyAlertDialogFragment.newInstance().center(true)
                                        .title(R.string.dialog_notice).message(cn.drabevex.queue.R.string.receive_dialog_force_tips)
                                        .positiveButton(cn.drabevex.queue.R.string.receive_dialog_force_receive, new EasyAlertDialogFragment.OnClickListener() {
                                            @Override
                                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                                receiveTextView.setTag(cn.drabevex.queue.R.string.app_name, "1");
                                                queueReceive(queue, receiveTextView, receiveType, 1);
                                            }
                                        })
                                        .negativeButton(R.string.dialog_cancel, null).show(activity);
                                return;
                            }
                            ToastUtils.show(activity, event.message);
                            // Cleared for every other code, success or not, so the next receive
                            // opens an empty dialog.
                            queuingNickName = "";
                            queuingPhone = "";
                            queuingProject = "";
                            if (event.code == 0) {
                                onRefresh();

                                // After a successful receive, a ticket is printed only if the
                                // "ticket" printer is connected and its device can be found. The
                                // queue and the Receive from event.data go to
                                // CallUtils.printTicket, whose callback only dismisses the loading
                                // dialog and logs the result.
                                if (BluetoothPrinterUtils.isPrinterDeviceConnected("ticket")) {
                                    BluetoothDevice printerDevice = BluetoothPrinterUtils.getPrinterDevice(activity, "ticket");
                                    if (printerDevice != null) {
                                        CallUtils.printTicket(activity, printerDevice, queue, event.data, new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) throws Exception {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                LogUtils.e("" + aBoolean);
                                            }
                                        });
                                    }
                                }
                            } else {
                                ToastUtils.show(activity, event.message);
                                LogUtils.e(event.message);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            // A request error also clears the input, unlike the force prompt path.
                            ToastUtils.show(activity, throwable.getMessage());
                            queuingNickName = "";
                            queuingPhone = "";
                            queuingProject = "";
                        }
                    });
        } else {
            // First pass: the dialog gets the queue's nickname and phone flags and its project,
            // prefilled with any earlier input. Cancel leaves both the fields and the tag
            // untouched.
            ReceiveDialogFragment.newInstance().title(cn.drabevex.queue.R.string.receive_title)
                    .useNickName(queue.getUseNickName()).nickName(queuingNickName)
                    .usePhone(queue.getUsePhone()).phone(queuingPhone)
                    .queueProject(queue.getQueueProject())
                    .positiveButton(R.string.dialog_ok, new ReceiveDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(ReceiveDialogFragment dialog, String nickname, String phoneNumber, String project) {
                            queuingNickName = nickname;
                            queuingPhone = phoneNumber;
                            queuingProject = project;
                            // Setting the tag before performClick is what makes the re-entered
                            // call skip this dialog and go on to validation and the request.
                            receiveTextView.setTag(cn.drabevex.queue.R.string.app_name, "1");
                            receiveTextView.performClick();
                        }
                    }).negativeButton(R.string.dialog_cancel, null).show(activity);
        }
    }

    /**
     * Confirms, then posts the queue id to /api/queueCommon/queuePause. The same endpoint is used
     * in both directions; only the dialog text depends on state, with state 1 showing the turn-off
     * text and any other state the turn-on text.
     */
    public void queueSwitch(final Queue item) {
        // The check is on the item argument, which the dialog and the request use (the mixed
        // board's rows pass their own queue and load none into the field).
        if (item == null) {
            return;
        }
        EasyAlertDialogFragment.newInstance().center(true)
                .title(R.string.dialog_notice).content(item.getQueueState() == 1 ? cn.drabevex.queue.R.string.queue_switch_off_tips : cn.drabevex.queue.R.string.queue_switch_on_tips)
                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        // The loading dialog is shown only after the user confirms; cancel sends
                        // nothing.
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        EasyHttp.post(activity).url("/api/queueCommon/queuePause").param("queueId", item.getQueueId())
                                .observeToEasyList(UserBase.class).subscribe(new Consumer<EasyListEvent<UserBase>>() {
                            @Override
                            public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, event.message);
                                // Only code 0 triggers onRefresh; any other code is logged after
                                // the toast has already shown the server message.
                                if (event.code == 0) {
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                            }
                        });
                    }
                }).negativeButton(android.R.string.cancel, null).show(activity);
    }

    /**
     * Mirrors queueSwitch for the queue's working state, posting to /api/queueCommon/queueWorking,
     * where working state 1 picks the turn-off text. Callers must pass a non-null item, since
     * getWorkingState is read before any dialog is built.
     */
    public void workingSwitch(final Queue item) {
        EasyAlertDialogFragment.newInstance().center(true)
                .title(R.string.dialog_notice).content(item.getWorkingState() == 1 ? cn.drabevex.queue.R.string.call_working_off_tips : cn.drabevex.queue.R.string.call_working_on_tips)
                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        EasyHttp.post(activity).url("/api/queueCommon/queueWorking").param("queueId", item.getQueueId())
                                .observeToEasyList(UserBase.class).subscribe(new Consumer<EasyListEvent<UserBase>>() {
                            @Override
                            public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, event.message);
                                if (event.code == 0) {
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                            }
                        });
                    }
                }).negativeButton(android.R.string.cancel, null).show(activity);
    }

    /**
     * Calls the given queue and announces it. On code 0, the response's extra JSON supplies a
     * "voiceString". CallUtils.getReceiveVoiceList expands it using the stored dingdong and rpt
     * settings, and TTSUtils turns the list into audio files using the stored speaker, spd, pit
     * and vol, which are then played through prepareAndPlayVoices.
     */
    public void queueCall(String queueId, final Consumer<EasyObjectEvent<Receive>> consumer) {
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
        CallHttpClient.queueCall(activity, queueId).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectEvent<Receive>>() {
            @Override
            public void accept(EasyObjectEvent<Receive> event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (event.code == 0) {
                    // The cast fails unless extra is a JsonObject or null; a missing voiceString
                    // falls back to an empty string before the voice list is built.
                    JsonObject queueObject = (JsonObject) event.extra;

                    String speaker = StoreUtils.getSpeaker(activity);
                    int spd = StoreUtils.getSpd(activity);
                    int pit = StoreUtils.getPit(activity);
                    int vol = StoreUtils.getVol(activity);
                    int dingdong = StoreUtils.getDingdong(activity);
                    int rpt = StoreUtils.getRpt(activity);

                    final List<String> voiceStrings = CallUtils.getReceiveVoiceList(GsonUtils.get(queueObject, "voiceString", ""), dingdong, rpt);
                    // The success toast is shown only inside the voice callback, and playback
                    // starts only when at least one path comes back.
                    TTSUtils.requestVoices(activity, voiceStrings, speaker, spd, pit, vol, new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> voicePaths) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, event.message);

                            if (voicePaths != null && voicePaths.size() > 0) {
                                prepareAndPlayVoices(voicePaths);
                            }
                        }
                    });

                    // The caller's consumer runs as soon as requestVoices returns, not from its
                    // callback, so it cannot assume the audio is ready. It only ever sees code 0
                    // events, because other codes stop at the toast in the else branch.
                    if (consumer != null) {
                        consumer.accept(event);
                    }
                } else {
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Posts a state change for one receive. Unlike the other requests, it neither checks the code
     * nor toasts the message: every response goes to the consumer, so the caller must report
     * failures, and a null consumer drops the response. Only request errors are toasted here.
     */
    public void queueReceiveUpdate(String receiveId, String state, final Consumer<EasyBaseEvent> consumer) {
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
        ReceiveHttpClient.receiveUpdate(activity, receiveId, state)
                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        if (consumer != null) {
                            consumer.accept(event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }

    /**
     * Same flow as queueCall, but through CallHttpClient.queueCallingUpdate with a plain
     * EasyBaseEvent. Voices come from the extra's voiceString, and the consumer again runs only on
     * code 0, right after the voice request is issued.
     */
    public void queueCallingUpdate(String queueId, final Consumer<EasyBaseEvent> consumer) {
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
        CallHttpClient.queueCallingUpdate(activity, queueId).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (event.code == 0) {
                    JsonObject queueObject = (JsonObject) event.extra;

                    String speaker = StoreUtils.getSpeaker(activity) + "";
                    int spd = StoreUtils.getSpd(activity);
                    int pit = StoreUtils.getPit(activity);
                    int vol = StoreUtils.getVol(activity);
                    int dingdong = StoreUtils.getDingdong(activity);
                    int rpt = StoreUtils.getRpt(activity);

                    final List<String> voiceStrings = CallUtils.getReceiveVoiceList(GsonUtils.get(queueObject, "voiceString", ""), dingdong, rpt);
                    TTSUtils.requestVoices(activity, voiceStrings, speaker, spd, pit, vol, new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> voicePaths) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, event.message);

                            if (voicePaths != null && voicePaths.size() > 0) {
                                prepareAndPlayVoices(voicePaths);
                            }
                        }
                    });

                    if (consumer != null) {
                        consumer.accept(event);
                    }
                } else {
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Empty here. queueReceive, queueSwitch, workingSwitch, the pass and reset actions and
     * receiveRankInsert call it after a response, so a subclass overrides it to reload its data.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Item indexes are fixed by insertion order: 0 history, 1 pass, 2 reset, 3 edit queue, 4
     * switch. Reordering the adds means updating the index checks below. The last label follows
     * the queue state, so it matches the text queueSwitch then shows.
     */
    public void showBottomMoreDialog(final Queue queue) {
        if (queue == null) {
            return;
        }
        List<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(cn.drabevex.queue.R.string.call_history));
        items.add(activity.getString(cn.drabevex.queue.R.string.queue_pass));
        items.add(activity.getString(cn.drabevex.queue.R.string.queue_reset));
        items.add(activity.getString(cn.drabevex.queue.R.string.queue_update_title));
        items.add(queue.getQueueState() == 1 ? activity.getString(cn.drabevex.queue.R.string.queue_switch_off) : activity.getString(cn.drabevex.queue.R.string.queue_switch_on));
        EasyAlertDialogFragment.newInstance().center(true)
                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        // History needs a store employee, as on the bottom bar button, but here
                        // the id comes from this queue rather than the queueId field.
                        if (i == 0) {
                            if (!StoreUtils.isStoreEmployee(activity)) {
                                return;
                            }
                            activity.startActivity(new Intent(activity, CallHistoryActivity.class).putExtra("queueId", queue.getQueueId()));
                        }

                        // Pass and reset post to the same queueReset endpoint and differ only in
                        // resetType. Both refresh after any response, whatever its code.
                        if (i == 1) {
                            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(cn.drabevex.queue.R.string.queue_pass_tips).center(true)
                                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                                            EasyHttp.post(activity).url("/api/queueCommon/queueReset")
                                                    .param("resetType", "pass")
                                                    .param("queueId", queue.getQueueId())
                                                    .observeToEasyList(UserBase.class)
                                                    .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                        @Override
                                                        public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, event.message);
                                                            onRefresh();
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, throwable.getMessage());
                                                        }
                                                    });
                                        }
                                    }).negativeButton(android.R.string.cancel, null)
                                    .show(activity);
                        }

                        if (i == 2) {
                            EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(cn.drabevex.queue.R.string.queue_reset_tips).center(true)
                                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                                            EasyHttp.post(activity).url("/api/queueCommon/queueReset")
                                                    .param("resetType", "reset")
                                                    .param("queueId", queue.getQueueId())
                                                    .observeToEasyList(UserBase.class)
                                                    .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                                        @Override
                                                        public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, event.message);
                                                            onRefresh();
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, throwable.getMessage());
                                                        }
                                                    });
                                        }
                                    }).negativeButton(android.R.string.cancel, null)
                                    .show(activity);
                        }

                        // Editing opens QueueUpdateActivity with just the queue id; nothing is
                        // refreshed here when it returns.
                        if (i == 3) {
                            activity.startActivity(new Intent(activity, QueueUpdateActivity.class).putExtra("queueId", queue.getQueueId()));
                        }

                        // The switch reuses queueSwitch, so it shows a second confirmation before
                        // posting.
                        if (i == 4) {
                            queueSwitch(queue);
                        }
                    }
                }).show(activity);
    }

    /**
     * Offers five target ranks for a receive. State "1" switches the labels to the receive_restore
     * strings, and any other state uses the call_insert strings, resolved by name through
     * ResourceUtils; for example, state "1" makes the first item receive_restore_to_1st. The first
     * four items send ranks "1", "2", "3" and "99999", and the fifth asks for a number. The chosen
     * rank and the state go on to showReceiveRankTagDialog.
     */
    public void showReceiveRankInsertDialog(final Receive receive, final String state) {
        String item_prefix = TextUtils.equals(state, "1") ? "receive_restore" : "call_insert";
        List<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(ResourceUtils.getStringId(activity, item_prefix + "_to_1st")));
        items.add(activity.getString(ResourceUtils.getStringId(activity, item_prefix + "_to_2nd")));
        items.add(activity.getString(ResourceUtils.getStringId(activity, item_prefix + "_to_3rd")));
        items.add(activity.getString(ResourceUtils.getStringId(activity, item_prefix + "_to_end")));
        items.add(activity.getString(ResourceUtils.getStringId(activity, item_prefix + "_to_other")));
        final String type = item_prefix;
        EasyAlertDialogFragment.newInstance().center(true)
                .title(cn.drabevex.queue.R.string.call_insert_title)
                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        if (i == 0) {
                            showReceiveRankTagDialog(receive, "1", state);
                        }
                        if (i == 1) {
                            showReceiveRankTagDialog(receive, "2", state);
                        }
                        if (i == 2) {
                            showReceiveRankTagDialog(receive, "3", state);
                        }
                        if (i == 3) {
                            showReceiveRankTagDialog(receive, "99999", state);
                        }
                        if (i == 4) {
                            // The input dialog's title reuses the same prefix, so it matches the
                            // fifth list label.
                            EasyInputDialogFragment.newInstance().center(true)
                                    .title(ResourceUtils.getStringId(activity, type + "_to_other"))
                                    .hint(cn.drabevex.queue.R.string.call_insert_to_other_hint)
                                    .positiveButton(R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyInputDialogFragment easyInputDialogFragment, EditText editText) {
                                            String insertRank = editText.getText().toString();
                                            // Only ASCII digits are accepted, with no range check:
                                            // "12" and "007" pass, while "1a", "-3" and empty
                                            // input stop with the hint toast.
                                            if (TextUtils.isEmpty(insertRank)) {
                                                ToastUtils.show(activity, cn.drabevex.queue.R.string.call_insert_to_other_hint);
                                                return;
                                            } else if (!insertRank.matches("[0-9]+")) {
                                                ToastUtils.show(activity, cn.drabevex.queue.R.string.call_insert_to_other_hint);
                                                return;
                                            }
                                            showReceiveRankTagDialog(receive, insertRank, state);
                                        }
                                    }).negativeButton(R.string.dialog_cancel, null).show(activity);
                        }
                    }
                }).show(activity);
    }

    /**
     * With state "1", no reason is asked for: the fixed reason_5 text is sent at once. Otherwise
     * the user picks one of four preset reasons, whose display text is sent as the reason, or
     * types a custom one.
     */
    public void showReceiveRankTagDialog(final Receive receive, final String newRank, final String state) {
        if (TextUtils.equals(state, "1")) {
            receiveRankInsert(receive.getReceiveId(), newRank, activity.getString(cn.drabevex.queue.R.string.call_insert_reason_5), state);
            return;
        }
        List<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_reason_1));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_reason_2));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_reason_3));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_reason_4));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_reason_other));
        EasyAlertDialogFragment.newInstance().center(true)
                .title(cn.drabevex.queue.R.string.call_insert_reason)
                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        // The reason sent is the localized string itself, so the server receives
                        // whatever text the current locale shows.
                        if (i == 0) {
                            receiveRankInsert(receive.getReceiveId(), newRank, activity.getString(cn.drabevex.queue.R.string.call_insert_reason_1), state);
                        }
                        if (i == 1) {
                            receiveRankInsert(receive.getReceiveId(), newRank, activity.getString(cn.drabevex.queue.R.string.call_insert_reason_2), state);
                        }
                        if (i == 2) {
                            receiveRankInsert(receive.getReceiveId(), newRank, activity.getString(cn.drabevex.queue.R.string.call_insert_reason_3), state);
                        }
                        if (i == 3) {
                            receiveRankInsert(receive.getReceiveId(), newRank, activity.getString(cn.drabevex.queue.R.string.call_insert_reason_4), state);
                        }
                        if (i == 4) {
                            EasyInputDialogFragment.newInstance().center(true)
                                    .title(cn.drabevex.queue.R.string.call_insert_reason_other)
                                    .hint(cn.drabevex.queue.R.string.call_insert_reason_other_hint)
                                    .positiveButton(R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyInputDialogFragment easyInputDialogFragment, EditText editText) {
                                            String tagText = editText.getText().toString();
                                            // A custom reason must be one or two characters; for
                                            // example, a three-character entry is rejected with
                                            // the hint. length() counts UTF-16 units, so one
                                            // character outside the basic plane already counts as
                                            // two.
                                            if (TextUtils.isEmpty(tagText)) {
                                                ToastUtils.show(activity, cn.drabevex.queue.R.string.call_insert_reason_other_hint);
                                                return;
                                            } else if (tagText.length() > 2) {
                                                ToastUtils.show(activity, cn.drabevex.queue.R.string.call_insert_reason_other_hint);
                                                return;
                                            }
                                            receiveRankInsert(receive.getReceiveId(), newRank, tagText, state);
                                        }
                                    }).negativeButton(R.string.dialog_cancel, null).show(activity);
                        }
                    }
                }).show(activity);
    }

    /**
     * Shown only when StoreUtils returns a store owner. Edit opens ReceiveEditActivity with the
     * receive's queue and receive ids. Insert passes state "", which picks the call_insert labels
     * and leads to the reason dialog.
     */
    public void showItemMoreDialog(final Receive receive) {
        if (StoreUtils.getStoreOwner(activity) == null) {
            return;
        }
        List<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(cn.drabevex.queue.R.string.receive_edit_title));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_insert_title));
        EasyAlertDialogFragment.newInstance().center(true)
                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        if (i == 0) {
                            activity.startActivity(new Intent(activity, ReceiveEditActivity.class)
                                    .putExtra("queueId", receive.getQueueId())
                                    .putExtra("receiveId", receive.getReceiveId()));
                        }
                        if (i == 1) {
                            showReceiveRankInsertDialog(receive, "");
                        }
                    }
                }).show(activity);
    }

    /**
     * Posts the move. The message is toasted and onRefresh runs for any response code, so a
     * rejected move still triggers a refresh.
     */
    public void receiveRankInsert(String receiveId, String newRank, String reason, String state) {
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
        ReceiveHttpClient.receiveRankInsert(activity, receiveId, newRank, reason, state).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, event.message);
                onRefresh();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Needs a store owner, whose user id the SMS option also sends as comboOwnerId. Option 0 posts
     * sendSubscribeReceiveState, option 1 posts sendSMSReceiveState with payGoodsType
     * "queue_combo", and option 2 starts a tel: action for the queued phone. Both posts only toast
     * the server message; neither refreshes.
     */
    public void showNotifyDialog(final Receive receive) {
        if (StoreUtils.getStoreOwner(activity) == null) {
            return;
        }
        List<CharSequence> items = new ArrayList<>();
        items.add(activity.getString(cn.drabevex.queue.R.string.call_notify_send_subscribe));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_notify_send_sms));
        items.add(activity.getString(cn.drabevex.queue.R.string.call_notify_call_phone));
        EasyAlertDialogFragment.newInstance().center(true)
                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment easyAlertDialogFragment, int i) {
                        if (i == 0) {
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            EasyHttp.post(activity).url("/api/queueCommon/sendSubscribeReceiveState")
                                    .param("receiveId", receive.getReceiveId())
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                        @Override
                                        public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, event.message);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, throwable.getMessage());
                                        }
                                    });
                        }
                        if (i == 1) {
                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                            EasyHttp.post(activity).url("/api/queueCommon/sendSMSReceiveState")
                                    .param("receiveId", receive.getReceiveId())
                                    .param("payGoodsType", "queue_combo")
                                    .param("comboOwnerId", StoreUtils.getStoreOwner(activity).getUserId())
                                    .observeToEasyList(UserBase.class)
                                    .subscribe(new Consumer<EasyListEvent<UserBase>>() {
                                        @Override
                                        public void accept(EasyListEvent<UserBase> event) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, event.message);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, throwable.getMessage());
                                        }
                                    });
                        }
                        if (i == 2) {
                            // Dialing is skipped silently when the receive has no phone; no toast
                            // is shown.
                            if (!TextUtils.isEmpty(receive.getQueuingPhone())) {
                                EasyTypeAction.startAction(activity, "", "action", "tel:" + receive.getQueuingPhone());
                            }
                        }
                    }
                }).show(activity);
    }

}
