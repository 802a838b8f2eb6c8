/*
 * Handles the outcome of a printer connection attempt. It first dismisses the loading dialog, then
 * on success stores the device address and refreshes the list; on failure it only shows a toast.
 */
package cn.drabevex.queue.ui.printer;

import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.utils.PreferencesUtils;
import com.yuanhang.easyandroid.utils.ToastUtils;

import io.reactivex.rxjava3.functions.Consumer;

class ConnectResultConsumer implements Consumer<Boolean> {

    private final ConnectClickListener listener;

    ConnectResultConsumer(ConnectClickListener connectClickListener) {
        this.listener = connectClickListener;
    }

    @Override
    public void accept(Boolean aBoolean) throws Exception {
        // The dialog is dismissed before branching, so it closes on both outcomes.
        LoadingDialogFragment.dismissDialog(listener.adapter.context);
        // A null result throws NullPointerException on unboxing, after the dialog is gone but
        // before any toast.
        if (aBoolean) {
            PreferencesUtils.putString(listener.adapter.context, listener.adapter.activity.printerAddressKey, listener.device.getAddress());
            ToastUtils.show(listener.adapter.context, R.string.printer_setting_connect_success);
            // Redraws the rows so that convert can re-evaluate which device is selected and its
            // status text.
            listener.adapter.notifyDataSetChanged();
        } else {
            ToastUtils.show(listener.adapter.context, R.string.printer_setting_connect_fail);
        }
    }
}
