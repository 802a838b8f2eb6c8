/*
 * Binds Bluetooth devices into a list and marks the one whose address is stored in preferences.
 * Every row gets a click listener that starts a connection to its device. The activity supplies
 * the preference key and the printer type. After a successful connection, ConnectResultConsumer
 * saves an address and calls notifyDataSetChanged, which runs convert again for each row.
 */
package cn.drabevex.queue.ui.printer;

import android.bluetooth.BluetoothDevice;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.utils.PreferencesUtils;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;

import java.util.List;

class PrinterDeviceAdapter extends CommonAdapter<BluetoothDevice> {

    /**
     * Supplies addressKey and printerType here, and printerAddressKey and printerType to the click
     * listeners.
     */
    final PrinterSettingActivity activity;

    PrinterDeviceAdapter(PrinterSettingActivity activity, EasyActivity context, int layoutId, List datas) {
        super(context, layoutId, datas);
        this.activity = activity;
    }

    @Override
    public void convert(ViewHolder holder, BluetoothDevice device, int position) {
        // A missing preference yields an empty string, so a device matches only if its address is
        // also empty. The matching row appends status text at 80% size, chosen by whether the
        // socket for this printer type is connected.
        if(TextUtils.equals(device.getAddress(), PreferencesUtils.getString(context, activity.addressKey, ""))) {
            holder.setSelected(R.id.printer_setting_item_name, true);
            holder.setText(R.id.printer_setting_item_name, device.getName());
            String textStr = PrinterBluetooth.isSocketConnected(activity.printerType) ? context.getString(R.string.printer_setting_connect_1) : context.getString(R.string.printer_setting_connect_2);
            SpannableString style =new SpannableString(textStr);
            style.setSpan(new RelativeSizeSpan(0.8f), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.appendText(R.id.printer_setting_item_name, style);
        } else {
            holder.setSelected(R.id.printer_setting_item_name, false);
            holder.setText(R.id.printer_setting_item_name, device.getName());
        }
        holder.setTag(R.id.printer_setting_item_name, R.id.printer_setting_item_name, device);
        // A new listener is built on each bind, so it holds the device currently shown in this
        // row.
        holder.setOnClickListener(R.id.printer_setting_item_name, new ConnectClickListener(PrinterDeviceAdapter.this, device));
    }
}
