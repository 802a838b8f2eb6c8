/*
 * Starts an asynchronous Bluetooth connection to a row's device when that row is clicked. It
 * passes the activity's printer type and a ConnectResultConsumer, which reports the outcome.
 */
package cn.drabevex.queue.ui.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.view.View;

class ConnectClickListener implements View.OnClickListener {

    /**
     * The consumer reads the context and activity back through this adapter, and reads the address
     * from device.
     */
    final PrinterDeviceAdapter adapter;
    final BluetoothDevice device;

    public ConnectClickListener(PrinterDeviceAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View view) {
        PrinterBluetooth.connectAsync(adapter.context, device, adapter.activity.printerType, new ConnectResultConsumer(ConnectClickListener.this));
    }

}
