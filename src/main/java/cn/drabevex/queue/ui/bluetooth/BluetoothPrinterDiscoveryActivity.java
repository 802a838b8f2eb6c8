/*
 * Lets the user pick a bonded Bluetooth device as the printer for a given type, which defaults to
 * "ticket". The list is filled from BluetoothPrinterUtils on create and filled again after
 * returning from system Bluetooth settings. The row whose address matches the saved printer is
 * marked with its connection state. Tapping a name connects to that device and saves its address.
 * It then posts the device to "/api/common/bluetoothAdd", and on a zero response code prints a
 * test page and closes.
 */
package cn.drabevex.queue.ui.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPrinterDiscoveryActivity extends EasyActivity {

    CommonHeaderFooterAdapter<BluetoothDevice> mBluetoothPrinterSettingAdapter;
    TitleBar mTitleBar;
    RefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * The type key picks which saved printer address is read, written and connected. It comes from
     * the "type" intent extra.
     */
    String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = BundleUtils.getExtra(getIntent(), "type", "ticket");

        setContentView(cn.drabevex.queue.R.layout.bluetooth_printer_discovery_activity);

        // The list view's id comes from the library's resources, while the refresh layout and
        // title bar ids come from the app's own.
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);

        mTitleBar.setTitle(cn.drabevex.queue.R.string.printer_setting_discovery);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and in that case the
        // settings shortcut isn't added.
        if (mBluetoothAdapter != null) {
            mTitleBar.setRightAction(new TitleBar.AbstractAction(activity.getString(cn.drabevex.queue.R.string.printer_setting_admin)) {
                @Override
                public void performAction(View view) {
                    // Request code 1 is used here, but onActivityResult reloads the list whatever
                    // code or result comes back.
                    activity.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                }
            });
        }

        mBluetoothPrinterSettingAdapter = new CommonHeaderFooterAdapter<BluetoothDevice>(activity, cn.drabevex.queue.R.layout.bluetooth_printer_discovery_item, new ArrayList<BluetoothDevice>()) {
            @Override
            public void convert(ViewHolder holder, final BluetoothDevice device, int position) {
                holder.setText(cn.drabevex.queue.R.id.printer_discovery_item_name, device.getName());
                // Only the saved device's row gets the state text, shrunk to 80% size and appended
                // to its name, and a selected state indicator. Every other row is explicitly
                // unselected, so recycled views don't keep the mark.
                if (TextUtils.equals(device.getAddress(), BluetoothPrinterUtils.getPrinterAddress(activity, type))) {
                    String printer_setting_connect_string = BluetoothPrinterUtils.isPrinterDeviceConnected(type)? activity.getString(cn.drabevex.queue.R.string.printer_setting_connect_1):activity.getString(cn.drabevex.queue.R.string.printer_setting_connect_2);
                    SpannableString span = new SpannableString(printer_setting_connect_string);
                    span.setSpan(new RelativeSizeSpan(0.8f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.append(cn.drabevex.queue.R.id.printer_discovery_item_name, span);
                    holder.setSelected(cn.drabevex.queue.R.id.printer_discovery_item_state, true);
                } else {
                    holder.setSelected(cn.drabevex.queue.R.id.printer_discovery_item_state, false);
                }
                // Devices in the imaging or uncategorized major class get the printer icon; all
                // others get the generic icon.
                holder.setImageResource(cn.drabevex.queue.R.id.printer_discovery_item_icon,  device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED? cn.drabevex.queue.R.drawable.ic_bluetooth_printer : cn.drabevex.queue.R.drawable.ic_bluetooth_other);
                holder.setOnClickListener(cn.drabevex.queue.R.id.printer_discovery_item_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The loading dialog can't be cancelled, so the user waits for the connect
                        // callback, which dismisses it first thing.
                        LoadingDialogFragment.newInstance().text(cn.drabevex.queue.R.string.printer_setting_connecting).cancelable(false).show(activity);
                        BluetoothPrinterUtils.connectPrinterDevice(activity, device, type, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                LoadingDialogFragment.dismissCurrent(activity);
                                if (aBoolean) {
                                    // The address is saved as soon as the connection succeeds,
                                    // before the server call, so it stays saved locally even if
                                    // registration fails.
                                    BluetoothPrinterUtils.setPrinterAddress(activity, type, device.getAddress());
                                    // Observable.just("") exists only to run the blocking
                                    // executeToJson on the io scheduler, with its result delivered
                                    // on the main thread.
                                    Observable.just("").map(new Function<String, JsonObject>() {
                                        @Override
                                        public JsonObject apply(String param)throws Throwable {
                                            ArrayMap<String, Object> params = new ArrayMap<>();
                                            params.put("type", type);
                                            params.put("name", device.getName());
                                            params.put("deviceId", device.getAddress());
                                            // Service and characteristic ids are sent empty for
                                            // classic Bluetooth devices.
                                            params.put("serviceId", "");
                                            params.put("characteristicId", "");
                                            return EasyHttp.post(activity).url("/api/common/bluetoothAdd").params(params).executeToJson();
                                        }
                                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonObject>() {
                                        @Override
                                        public void accept(JsonObject object) throws Throwable {
                                            // A missing "code" reads as -1, so only an explicit 0
                                            // counts as success.
                                            if(GsonUtils.get(object, "code", -1)==0){
                                                BluetoothPrinterUtils.printHello(activity, device, type, new Consumer<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean aBoolean) throws Throwable {
                                                        // This runs whatever value printHello reports, so
                                                        // the success toast and closing follow any completed
                                                        // test print.
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, cn.drabevex.queue.R.string.printer_setting_connect_success);
                                                        activity.onBackClick();
                                                    }
                                                });
                                            }else{
                                                ToastUtils.show(activity, cn.drabevex.queue.R.string.printer_setting_connect_fail);
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable e) throws Throwable {
                                            // Network or parsing errors end in the same failure
                                            // toast as a nonzero code.
                                            ToastUtils.show(activity, cn.drabevex.queue.R.string.printer_setting_connect_fail);
                                        }
                                    });
                                } else {
                                    // A failed connection shows a dialog rather than a toast, and
                                    // the saved address is left unchanged.
                                    EasyAlertDialogFragment.newInstance()
                                            .center(true)
                                            .title(cn.drabevex.android.R.string.dialog_notice)
                                            .message(cn.drabevex.queue.R.string.printer_setting_connect_fail)
                                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                }
                            }
                        });
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mBluetoothPrinterSettingAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Pull-to-refresh is off, so the list updates only here and after returning from Bluetooth
        // settings.
        mRefreshLayout.setRefreshEnabled(false);

        BluetoothPrinterUtils.getBondedPrinterDevices(mBluetoothAdapter, new Consumer<List<BluetoothDevice>>() {
            @Override
            public void accept(List<BluetoothDevice> bluetoothDevices) throws Throwable {
                // The adapter starts with an empty list, and each callback replaces its items
                // wholesale.
                mBluetoothPrinterSettingAdapter.setItems(bluetoothDevices);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded on return so devices paired in system settings show up.
        BluetoothPrinterUtils.getBondedPrinterDevices(mBluetoothAdapter, new Consumer<List<BluetoothDevice>>() {
            @Override
            public void accept(List<BluetoothDevice> bluetoothDevices) throws Throwable {
                mBluetoothPrinterSettingAdapter.setItems(bluetoothDevices);
            }
        });
    }
}
