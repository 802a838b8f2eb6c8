/*
 * Shows and edits two print settings of one printer type for the current store: how many copies to
 * print, and whether to print when a user takes a number. The printer type comes from the
 * launching intent and is sent with the store id on every request. On data init, printDetail posts
 * to /api/common/printerInfo and fills both rows. Tapping either row opens a choice dialog, and
 * the pick is posted to /api/common/printerUpdate. Each request's map step runs on the io
 * scheduler and its result is handled on the main thread, where the loading dialog is closed
 * before the response code is checked.
 */
package cn.drabevex.queue.ui.printer;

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
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class WiFiPrinterSettingPrintActivity extends EasyActivity {

    /**
     * Printer type sent as the "type" parameter of every request; it is filled from the intent in
     * onCreate and read later when a request is built.
     */
    protected String type = "";
    protected TitleBar mTitleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the intent has no "type" extra the type falls back to "ticket".
        type = BundleUtils.getExtra(getIntent(), "type", "ticket");
        setContentView(R.layout.wifi_printer_setting_print_activity);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // The title is the "typeName" extra, or empty if absent, followed by the print-setting
        // string; typeName "Ticket" yields "Ticket" plus that string.
        mTitleBar.setTitle(BundleUtils.getExtra(getIntent(), "typeName", "") + getString(R.string.printer_setting_print));
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Print-times row: offers three choices built from one format string filled with "1", "2"
        // and "3".
        ViewFindUtils.setOnClickListener(view, R.id.printer_setting_print_print_times_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CharSequence> items = new ArrayList<>();
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "1"));
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "2"));
                items.add(String.format(activity.getString(R.string.printer_setting_print_print_times1), "3"));
                EasyAlertDialogFragment.newInstance().center(true).items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        // The loading dialog stays up until one of the two subscriber callbacks
                        // below closes it with dismissCurrent.
                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);
                        // Observable.just("") only starts the chain; the map step does the
                        // blocking HTTP post, which subscribeOn(io) keeps off the main thread.
                        Observable.just("").map(new Function<String, EasyObjectEvent<WiFiPrinter>>() {
                            @Override
                            public EasyObjectEvent<WiFiPrinter> apply(String o) throws Throwable {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("storeId", StoreUtils.getStoreId(activity));
                                params.put("type", type);
                                // The item index is zero-based, so which 0, 1 and 2 send
                                // printTimes "1", "2" and "3", matching the labels.
                                params.put("printTimes", (which + 1) + "");
                                return EasyHttp.post(activity)
                                        .url("/api/common/printerUpdate")
                                        .params(params)
                                        .executeToEasyObject(WiFiPrinter.class);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<EasyObjectEvent<WiFiPrinter>>() {
                                    @Override
                                    public void accept(EasyObjectEvent<WiFiPrinter> response) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        // Code 0 marks success; only the print-times text is
                                        // refreshed, and it comes from the value the server
                                        // returns, not from the picked item.
                                        if (response.code == 0) {
                                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_times, response.data.getPrintTimes() + "");
                                        } else {
                                            // On a non-zero code the server message is shown and
                                            // logged, and the row keeps its old text.
                                            ToastUtils.show(activity, response.message);
                                            LogUtils.e(response.message);
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        // A network or parse failure only closes the loading
                                        // dialog; no message is shown and neither row changes.
                                        LoadingDialogFragment.dismissCurrent(activity);
                                    }
                                });
                    }
                }).show(activity);
            }
        });

        // When-user-take row: item 0 is the "_1" string and item 1 is the "_0" string, so list
        // order runs opposite to the suffix.
        ViewFindUtils.setOnClickListener(view, R.id.printer_setting_print_print_when_user_take_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CharSequence> items = new ArrayList<>();
                items.add(activity.getString(R.string.printer_setting_print_print_when_user_take_1));
                items.add(activity.getString(R.string.printer_setting_print_print_when_user_take_0));
                EasyAlertDialogFragment.newInstance().center(true).items(items, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);
                        Observable.just("").map(new Function<String, EasyObjectEvent<WiFiPrinter>>() {
                            @Override
                            public EasyObjectEvent<WiFiPrinter> apply(String o) throws Throwable {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("storeId", StoreUtils.getStoreId(activity));
                                params.put("type", type);
                                // Maps the index back to the suffix: which 0 sends "1" and which 1
                                // sends "0".
                                params.put("printWhenUserTake", which == 0 ? "1" : "0");
                                return EasyHttp.post(activity)
                                        .url("/api/common/printerUpdate")
                                        .params(params)
                                        .executeToEasyObject(WiFiPrinter.class);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<EasyObjectEvent<WiFiPrinter>>() {
                                    @Override
                                    public void accept(EasyObjectEvent<WiFiPrinter> response) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        if (response.code == 0) {
                                            // Unlike the print-times handler, this success path
                                            // refreshes both rows from the returned printer.
                                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_times, response.data.getPrintTimes() + "");
                                            // The label is looked up by a resource name built from
                                            // the returned value; 0 gives
                                            // "printer_setting_print_print_when_user_take_0", and
                                            // the "_1" string id is passed as the default.
                                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_when_user_take, ResourceUtils.getStringId(activity, "printer_setting_print_print_when_user_take_" + response.data.getPrintWhenUserTake(), R.string.printer_setting_print_print_when_user_take_1));
                                        } else {
                                            ToastUtils.show(activity, response.message);
                                            LogUtils.e(response.message);
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                    }
                                });
                    }
                }).show(activity);
            }
        });

    }

    /**
     * Loads the current settings from the server as part of data init, so both rows start from
     * server values.
     */
    @Override
    public void onInitData() {
        super.onInitData();
        printDetail();
    }

    /**
     * Fetches this store's settings for the current type and fills the print-times and
     * when-user-take rows. Success, error-code and failure are handled the same way as in the
     * second row's update handler.
     */
    public void printDetail() {
        // Uses the loading text, while the two edits use the updating text.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_loading).show(activity);
        Observable.just("").map(new Function<String, EasyObjectEvent<WiFiPrinter>>() {
            @Override
            public EasyObjectEvent<WiFiPrinter> apply(String o) throws Throwable {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("storeId", StoreUtils.getStoreId(activity));
                map.put("type", type);
                return EasyHttp.post(activity)
                        .url("/api/common/printerInfo")
                        .params(map)
                        .executeToEasyObject(WiFiPrinter.class);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyObjectEvent<WiFiPrinter>>() {
                    @Override
                    public void accept(EasyObjectEvent<WiFiPrinter> response) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 marks success; any other code leaves both rows as they were and
                        // only shows and logs the message.
                        if (response.code == 0) {
                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_times, response.data.getPrintTimes() + "");
                            ViewFindUtils.setText(view, R.id.printer_setting_print_print_when_user_take, ResourceUtils.getStringId(activity, "printer_setting_print_print_when_user_take_" + response.data.getPrintWhenUserTake(), R.string.printer_setting_print_print_when_user_take_1));
                        } else {
                            ToastUtils.show(activity, response.message);
                            LogUtils.e(response.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request closes the dialog and leaves both rows with their
                        // layout defaults.
                        LoadingDialogFragment.dismissCurrent(activity);
                    }
                });
    }
}
