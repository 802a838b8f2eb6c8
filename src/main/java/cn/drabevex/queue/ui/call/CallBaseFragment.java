/*
 * Base fragment for the call screens. It sends the queue requests (load a receive record, take a
 * number, confirm a receive, pause a queue), and each one shows a loading dialog, later dismisses
 * it and toasts the server message or the error text. The two load paths turn the response's
 * voiceString into voice files, download them and hand them to playVoiceList. Taking a number may
 * refresh the screen and print a ticket on a connected Bluetooth printer. The nickName, phone and
 * personMultiple fields carry dialog input from one pass of receiveQueue to the next, with a view
 * tag marking which pass is running.
 */
package cn.drabevex.queue.ui.call;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.bind.BindUtils;
import cn.drabevex.easyandroid.data.event.EasyBaseEvent;
import cn.drabevex.easyandroid.data.event.EasyListEvent;
import cn.drabevex.easyandroid.data.event.EasyObjectEvent;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.easypermission.EasyPermission;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.tools.LogUtils;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.easyandroid.tools.json.JsonUtils;
import cn.drabevex.easyandroid.util.umeng.UmengUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.dialog.ReceiveDialogFragment;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveApi;
import cn.drabevex.queue.ui.store.StoreCache;
import cn.drabevex.queue.ui.video.VideoPlayBaseFragment;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Subclasses get onRefresh as the hook that reloads their data after a successful take-a-number or
 * pause, and they get the Bluetooth-disconnect banner wiring through onResume and onViewCreated.
 */
public class CallBaseFragment extends VideoPlayBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds input from ReceiveDialogFragment until the next receiveQueue pass sends it. Both
     * callbacks of that request reset it to empty, so a value never leaks into a later request.
     */
    protected String nickName = "";
    protected String phone = "";
    protected String personMultiple = "";

    /**
     * On code 0 the loading dialog stays up until the voice download finishes, because only the
     * download callback dismisses it. A non-zero code or a request error dismisses the dialog and
     * shows a toast, and in those cases callback is never called.
     */
    @SuppressLint("CheckResult")
    public void loadReceive(String queueId, Consumer<EasyObjectEvent<Receive>> callback) {
        LoadingDialogFragment.newInstance().setText(R.string.tips_waiting).show(activity);
        CallApi.loadReceive(activity, queueId).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectEvent<Receive>>() {
            @Override
            public void accept(EasyObjectEvent<Receive> response) throws Throwable {
                if (response.code == 0) {
                    // The success response carries the voice text in extra, not in data. A missing
                    // voiceString key reads as an empty string and is passed on to
                    // CallUtils.getReceiveVoiceList.
                    JsonObject json = (JsonObject) response.extra;
                    StoreCache.downloadVoiceList(activity, CallUtils.getReceiveVoiceList(JsonUtils.getString(json, "voiceString", ""),
                            StoreCache.getVoiceConfig(activity)), new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> list) throws Throwable {
                            AppCompatBaseDialogFragment.dismissDialog(activity);
                            ToastUtils.showText(activity, response.message);
                            // A null or empty download result skips playback, but the dialog is
                            // still dismissed and the message still shown.
                            if (list != null && list.size() > 0) {
                                playVoiceList(list);
                            }
                        }
                    });
                    // The caller is notified as soon as the download has been started, so its code
                    // runs before the voices are ready or playing.
                    if (callback != null) {
                        callback.accept(response);
                    }
                }else {
                    AppCompatBaseDialogFragment.dismissDialog(activity);
                    ToastUtils.showText(activity, response.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Follows the same steps as loadReceive. The only difference is that the response is parsed as
     * a base event with no typed data, so the callback gets only the code, message and extra.
     */
    @SuppressLint("CheckResult")
    public void loadReceiveBase(String queueId, Consumer<EasyBaseEvent> callback) {
        LoadingDialogFragment.newInstance().setText(R.string.tips_waiting).show(activity);
        CallApi.loadReceiveBase(activity, queueId).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void accept(EasyBaseEvent response) throws Throwable {
                if (response.code == 0) {
                    JsonObject json = (JsonObject) response.extra;
                    StoreCache.downloadVoiceList(activity, CallUtils.getReceiveVoiceList(JsonUtils.getString(json, "voiceString", ""),
                            StoreCache.getVoiceConfig(activity)), new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> list) throws Throwable {
                            AppCompatBaseDialogFragment.dismissDialog(activity);
                            ToastUtils.showText(activity, response.message);
                            if (list != null && list.size() > 0) {
                                playVoiceList(list);
                            }
                        }
                    });
                    if (callback != null) {
                        callback.accept(response);
                    }
                }else {
                    AppCompatBaseDialogFragment.dismissDialog(activity);
                    ToastUtils.showText(activity, response.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Runs in two passes. If the queue asks for any of nickname, phone or person count and the
     * view's tag is not "1", the first pass opens the input dialog. Confirming that dialog stores
     * the input, sets the tag and calls performClick, and a click handler that routes here then
     * runs the second pass, which validates the input and sends the request.
     */
    @SuppressLint("CheckResult")
    public void receiveQueue(final Queue queue, final TextView view) {
        if(queue==null){
            return;
        }
        // Any queue state other than 1 shows a notice dialog and returns. No request is sent and
        // no dialog opens.
        if(queue.getQueueState()!=1){
            EasyAlertDialogFragment.newInstance().setTitle(R.string.dialog_notice).setContent(R.string.queue_state_off_tips).setPositiveButton(R.string.dialog_know,null).show(activity);
            return;
        }
        // Tag "1" means the receive dialog has already collected the input
        if((view.getTag(R.string.app_name)!=null&&TextUtils.equals(view.getTag(R.string.app_name).toString(),"1"))||
                (!TextUtils.equals(queue.getUseNickName(),"1")&&!TextUtils.equals(queue.getUsePhone(),"1")&&!TextUtils.equals(queue.getPersonMultiple(),"1"))){
            // The tag is reset before validation, so a failed check or a later tap starts again at
            // the dialog. When none of the three flags is "1", this branch runs on the first tap
            // and sends empty fields.
            view.setTag(R.string.app_name,"0");
            if(TextUtils.equals(queue.getUsePhone(),"1")&&TextUtils.isEmpty(phone)){
                ToastUtils.showResource(activity, R.string.address_edit_tips_input_phone);
                return;
            }else if(TextUtils.equals(queue.getUsePhone(),"1")&&!TextUtils.isEmpty(phone)&&phone.length()!=11){
                ToastUtils.showResource(activity, R.string.user_pin_get_phone_hint);
                return;
            }
            LoadingDialogFragment.newInstance().setText(R.string.tips_waiting).show(activity);
            ReceiveApi.receiveQueue(activity,queue.getQueueId(), 2,nickName,phone,personMultiple).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectEvent<Receive>>() {
                @Override
                public void accept(EasyObjectEvent<Receive> response) throws Throwable {
                    // The dialog is dismissed, the toast shown and the fields cleared before the
                    // code is checked, so a rejected request also starts the next attempt with
                    // empty input.
                    AppCompatBaseDialogFragment.dismissDialog(activity);
                    ToastUtils.showText(activity, response.message);
                    nickName = "";
                    phone = "";
                    personMultiple = "";
                    if(response.code == 0) {
                        // The refresh runs before printing, so the list updates even when no
                        // printer is attached or the device lookup returns null.
                        onRefresh();
                        if (BluetoothPrinterUtils.isConnected(1)){
                            BluetoothDevice mBluetoothDevice = BluetoothPrinterUtils.getDevice(activity,1);
                            // If the printer reports connected but no device object is found, the
                            // method returns without printing or telling the user.
                            if (mBluetoothDevice==null){
                                return;
                            }
                            CallUtils.printTicket(activity,mBluetoothDevice,queue,response.data, new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    // The print result is only logged, and the user sees nothing
                                    // either way.
                                    AppCompatBaseDialogFragment.dismissDialog(activity);
                                    LogUtils.debug(aBoolean+"");
                                }
                            });
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    AppCompatBaseDialogFragment.dismissDialog(activity);
                    ToastUtils.showText(activity, throwable.getMessage());
                    nickName = "";
                    phone = "";
                    personMultiple = "";
                }
            });
        }else {
            // The cancel listener is empty, so cancelling leaves the tag and the stored fields as
            // they were and sends nothing.
            ReceiveDialogFragment.newInstance().setTitleId(R.string.receive_title)
                    .setUseNickName(queue.getUseNickName()).setUsePhone(queue.getUsePhone())
                    .setPersonMultiple(queue.getPersonMultiple())
                    .setPositiveButton(R.string.dialog_ok, new ReceiveDialogFragment.ResultListener() {
                        @Override
                        public void onResult(ReceiveDialogFragment dialog, String inputNickName, String inputPhone,String inputPersonMultiple) {
                            nickName = inputNickName;
                            phone = inputPhone;
                            personMultiple = inputPersonMultiple;
                            // Setting the tag to "1" lets the re-triggered click skip the dialog
                            // and go straight to validation and sending.
                            view.setTag(R.string.app_name,"1");
                            view.performClick();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new ReceiveDialogFragment.ResultListener() {
                @Override
                public void onResult(ReceiveDialogFragment dialog, String inputNickName, String inputPhone,String inputPersonMultiple) {
                }
            }).show(activity);
        }

    }

    /**
     * Unlike the load methods, callback here runs for every server response whatever its code, so
     * the caller must check response.code itself. A network error only shows a toast and does not
     * call it.
     */
    @SuppressLint("CheckResult")
    public void confirmReceive(String queueId, String receiveId, Consumer<EasyBaseEvent> callback){
        LoadingDialogFragment.newInstance().setText(R.string.tips_waiting).show(activity);
        ReceiveApi.confirmReceive(activity, queueId,receiveId).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent response) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, response.message);
                if(callback!=null){
                    callback.accept(response);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, throwable.getMessage());
            }
        });
    }

    @SuppressLint("CheckResult")
    public void pauseQueue(String queueId) {
        LoadingDialogFragment.newInstance().setText(R.string.tips_waiting).show(activity);
        ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/queuePause").param("queueId", queueId)).observeToEasyList(UserBase.class).subscribe(new Consumer<EasyListEvent<UserBase>>() {
            @Override
            public void accept(EasyListEvent<UserBase> response) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, response.message);
                // Only a code of 0 triggers onRefresh. Any other code just shows the server
                // message.
                if(response.code == 0){
                    CallBaseFragment.this.onRefresh();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                AppCompatBaseDialogFragment.dismissDialog(activity);
                ToastUtils.showText(activity, throwable.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The disconnect banner shows only when a user is logged in and printer 1 is not
        // connected. The check runs again on every resume, so coming back from the printer
        // settings screen updates it.
        BindUtils.setVisible(rootView, R.id.call_bluetooth_disconnect, UserUtils.getCurrentUser(activity,false) != null && !BluetoothPrinterUtils.isConnected(1));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BindUtils.setOnClickListener(view, R.id.call_bluetooth_disconnect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengUtils.onEvent(activity,"RECEIVE","RECEIVE_BLUETOOTH_DISCONNECT");
                // On Android 12 and later the Bluetooth scan and connect permissions must be
                // granted at runtime before the settings screen opens. If they are denied, nothing
                // happens and no message is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    EasyPermission.with(activity).permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
                            .request(new EasyPermission.PermissionCallback() {
                                @Override
                                public void onPermissionsGranted(int requestCode, String[] permissions) {
                                    activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
                                }
                                @Override
                                public void onPermissionsDenied(int requestCode, String[] permissions) {
                                }
                            });
                } else {
                    // Older releases grant these Bluetooth permissions at install time, so the
                    // settings screen opens directly.
                    activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
                }
            }
        });
    }

    /**
     * Empty by default, so pauses and successful receives refresh nothing unless a subclass
     * overrides this.
     */
    @Override
    public void onRefresh() {

    }
}
