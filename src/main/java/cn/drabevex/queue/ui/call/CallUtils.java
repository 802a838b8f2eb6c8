/*
 * Builds the spoken announcement and play list for a called number, and prints a queue ticket to a
 * Bluetooth printer as ESC/POS commands. getVoiceString fills a template with the ticket number
 * and nickname, and getReceiveVoiceList expands that text into an ordered play list with an
 * optional chime before each repeat. printTicket reads store details on the calling thread and
 * shows a non-cancelable loading dialog. It then builds and writes the whole ticket on an IO
 * thread and hands the true/false outcome to the caller's consumer on the main thread.
 */
package cn.drabevex.queue.ui.call;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.gprinter.command.EscCommand;
import com.gprinter.io.BluetoothPort;
import com.gprinter.utils.Menu58Utils;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Holds only static helpers and keeps no instance state.
 */
public class CallUtils implements Serializable {

    public static String getVoiceString(String template, String nick, String number) {

        // Text is built only when both template and number are non-empty; otherwise the template
        // comes back unchanged, which may be null or empty.
        if (!TextUtils.isEmpty(template) && !TextUtils.isEmpty(number)) {
            if (template.contains("{n}") && template.contains("{nick}")) {
                // Both placeholders present: "Call {n} {nick}" with number "A12" and nick "VIP"
                // gives "Call A12 VIP".
                return template.replace("{n}", number).replace("{nick}", nick);
            } else if (template.contains("{n}")) {
                // Only {n} present: the nickname is appended in brackets after the number, so
                // "Call {n}" gives "Call A12(VIP)", or "Call A12" when nick is empty.
                return template.replace("{n}", number + (!TextUtils.isEmpty(nick) ? "(" + nick + ")" : ""));
            } else {
                // A non-empty template without {n} is ignored and only the number, plus any
                // bracketed nickname, is announced, e.g. "A12(VIP)".
                return number + (!TextUtils.isEmpty(nick) ? "(" + nick + ")" : "");
            }
        }

        return template;
    }

    /**
     * Convenience overload that fills the template first and then builds the play list from the
     * resulting text.
     */
    public static List<String> getReceiveVoiceList(String template, String nick, String number, int bell, int times) {
        return getReceiveVoiceList(getVoiceString(template, nick, number), bell, times);
    }

    public static List<String> getReceiveVoiceList(String voice, int bell, int times) {
        // A negative repeat count is clamped to zero, so the text still plays once.
        int repeats = Math.max(times, 0);
        List<String> voices = new ArrayList<>();
        // Runs times + 1 rounds; with times = 2 and bell = 1 the list has six entries: chime,
        // text, chime, text, chime, text.
        for (int i = 0; i < repeats + 1; i++) {
            // Only a bell value of exactly 1 adds the chime asset; any other value gives text
            // entries only.
            if (bell == 1) {
                voices.add("asset:///dingdong.mp3");
            }
            voices.add(voice);
        }
        return voices;
    }

    /**
     * The result goes to consumer: true when a connected port was found and the write was
     * attempted, false when no connected port exists. Only the error path dismisses the loading
     * dialog here.
     */
    public static void printTicket(EasyActivity activity, BluetoothDevice device, Queue queue, Receive receive, Consumer<Boolean> consumer) {
        // Store name, phone and description are read once, before the background work starts, and
        // are reused for every printed copy.
        String storeName = StoreUtils.getStoreName(activity);
        String phone = StoreUtils.getPhone(activity);
        String desc = StoreUtils.getStoreDesc(activity);
        LoadingDialogFragment.newInstance().text(R.string.printer_setting_printing).cancelable(false).show(activity);
        // defer delays building and writing until subscription, so the port lookup and the write
        // run on the IO scheduler rather than the main thread. Any exception thrown inside reaches
        // the error consumer below.
        Observable.defer(new Supplier<ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> get() throws Exception {

                        // Nothing is written unless the port for this device under the "ticket"
                        // role exists and reports connected; otherwise the result is false.
                        BluetoothPort mBluetoothPort = BluetoothPrinterUtils.getBluetoothPort(activity, device, "ticket");
                        if(mBluetoothPort != null && mBluetoothPort.getConnectStatus()){
                            try{
                                EscCommand esc = new EscCommand();
                                esc.addInitializePrinter();
                                // Each copy is appended to the same command buffer, so printTimes
                                // = 2 produces one write holding two full tickets.
                                int times = BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "printTimes", 1);
                                for(int t = 0; t < times; t++){
                                    esc.addPrintAndLineFeed();
                                    esc.addPrintAndLineFeed();
                                    esc.addPrintAndLineFeed();
                                    // Every section is guarded by its own "ticket" config flag,
                                    // and each flag defaults to printing when unset.
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_store_name", true)){
                                        esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                                        esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2); //设置打印字体大小
                                        esc.addText(storeName);
                                        esc.addPrintAndLineFeed();
                                        // Character size is set back to normal so the 32-dash
                                        // separator fits one line.
                                        esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1); //设置打印字体大小
                                        esc.addText("--------------------------------\n"); //打印文字
                                        esc.addPrintAndLineFeed();
                                    }
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_queuing_number", true)){
                                        esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2); //设置打印字体大小
                                        esc.addText(receive.getQueuingNumber0());
                                        esc.addPrintAndLineFeed();
                                        esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1); //设置打印字体大小
                                        esc.addText("--------------------------------\n"); //打印文字
                                        esc.addPrintAndLineFeed();
                                    }
                                    // Detail lines are left-aligned at normal size whatever the
                                    // header sections set.
                                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1); //设置打印字体大小
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_queue_name", true)){
                                        // printTwoData lays out a label and a value on one line of
                                        // the 58 mm layout.
                                        esc.addText(Menu58Utils.printTwoData("队伍名称:", queue.getQueueName()));
                                        esc.addPrintAndLineFeed();
                                    }
                                    // The project line is also skipped when the receive has no
                                    // project text.
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_queuing_project", true)
                                            && !TextUtils.isEmpty(receive.getQueuingProject())){
                                        esc.addText(Menu58Utils.printTwoData("排队项目:", receive.getQueuingProject()));
                                        esc.addPrintAndLineFeed();
                                    }
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_before_qty", true)){
                                        // The count ahead is followed by the store's
                                        // scene-specific wording for a person.
                                        esc.addText(Menu58Utils.printTwoData("前面排队:", receive.getBeforeQty() + StoreUtils.getQueueSceneString(activity, "queue_scene_person")));
                                        esc.addPrintAndLineFeed();
                                    }
                                    // The wait estimate prints only when the queue has an average
                                    // time above zero. A non-numeric average makes parseDouble
                                    // throw, which ends the whole print in the error consumer.
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_wait_time", true)
                                            && !TextUtils.isEmpty(queue.getAverageQueueTime())
                                            && Double.parseDouble(queue.getAverageQueueTime()) > 0){
                                        esc.addText(Menu58Utils.printTwoData("预计等待:", receive.getBeforeWaitTimeFixed() + activity.getString(queue.getAverageQueueTimeUnitRes())));
                                        esc.addPrintAndLineFeed();
                                    }
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_phone", true)){
                                        esc.addText(Menu58Utils.printTwoData("商家电话:", phone));
                                        esc.addPrintAndLineFeed();
                                    }
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_create_time", true)){
                                        // The printed time is the moment the ticket is printed,
                                        // formatted to the second.
                                        esc.addText(Menu58Utils.printTwoData("取号时间:", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
                                        esc.addPrintAndLineFeed();
                                    }
                                    esc.addText("--------------------------------\n"); //打印文字
                                    esc.addPrintAndLineFeed();
                                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                                    // Store and queue descriptions share one flag, and each prints
                                    // only when non-empty, followed by a blank line.
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_desc", true)) {
                                        if(!TextUtils.isEmpty(desc)) {
                                            esc.addText(desc);
                                            esc.addPrintAndLineFeed();
                                            esc.addPrintAndLineFeed();
                                        }
                                        if(!TextUtils.isEmpty(queue.getQueueDesc())) {
                                            esc.addText(queue.getQueueDesc());
                                            esc.addPrintAndLineFeed();
                                            esc.addPrintAndLineFeed();
                                        }
                                    }
                                    if(BluetoothPrinterUtils.getBluetoothConfig(activity, "ticket", "print_qr_code", true)){
                                        // The QR payload is a detail URL carrying a signed
                                        // receiveId parameter built for this app's package.
                                        String url = "https://queue.example/queue/receiveDetail?appPackage=cn.drabevex.queue&" + XSignUtils.createXSignParams("receiveId", receive.getReceiveId(), "", activity.getPackageName(), "");
                                        Hashtable<EncodeHintType,Object> hashtable= new Hashtable<>();
                                        // A margin of 1 keeps the quiet zone small so the code
                                        // uses most of the 240-pixel image.
                                        hashtable.put(EncodeHintType.MARGIN, 1);
                                        Bitmap bitmap = new BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, 240, 240, hashtable);
                                        // The 240×240 bitmap is drawn at a width of 240 dots.
                                        esc.drawJpgImage(bitmap, 240);

                                        esc.addPrintAndLineFeed();
                                        esc.addPrintAndLineFeed();
                                        // The caption under the code comes from preferences and
                                        // falls back to the built-in default text.
                                        esc.addText(PreferencesUtils.get(activity, "print_ticket_tips", "微信扫码，查看排队进度！")); //打印文字
                                        esc.addPrintAndLineFeed();
                                        esc.addPrintAndLineFeed();
                                        esc.addPrintAndLineFeed();
                                    }
                                    // Trailing feeds push the printed copy past the tear bar
                                    // before the next copy or the end.
                                    esc.addPrintAndLineFeed();
                                    esc.addPrintAndLineFeed();
                                    esc.addPrintAndLineFeed();
                                }
                                // The whole buffer for all copies is sent in a single write once
                                // building has finished.
                                mBluetoothPort.writeDataImmediately(esc.getCommand());
                            }catch (IOException e){
                                // An IOException from the write is only logged, and the result
                                // below is still true.
                                LogUtils.e(e, e.getMessage());
                            }
                            return Observable.just(true);
                        }else{
                            return Observable.just(false);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>)consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Closes the dialog opened above when the chain fails, for example on a
                        // parse error or an encoding failure.
                        LoadingDialogFragment.dismissCurrent(activity);
                    }
                });
    }

}
