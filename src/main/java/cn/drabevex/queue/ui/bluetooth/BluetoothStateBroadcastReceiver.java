package cn.drabevex.queue.ui.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gprinter.io.BluetoothPort;

/**
 * Closes a cached printer port when its printer drops the link or Bluetooth goes off, so that
 * BluetoothPrinterUtils no longer counts it as connected and opens a new one on the next print.
 */
public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        boolean bluetoothOff = TextUtils.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) != BluetoothAdapter.STATE_ON;
        boolean linkLost = TextUtils.equals(intent.getAction(), BluetoothDevice.ACTION_ACL_DISCONNECTED) && device != null;
        // Slot 1 holds the "ticket" printer, slot 2 every other type (see BluetoothPrinterUtils).
        for (int pos = 1; pos <= 2; pos++) {
            BluetoothPort port = BluetoothPrinterUtils.mBluetoothPortList.get(pos);
            if (port != null && (bluetoothOff || linkLost
                    && TextUtils.equals(port.getPrinterDevices().getMacAddress(), device.getAddress()))) {
                BluetoothPrinterUtils.closeSocket(pos == 1 ? "ticket" : "");
            }
        }
    }
}
