/*
 * Manages Bluetooth receipt printers for two printer types: "ticket", and every other type, which
 * all share the second slot. Per-type settings and the chosen printer's MAC address are kept in
 * preferences. getPrinterDevice matches the stored address against bonded devices, and
 * getBluetoothPort opens or reuses a port held in a static table. connectPrinterDevice and
 * printHello run that blocking open on an IO thread and deliver a Boolean on the main thread.
 * Ports stay open across calls until closeSocket closes them or a newly opened port replaces them.
 */
package cn.drabevex.queue.ui.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.queue.R;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.EscCommand;
import com.gprinter.io.BluetoothPort;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothPrinterUtils {
    /**
     * Open ports shared by the whole process, keyed 1 for "ticket" and 2 for any other type, so
     * each type holds at most one port at a time.
     */
    protected static SparseArray<BluetoothPort> mBluetoothPortList = new SparseArray<>();

    /**
     * 根据小票还是排队因子打印机，保存不同的配置
     * @param type 小票还是排队因子打印机
     * @param configName 配置的名称
     * @param configValue 配置的值
     */
    public static void setBluetoothConfig(Activity context, String type, String configName, int configValue){
        // The key is the name, an underscore and the type. For example, configName "copies" with
        // type "ticket" is stored under "copies_ticket", so each type keeps its own value.
        PreferencesUtils.set(context, configName + "_" + type, configValue);
    }

    /**
     * 根据小票还是排队因子打印机，保存不同的配置
     * @param type 小票还是排队因子打印机
     * @param configName 配置的名称
     * @param configValue 配置的值
     */
    public static void setBluetoothConfig(Activity context, String type, String configName, boolean configValue){
        PreferencesUtils.set(context, configName + "_" + type, configValue);
    }

    /**
     * 根据小票还是排队因子打印机，读取不同的配置
     * @param type 小票还是排队因子打印机
     * @param configName 配置的名称
     * @param defValue 配置的默认值
     */
    public static int getBluetoothConfig(Activity context, String type, String configName, int defValue){
        // Reads the same composed key the int setter writes, and returns defValue when nothing was
        // stored for that type.
        return PreferencesUtils.get(context, configName + "_" + type, defValue);
    }

    /**
     * 根据小票还是排队因子打印机，读取不同的配置
     * @param type 小票还是排队因子打印机
     * @param configName 配置的名称
     * @param defValue 配置的默认值
     */
    public static boolean getBluetoothConfig(Activity context, String type, String configName, boolean defValue){
        return PreferencesUtils.get(context, configName + "_" + type, defValue);
    }


    /**
     * Lists bonded devices off the main thread and hands them to consumer on the main thread. A
     * null or disabled adapter, or no bonded devices, yields an empty list rather than an error.
     */
    public static void getBondedPrinterDevices(final BluetoothAdapter bluetoothAdapter, Consumer<List<BluetoothDevice>> consumer) {
        Observable.just("")
                .map(new Function<String, List<BluetoothDevice>>() {
                    @Override
                    public List<BluetoothDevice> apply(String s) throws Throwable {
                        List<BluetoothDevice> devices = new ArrayList<>();
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            if (pairedDevices != null && pairedDevices.size() > 0) {
                                devices.addAll(pairedDevices);
                            }
                        }
                        return devices;
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {

                    }
                });
    }

    /**
     * Overload that opens the printer settings screen when no address is stored.
     */
    public static BluetoothDevice getPrinterDevice(Activity activity, final String type) {
        return getPrinterDevice(activity, true, type);
    }

    /**
     * Returns the bonded device whose address matches the stored one for type, or null. Checks run
     * in order: a disabled adapter (asks it to enable and returns null at once), a missing address
     * (optionally opens settings), then the bonded-device scan. A printer that is configured but
     * no longer bonded also gives null, with no toast.
     */
    public static BluetoothDevice getPrinterDevice(Activity activity, boolean autoOpenSetting, final String type) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                ToastUtils.show(activity, R.string.printer_setting_open_bluetooth_first);
                bluetoothAdapter.enable();
                return null;
            }
        }
        // An empty stored address counts as not configured.
        if(TextUtils.isEmpty(getPrinterAddress(activity, type))){
            ToastUtils.show(activity, R.string.printer_setting_config_bluetooth_first);
            if(autoOpenSetting){
                activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
            }
            return null;
        }
        List<BluetoothDevice> devices = new ArrayList<>();
        // A null adapter passes both earlier checks and lands in the else branch here.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                devices.addAll(pairedDevices);
            }
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    BluetoothDevice device = devices.get(i);
                    // Matching is an exact string comparison against the address as it was stored
                    // by setPrinterAddress.
                    if (TextUtils.equals(device.getAddress(), getPrinterAddress(activity, type))) {
                        return device;
                    }
                }
            }
        }else{
            ToastUtils.show(activity, R.string.printer_setting_bluetooth_disable);
        }
        return null;
    }

    public static String getPrinterAddress(Activity activity, final String type){
        // Any type other than "ticket", including null, uses the second key, in line with the slot
        // numbers used for ports.
        String key = TextUtils.equals(type, "ticket")?("printer_address_1"):("printer_address_2");
        return PreferencesUtils.get(activity, key, "");
    }

    public static void setPrinterAddress(Activity activity, final String type, String address){
        String key = TextUtils.equals(type, "ticket")?("printer_address_1"):("printer_address_2");
        PreferencesUtils.set(activity, key, address);
    }

    /**
     * True only if the slot for type holds a port that reports itself connected; a closed port
     * left in the table gives false.
     */
    public static boolean isPrinterDeviceConnected(final String type) {
        int pos = TextUtils.equals(type, "ticket")?1:2;
        return mBluetoothPortList != null
                && mBluetoothPortList.get(pos) != null
                && mBluetoothPortList.get(pos).getConnectStatus();
    }


    /**
     * Returns a connected port for bluetoothDevice, or null. A connected port already in the slot
     * with the same MAC is reused. Otherwise up to two new ports are built and opened, so one
     * failed open gets one retry. openPort blocks, and the callers below run this on an IO thread.
     */
    public static BluetoothPort getBluetoothPort(final Activity activity, final BluetoothDevice bluetoothDevice, final String type) {
        int pos = TextUtils.equals(type, "ticket")?1:2;
        if(isPrinterDeviceConnected(type)){
            if(TextUtils.equals(mBluetoothPortList.get(pos).getPrinterDevices().getMacAddress(), bluetoothDevice.getAddress())) {
                return mBluetoothPortList.get(pos);
            }
        }
        for (int i = 0; i < 2; i++) {
            if(mBluetoothPortList.get(pos) == null
                    || !mBluetoothPortList.get(pos).getConnectStatus()
                    || !TextUtils.equals(mBluetoothPortList.get(pos).getPrinterDevices().getMacAddress(), bluetoothDevice.getAddress())) {
                BluetoothPort port = new BluetoothPort(new PrinterDevices.Build()
                        .setContext(activity.getApplicationContext())
                        .setConnMethod(ConnMethod.BLUETOOTH)
                        .setMacAddress(bluetoothDevice.getAddress())
                        .setCommand(Command.ESC)
                        .setCallbackListener(new CallbackListener() {
                            @Override
                            public void onConnecting() {
                                LogUtils.e("onConnecting");
                            }

                            @Override
                            public void onCheckCommand() {
                                LogUtils.e("onCheckCommand");
                            }

                            @Override
                            public void onSuccess(PrinterDevices printerDevices) {
                                LogUtils.e("onSuccess");
                            }

                            @Override
                            public void onReceive(byte[] bytes) {
                                LogUtils.e("onReceive");
                            }

                            @Override
                            public void onFailure() {
                                LogUtils.e("onFailure");
                            }

                            @Override
                            public void onDisconnect() {
                                LogUtils.e("onDisconnect");
                            }
                        })
                        .build());
                try {
                    if (port.openPort()) {
                        // The previous port in this slot is closed only after the new one has
                        // opened, so a failed attempt leaves the old connection in place.
                        BluetoothPort oldPort = mBluetoothPortList.get(pos);
                        if (oldPort != null && oldPort.getConnectStatus()) {
                            oldPort.closePort();
                        }
                        mBluetoothPortList.put(pos, port);
                        return port;
                    }
                } catch (Exception e) {
                    // An exception ends this attempt only; the loop goes on to the next attempt or
                    // falls through to return null.
                    LogUtils.e(e,"123");
                }
            }
        }
        return null;
    }

    /**
     * Closes the port for type if it is connected but leaves it in the table.
     * isPrinterDeviceConnected then reports false because it checks getConnectStatus.
     */
    public static void closeSocket(String type){
        int pos = TextUtils.equals(type, "ticket")?1:2;
        if(mBluetoothPortList != null) {
            BluetoothPort bluetoothPort = mBluetoothPortList.get(pos);
            if (bluetoothPort != null && bluetoothPort.getConnectStatus()) {
                bluetoothPort.closePort();
            }
        }
    }

    public static void connectPrinterDevice(final EasyActivity activity, final BluetoothDevice bluetoothDevice, final String type, Consumer<Boolean> consumer) {
        // defer delays getBluetoothPort until subscription, so the blocking open runs on the IO
        // scheduler and not on the calling thread. The consumer gets true only for a connected
        // port.
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> get() throws Exception {
                BluetoothPort bluetoothPort = getBluetoothPort(activity, bluetoothDevice, type);
                if (bluetoothPort != null && bluetoothPort.getConnectStatus()) {
                    return Observable.just(true);
                }
                return Observable.just(false);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Prints a short confirmation line through the port for type as a test page. A non-cancelable
     * loading dialog is shown first. Only the error path dismisses it here, so consumer receives
     * the Boolean while the dialog is still showing.
     */
    public static void printHello(final EasyActivity activity, final BluetoothDevice bluetoothDevice, final String type, Consumer<Boolean> consumer) {
        LoadingDialogFragment.newInstance()
                .text(R.string.printer_setting_printing)
                .cancelable(false)
                .show(activity);
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> get() throws Exception {
                BluetoothPort bluetoothPort = getBluetoothPort(activity, bluetoothDevice, type);
                if (bluetoothPort != null && bluetoothPort.getConnectStatus()) {
                    try{
                        // The whole ESC/POS sequence is built in memory and sent with a single
                        // writeDataImmediately call, so the printer receives the steps in the
                        // order they are added.
                        EscCommand command = new EscCommand();
                        //初始化打印机
                        command.addInitializePrinter();
                        //走4行纸
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        //设置对齐方式为居中
                        command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                        //打印文字
                        command.addText(activity.getString(R.string.printer_setting_connect_success));
                        //走6行纸
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        command.addPrintAndLineFeed();
                        bluetoothPort.writeDataImmediately(command.getCommand());
                    }catch (IOException ex){
                        LogUtils.e(ex, ex.getMessage());
                    }
                    // true means a connected port was found; a failed write is only logged and
                    // still reports true.
                    return Observable.just(true);
                }
                // false when getBluetoothPort gave null or a port that is not connected, in which
                // case nothing is sent.
                return Observable.just(false);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoadingDialogFragment.dismissCurrent(activity);
                    }
                });
    }
}
