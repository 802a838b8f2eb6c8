/*
 * Lets the user choose a paired Bluetooth device as the printer for one printer type, and turn the
 * Bluetooth adapter on or off. The printer type comes from the launching intent and picks both the
 * title and the preference key that stores the chosen device's address. The list shows bonded
 * devices from PrinterHelper. It is refilled when the system Bluetooth settings screen returns,
 * and two seconds after the switch turns the adapter on. Tapping a row asks PrinterHelper to
 * connect; on success the address is saved and every row is redrawn, so the saved device shows as
 * selected with its connection state.
 */
package cn.drabevex.queue.ui.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.helper.PreferenceUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrinterSettingActivity extends EasyActivity {

    SwitchCompat bluetoothSwitch;

    RecyclerView deviceList;

    RefreshLayout refreshLayout;

    TitleBar titleBar;

    CommonAdapter<BluetoothDevice> deviceAdapter;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Defaults to 1 when the intent has no "printerType" extra; 1 picks the ticket title and any
     * other value picks the label title.
     */
    int printerType = 1;
    /**
     * Preference key for the chosen device's address, built per printer type so each type keeps
     * its own device: type 2 gives "printer_address_2".
     */
    String addressKey = "";

    /**
     * Runs when the Bluetooth settings screen closes, whatever its result, because the user may
     * have toggled Bluetooth or paired devices there; it resyncs the switch and reloads the bonded
     * list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        bluetoothSwitch.setChecked(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        deviceAdapter.setItems(PrinterHelper.getBondedDevices());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printerType = getIntent().getIntExtra("printerType", 1);
        addressKey = "printer_address_" + printerType;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setContentView(R.layout.printer_setting_activity);

        bluetoothSwitch = ViewBinder.findView(this, R.id.printer_setting_switch);
        deviceList = ViewBinder.findView(this, R.id.swipe_target);
        refreshLayout = ViewBinder.findView(this, R.id.refresh_layout);

        titleBar = ViewBinder.findView(this, R.id.titlebar);
        titleBar.setTitle(printerType == 1 ? R.string.printer_setting_ticket : R.string.printer_setting_label);
        titleBar.addLeftAction(new TitleBar.BackListener(this));
        // The settings shortcut is added only when getDefaultAdapter returned an adapter; on
        // hardware without Bluetooth it is null.
        if (bluetoothAdapter != null) {
            titleBar.addRightAction(new TitleBar.TextMenuListener(getString(R.string.printer_setting_admin)) {
                @Override
                public void onAction(View v) {
                    startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                }
            });
        }

        deviceAdapter = new DeviceAdapter(this, this, R.layout.printer_setting_item, PrinterHelper.getBondedDevices());
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(deviceAdapter);
        deviceList.setVisibility(View.VISIBLE);
        // Pull-to-refresh is off; the list is reloaded only by the switch and on return from
        // settings.
        refreshLayout.setRefreshEnabled(false);

        bluetoothSwitch = ViewBinder.bindView(this, R.id.printer_setting_switch);
        // Each branch acts only when the adapter's state differs from the switch, so a setChecked
        // call that just mirrors the current state changes nothing.
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();

                    // Reload the bonded devices once the adapter has had time to switch on
                    Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            deviceAdapter.setItems(PrinterHelper.getBondedDevices());
                        }
                    });
                }
                if (!isChecked && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    // Rows are cleared right away on disable, so no paired list stays visible
                    // while Bluetooth is off.
                    deviceAdapter.clear();
                }
            }
        });

        // Runs after the listener is attached; if Bluetooth is already on, the listener sees
        // isChecked true with the adapter enabled, so neither branch acts.
        bluetoothSwitch.setChecked(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Binds one bonded device per row; which row is selected depends on the address saved under
     * addressKey.
     */
    class DeviceAdapter extends CommonAdapter<BluetoothDevice> {
        public DeviceAdapter(EasyActivity activity, EasyActivity context, int layoutId, List<BluetoothDevice> datas) {
            super(context, layoutId, datas);
        }

        @Override
        public void convert(ViewHolder holder, BluetoothDevice device, int position) {
            // The saved address is read again each time a row is bound, so after a new address is
            // stored, redrawing the rows moves the selection to the matching device.
            String address = PreferenceUtils.getString(activity, addressKey, "");
            if (TextUtils.equals(device.getAddress(), address)) {
                holder.setSelected(R.id.printer_setting_item_name, true);
                holder.setText(R.id.printer_setting_item_name, device.getName());
                // For the saved device only, a connection-state text is appended after the name at
                // 0.8 times the size, chosen by whether PrinterHelper reports this printer type as
                // connected.
                String text = activity.getString(PrinterHelper.isConnected(printerType) ? R.string.printer_setting_connect_1 : R.string.printer_setting_connect_2);
                SpannableString stringSpan = new SpannableString(text);
                stringSpan.setSpan(new RelativeSizeSpan(0.8f), 0, stringSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.appendText(R.id.printer_setting_item_name, stringSpan);
            } else {
                holder.setSelected(R.id.printer_setting_item_name, false);
                holder.setText(R.id.printer_setting_item_name, device.getName());
            }

            holder.setTag(R.id.printer_setting_item_name, R.id.printer_setting_item_name, device);
            holder.setOnClickListener(R.id.printer_setting_item_name, new DeviceClickListener(this, device));
        }

        /**
         * One listener per bound row, holding the adapter and that row's device for the connect
         * call.
         */
        class DeviceClickListener implements View.OnClickListener {

            final DeviceAdapter deviceAdapter;
            final BluetoothDevice device;

            DeviceClickListener(DeviceAdapter deviceAdapter, BluetoothDevice device) {
                this.deviceAdapter = deviceAdapter;
                this.device = device;
            }

            @Override
            @SuppressLint("CheckResult")
            public void onClick(View v) {
                // The connect result arrives in ConnectResultConsumer as a Boolean, tied to the
                // printer type of this screen.
                PrinterHelper.connect(deviceAdapter.activity, device, printerType, new ConnectResultConsumer(this));
            }

            class ConnectResultConsumer implements Consumer<Boolean> {

                final DeviceClickListener clickListener;

                ConnectResultConsumer(DeviceClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public void accept(Boolean success) throws Exception {
                    // The loading dialog is dismissed on both outcomes before the result is
                    // reported.
                    LoadingDialogFragment.dismissLoading(clickListener.deviceAdapter.activity);
                    if (!success) {
                        ToastUtils.show(clickListener.deviceAdapter.activity, R.string.printer_setting_connect_fail);
                    } else {
                        // The address is stored only on success; notifyDataSetChanged then rebinds
                        // every row so the selected mark and state text move to this device.
                        PreferenceUtils.putString(clickListener.deviceAdapter.activity, PrinterSettingActivity.this.addressKey, device.getAddress());
                        ToastUtils.show(clickListener.deviceAdapter.activity, R.string.printer_setting_connect_success);
                        clickListener.deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
