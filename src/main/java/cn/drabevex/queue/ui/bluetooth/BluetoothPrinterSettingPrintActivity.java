/*
 * Lets the user view and change how many copies the printer of one type prints. onCreate reads the
 * type from the intent and builds the title, and onInitData then calls printDetail, which posts
 * the type to the info endpoint and shows the returned print count. Tapping the print-times row
 * offers 1, 2 or 3. The choice is posted to the update endpoint, and the returned count replaces
 * the shown one. Both requests run on an IO thread and report back on the main thread, with a
 * loading dialog shown during each call.
 */
package cn.drabevex.queue.ui.bluetooth;

import android.os.Bundle;
import android.view.View;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPrinterSettingPrintActivity extends EasyActivity {
    protected TitleBar mTitleBar;
    /**
     * Printer type sent with every request on this screen. onCreate replaces the empty initial
     * value with the intent extra, falling back to "ticket" when the extra is absent.
     */
    protected String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the click handler or printDetail run, since both requests send this
        // value.
        this.type = BundleUtils.getExtra(getIntent(), "type", "ticket");
        setContentView(R.layout.bluetooth_printer_setting_print_activity);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // The title is the caller-supplied type name followed by a fixed suffix; with no typeName
        // extra, only the suffix shows.
        mTitleBar.setTitle(BundleUtils.getExtra(getIntent(), "typeName", "")+getString(R.string.printer_setting_print));
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.printer_setting_print_print_times_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three entries come from one format string, so position 0 shows 1, position 1
                // shows 2 and position 2 shows 3, matching the which+1 sent below.
                List<CharSequence> items = new ArrayList<>();
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "1"));
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "2"));
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "3"));
                EasyAlertDialogFragment.newInstance()
                        .center(true)
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment fragment, int which) {
                                // The dialog is shown before the request starts and is dismissed
                                // in both the success and the error consumer.
                                LoadingDialogFragment.newInstance()
                                        .text(cn.drabevex.android.R.string.tips_updating)
                                        .show(activity);
                                // just("") only seeds the chain and map performs the blocking
                                // POST. subscribeOn(io) keeps that POST off the main thread, and
                                // observeOn(mainThread) lets the consumers touch views.
                                Observable.just("")
                                        .map(new Function<String, EasyObjectEvent<BluetoothPrinter>>() {
                                            @Override
                                            public EasyObjectEvent<BluetoothPrinter> apply(String s) throws Throwable {
                                                ArrayMap<String, String> params = new ArrayMap<String, String>();
                                                params.put("type", type);
                                                // which is the zero-based item index. The int
                                                // addition happens before the string concatenation,
                                                // so choosing the second entry (which = 1) sends
                                                // "2", not "11".
                                                params.put("printTimes", which+1+"");
                                                return EasyHttp.post(activity)
                                                        .url("/api/common/bluetoothUpdate")
                                                        .params(params)
                                                        .executeToEasyObject(BluetoothPrinter.class);
                                            }
                                        })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<EasyObjectEvent<BluetoothPrinter>>() {
                                            @Override
                                            public void accept(EasyObjectEvent<BluetoothPrinter> easyEntityEvent) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                // Code 0 means the server accepted the change, and
                                                // the shown count is taken from the returned data,
                                                // not from the local choice.
                                                if(easyEntityEvent.code == 0) {
                                                    ViewFindUtils.setText(view, R.id.printer_setting_print_print_times, easyEntityEvent.data.getPrintTimes()+"");
                                                }else{
                                                    ToastUtils.show(activity, easyEntityEvent.message);
                                                    LogUtils.e(easyEntityEvent.message);
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            // A network or parsing failure only closes the dialog,
                                            // so the shown count stays as it was and no message
                                            // appears.
                                            @Override
                                            public void accept(Throwable throwable) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                            }
                                        });

                            }
                        })
                        .show(activity);
            }
        });
    }

    /**
     * Loads the stored print count for this type into the same text view the update path writes. A
     * non-zero code shows and logs the server message instead.
     */
    public void printDetail() {
        LoadingDialogFragment.newInstance()
                .text(cn.drabevex.android.R.string.tips_loading)
                .show(activity);
        Observable.just("")
                .map(new Function<String, EasyObjectEvent<BluetoothPrinter>>() {
                    @Override
                    public EasyObjectEvent<BluetoothPrinter> apply(String s) throws Throwable {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("type", type);
                        return EasyHttp.post(activity)
                                .url("/api/common/bluetoothInfo")
                                .params(params)
                                .executeToEasyObject(BluetoothPrinter.class);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyObjectEvent<BluetoothPrinter>>() {
                    @Override
                    public void accept(EasyObjectEvent<BluetoothPrinter> easyEntityEvent) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        if(easyEntityEvent.code == 0) {
                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_times, easyEntityEvent.data.getPrintTimes()+"");
                        }else{
                            ToastUtils.show(activity, easyEntityEvent.message);
                            LogUtils.e(easyEntityEvent.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                    }
                });
    }

    /**
     * Fills the screen with the server's current value when it opens; printDetail reads type, so
     * it relies on onCreate having set it first.
     */
    @Override
    public void onInitData() {
        super.onInitData();
        printDetail();
    }

}
