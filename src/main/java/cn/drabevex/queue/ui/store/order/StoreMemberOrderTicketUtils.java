/*
 * Builds an ESC/POS receipt for a member order and sends it to the Bluetooth printer configured
 * under the "ticket" key, working on an IO thread and reporting back on the main thread.
 * printOrderTicket shows a non-cancelable printing dialog, looks up the port when the deferred
 * stream is subscribed, and emits true when a connected port was found or false when none was. The
 * dialog is dismissed here only on error; on the normal path it is left open for the success
 * consumer to handle.
 */
package cn.drabevex.queue.ui.store.order;

import android.bluetooth.BluetoothDevice;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;

import com.gprinter.command.EscCommand;
import com.gprinter.io.BluetoothPort;
import com.gprinter.utils.Menu58Utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;

public class StoreMemberOrderTicketUtils {

    /**
     * The success consumer receives false when no connected port exists and true once a connected
     * port took the print attempt.
     */
    public static void printOrderTicket(EasyActivity activity, BluetoothDevice device, StoreMemberOrder order, Consumer<Boolean> success) {
        LoadingDialogFragment.newInstance().text(R.string.printer_setting_printing).cancelable(false).show(activity);
        // Deferring moves the port lookup and printing to subscription time, so they run on the IO
        // scheduler rather than on the caller's thread.
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> get() throws Exception {
                BluetoothPort bluetoothPort = BluetoothPrinterUtils.getBluetoothPort(activity, device, "ticket");
                // A null or disconnected port skips building entirely and emits false.
                if (bluetoothPort != null && bluetoothPort.getConnectStatus()) {
                    try {
                        EscCommand esc = new EscCommand();
                        esc.addInitializePrinter();
                        // The receipt body is repeated printTimes times inside one command buffer,
                        // with a default of 1. For example, 2 gives two copies in one write. A
                        // value of 0 skips the loop, so only the initialize command is sent and
                        // the stream still emits true.
                        int printTimes = BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "printTimes", 1);
                        for(int i = 0; i < printTimes; i++) {
                            esc.addPrintAndLineFeed();

                            esc.addPrintAndLineFeed();
                            esc.addPrintAndLineFeed();
                            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                            // The store name is printed centered at double width and height, then
                            // the size is reset to normal for the divider and the body.
                            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                            esc.addText(order.getStoreName());
                            esc.addPrintAndLineFeed();
                            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                            esc.addText("--------------------------------\n");

                            esc.addPrintAndLineFeed();
                            // The body rows are left-aligned and pair a fixed label with an order
                            // field.
                            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                            esc.addText(Menu58Utils.printTwoData("商品名称:", order.getGoodsName()));

                            esc.addPrintAndLineFeed();
                            esc.addText(Menu58Utils.printTwoData("付款金额:", "￥" + order.getPayPrice()));

                            esc.addPrintAndLineFeed();
                            esc.addText(Menu58Utils.printTwoData("付款方式:", order.getPayTypeDesc()));

                            esc.addPrintAndLineFeed();
                            esc.addText(Menu58Utils.printTwoData("付款时间:", order.getCreateAt()));

                            esc.addPrintAndLineFeed();
                            esc.addText(Menu58Utils.printTwoData("操作员工:", order.getCreateUserNickName()));

                            esc.addPrintAndLineFeed();
                            // The operation-time row prints its label with an empty value.
                            esc.addText(Menu58Utils.printTwoData("操作时间:", ""));

                            esc.addPrintAndLineFeed();
                            esc.addText("--------------------------------\n");
                            esc.addPrintAndLineFeed();
                            esc.addPrintAndLineFeed();
                            esc.addPrintAndLineFeed();
                        }
                        // The whole buffer is sent in a single write after the loop.
                        bluetoothPort.writeDataImmediately(esc.getCommand());
                    } catch (IOException e) {
                        // A write failure is only logged, and the stream still emits true, so true
                        // means a connected port was found, not that the paper printed.
                        LogUtils.e(e, e.getMessage());
                    }
                    return Observable.just(true);
                }
                return Observable.just(false);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
            }
        });
    }
}
