/*
 * Manages Bluetooth RFCOMM connections to paired printers and keeps one socket per printer type in
 * a static map that the connection methods share. A caller first resolves the saved device with
 * findConfiguredDevice or getConfiguredDevice, which read the address stored in preferences for
 * that type. It then calls connectAsync, which runs openSocket on an IO thread and reports true or
 * false on the main thread. openSocket reuses a connected socket from the map or opens a new one,
 * and closeSocket and isSocketConnected read the same map. listPrinterDevices supplies candidate
 * paired devices for choosing a printer.
 */
package cn.drabevex.queue.ui.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.helper.LogHelper;
import com.yuanhang.easyandroid.helper.PreferencesHelper;
import com.yuanhang.easyandroid.helper.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrinterBluetooth {
    /**
     * Keyed by printer type, so different types can hold separate connections at once. A
     * successful connect replaces the entry, and closing a socket leaves the entry in place.
     */
    private static SparseArray<BluetoothSocket> sockets = new SparseArray<>();

    /**
     * Closes the socket only if it is still connected. An unknown type does nothing, and an
     * IOException from close is swallowed.
     */
    public static void closeSocket(final int printerType) {
        try {
            if (sockets != null) {
                BluetoothSocket socket = sockets.get(printerType);
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    @SuppressLint("CheckResult")
    public static void connectAsync(final EasyActivity activity, final BluetoothDevice device, final int printerType, final Consumer<Boolean> callback) {
        // The dialog cannot be cancelled by the user, and in this method only the error path below
        // dismisses it.
        LoadingDialogFragment.newInstance().message(R.string.printer_setting_connecting).cancelable(false).show(activity);

        // defer postpones openSocket until subscription, so the blocking connect runs on the io
        // scheduler instead of the calling thread.
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> get() throws Exception {
                BluetoothSocket socket = openSocket(device, printerType);
                // False here means openSocket returned null after its attempts failed.
                if (socket != null && socket.isConnected()) {
                    return Observable.just(true);
                } else {
                    return Observable.just(false);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callback,
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LoadingDialogFragment.dismissLoading(activity);
                                // Any exception thrown while connecting is turned into false, so
                                // the callback only ever receives true or false.
                                callback.accept(false);
                            }
                        });
    }

    /**
     * Returns an empty list when there is no adapter or Bluetooth is off. Otherwise it returns
     * bonded devices whose major class is either of the two values, in the set's iteration order.
     */
    public static List<BluetoothDevice> listPrinterDevices() {
        List<BluetoothDevice> printers = new ArrayList<>();
        List<BluetoothDevice> devices = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                devices.addAll(bondedDevices);
            }

            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    // 1536 = imaging major class, 7936 = uncategorized major class
                    if (devices.get(i).getBluetoothClass().getMajorDeviceClass() == 1536
                            || devices.get(i).getBluetoothClass().getMajorDeviceClass() == 7936) {
                        printers.add(devices.get(i));
                    }
                }
            }
        }
        return printers;
    }

    /**
     * Same lookup, but opens the settings screen when no address is saved for the type.
     */
    public static BluetoothDevice getConfiguredDevice(final Activity activity, final int type) {
        return findConfiguredDevice(activity, true, type);
    }

    /**
     * Returns the bonded device whose address equals the saved one, or null. Each null path except
     * an unmatched or empty bonded set also shows a toast.
     */
    public static BluetoothDevice findConfiguredDevice(final Activity activity, boolean needStartSetting, final int printerType) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            ToastHelper.show(activity, R.string.printer_setting_open_bluetooth_first);
            // Only requests that Bluetooth be turned on and returns null at once, so the caller
            // has to try again later.
            adapter.enable();
            return null;
        }

        // For example, type 2 reads "printer_address_2", and the empty default means nothing is
        // configured.
        String address = PreferencesHelper.getString(activity, "printer_address_" + printerType, "");
        if (TextUtils.isEmpty(address)) {
            ToastHelper.show(activity, R.string.printer_setting_config_bluetooth_first);
            if (needStartSetting) {
                activity.startActivity(new Intent(activity, PrinterSettingActivity.class).putExtra("printerType", printerType));
            }
            return null;
        }

        List<BluetoothDevice> devices = new ArrayList<>();
        if (adapter != null && adapter.isEnabled()) {
            if (adapter != null) {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices != null && bondedDevices.size() > 0) {
                    devices.addAll(bondedDevices);
                }

                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        final BluetoothDevice device = devices.get(i);
                        // The saved address is read again from preferences for each device
                        // compared.
                        if (TextUtils.equals(device.getAddress(), PreferencesHelper.getString(activity, "printer_address_" + printerType, ""))) {
                            return device;
                        }
                    }
                    return null;
                }
            }
        } else {
            // Only reached when the adapter is null, because a disabled adapter already returned
            // above.
            ToastHelper.show(activity, R.string.printer_setting_bluetooth_disable);
            return null;
        }
        return null;
    }

    /**
     * Returns the cached socket if it is connected; otherwise makes up to two connection attempts
     * and returns null if both fail. The call blocks during connect, so connectAsync runs it off
     * the main thread.
     */
    public static BluetoothSocket openSocket(BluetoothDevice device, int printerType) {
        if (isSocketConnected(printerType)) {
            return sockets.get(printerType);
        } else {
            // up to two connection attempts
            for (int i = 0; i < 2; i++) {
                if (sockets.get(printerType) == null || !sockets.get(printerType).isConnected()) {
                    BluetoothSocket socket = null;
                    try {
                        // serial port profile UUID
                        socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        // connect() blocks until the link is up or throws IOException.
                        socket.connect();
                        // A socket is cached only after connect succeeds, so a failed attempt
                        // never replaces the map entry.
                        sockets.put(printerType, socket);
                        return socket;
                    } catch (IOException e) {
                        LogHelper.error(e, e.getMessage());
                        if (socket != null) {
                            try {
                                // The socket from this attempt is closed first, and then
                                // closeSocket closes any connected socket still cached for the
                                // type.
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        closeSocket(printerType);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null-tolerant check that openSocket uses to decide whether to reuse the cached socket.
     */
    public static boolean isSocketConnected(int printerType) {
        return sockets != null && sockets.get(printerType) != null && sockets.get(printerType).isConnected();
    }
}
