/*
 * Lets a store manager register a cloud ticket printer with the backend. onCreate reads the "type"
 * extra and builds a form with a default brand. It also wires two click handlers. The brand picker
 * writes the chosen brand's label into the brand view and its code string into that view's tag,
 * and shows or hides the key row. The confirm handler validates the serial and key, posts every
 * field to the server off the main thread, and closes the screen when the reply code is zero. The
 * brand view's tag is the state the picker and the confirm handler share.
 */
package cn.drabevex.queue.ui.printer;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.collection.ArrayMap;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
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

public class WiFiPrinterAddActivity extends EasyActivity {
    protected TitleBar mTitleBar;
    /**
     * Set once in onCreate, then sent as the "type" request parameter. It also picks the title:
     * only the exact value "ticket" gets the ticket title, and any other value gets the WiFi
     * ticket title.
     */
    protected String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to "wifi_ticket" when the launching intent carries no "type" extra, so the
        // default screen uses the WiFi title.
        this.type = BundleUtils.getExtra(getIntent(), "type", "wifi_ticket");
        setContentView(R.layout.wifi_printer_add_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(TextUtils.equals(type, "ticket") ? R.string.printer_setting_ticket_title : R.string.printer_setting_wifi_ticket_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // A red asterisk is prepended to each of the three required-field labels: brand, serial
        // and key.
        ViewFindUtils.setText(view, R.id.printer_brand_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.printer_brand)));
        ViewFindUtils.setText(view, R.id.printer_sn_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.printer_sn)));
        ViewFindUtils.setText(view, R.id.printer_key_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.printer_key)));
        // The initial state matches picker choice 1 (spyun, key row shown). The confirm handler
        // reads this tag, so it must be set even if the user never opens the picker.
        ViewFindUtils.setText(view, R.id.printer_brand, R.string.printer_brand_spyun);
        ViewFindUtils.setTag(view, R.id.printer_brand, "spyun");
        ViewFindUtils.setVisible(view, R.id.printer_key_layout, true);
        ViewFindUtils.setOnClickListener(view, R.id.printer_brand, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order here must match the index checks below: 0 xpyun, 1 spyun, 2 feieyun, 3
                // dqyun. Reordering the list without changing those branches would store the wrong
                // brand code under a label.
                List<String> list = new ArrayList<>();
                list.add(activity.getString(R.string.printer_brand_xpyun));
                list.add(activity.getString(R.string.printer_brand_spyun));
                list.add(activity.getString(R.string.printer_brand_feieyun));
                list.add(activity.getString(R.string.printer_brand_dqyun));
                // The dialog title reuses the brand label with its full-width colon removed.
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.printer_brand).replace("：", ""))
                        .items(list, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment fragment, int i) {
                                // Each branch sets the visible label, the brand code in the tag,
                                // and the key row's visibility together. Only index 0 (xpyun)
                                // hides the key row, matching the key check in the confirm
                                // handler.
                                if (i == 0) {
                                    ViewFindUtils.setText(view, R.id.printer_brand, list.get(i));
                                    ViewFindUtils.setTag(view, R.id.printer_brand, "xpyun");
                                    ViewFindUtils.setVisible(view, R.id.printer_key_layout, false);
                                }
                                if (i == 1) {
                                    ViewFindUtils.setText(view, R.id.printer_brand, list.get(i));
                                    ViewFindUtils.setTag(view, R.id.printer_brand, "spyun");
                                    ViewFindUtils.setVisible(view, R.id.printer_key_layout, true);
                                }
                                if (i == 2) {
                                    ViewFindUtils.setText(view, R.id.printer_brand, list.get(i));
                                    ViewFindUtils.setTag(view, R.id.printer_brand, "feieyun");
                                    ViewFindUtils.setVisible(view, R.id.printer_key_layout, true);
                                }
                                if (i == 3) {
                                    ViewFindUtils.setText(view, R.id.printer_brand, list.get(i));
                                    ViewFindUtils.setTag(view, R.id.printer_brand, "dqyun");
                                    ViewFindUtils.setVisible(view, R.id.printer_key_layout, true);
                                }
                            }
                        }).show(activity);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.printer_add_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission runs only when a user is logged in and both store checks pass;
                // otherwise this handler does nothing further.
                if (UserBaseUtils.getCurUser(activity) != null && StoreUtils.checkStore(activity) && StoreUtils.isStoreManage(activity)) {
                    String printerBrandName = ViewFindUtils.getText(view, R.id.printer_brand).toString();
                    // The brand code sent to the server comes from the tag. The visible label is
                    // only used to build the printer name.
                    String printerBrand = ViewFindUtils.getTag(view, R.id.printer_brand).toString();
                    String printerSn = ViewFindUtils.getText(view, R.id.printer_sn).toString();
                    // The key is read even when its row is hidden, so for xpyun any text typed
                    // before switching brands is still sent.
                    String printerKey = ViewFindUtils.getText(view, R.id.printer_key).toString();
                    // An empty serial shows a notice, focuses the field, and returns before the
                    // loading dialog appears.
                    if (TextUtils.isEmpty(printerSn)) {
                        EasyAlertDialogFragment.newInstance().center(true)
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .message(R.string.printer_sn_hint)
                                .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                .show(activity);
                        ViewFindUtils.findView(view, R.id.printer_sn).requestFocus();
                        return;
                    }
                    // xpyun printers need no key
                    if ((TextUtils.isEmpty(printerKey) && !TextUtils.equals(printerBrand, "xpyun"))) {
                        // For every brand except xpyun, an empty key stops submission the same way
                        // the serial check does.
                        EasyAlertDialogFragment.newInstance().center(true)
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .message(R.string.printer_key_hint)
                                .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                .show(activity);
                        ViewFindUtils.findView(view, R.id.printer_key).requestFocus();
                        return;
                    }
                    LogUtils.e(printerBrand);
                    LogUtils.e(printerSn);
                    // The loading dialog opens before the request, and both the success and error
                    // consumers dismiss it.
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                    // A single dummy emission is used only to run the synchronous HTTP call inside
                    // map on the io scheduler. The result is then delivered on the main thread,
                    // where dialogs and toasts are touched.
                    Observable.just("").map(new Function<String, EasyBaseEvent>() {
                        @Override
                        public EasyBaseEvent apply(String s) throws Throwable {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("storeId", StoreUtils.getStoreId(activity));
                            map.put("type", type);
                            map.put("printerBrand", printerBrand);
                            map.put("printerSn", printerSn);
                            map.put("printerKey", printerKey);
                            // The display name joins the brand label and the serial with a hyphen;
                            // for example, label "A" and serial "123" give "A-123".
                            map.put("name", printerBrandName + "-" + printerSn);
                            // This call returns its result directly, so it blocks the io thread
                            // until the server replies.
                            EasyBaseEvent baseEvent = EasyHttp.post(activity)
                                    .url("/api/common/printerAdd")
                                    .params(map)
                                    .executeToEasyBase();
                            return baseEvent;
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent baseEvent) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // The server's message is shown as a toast whatever the code
                                    // is.
                                    ToastUtils.show(activity, baseEvent.message);
                                    // Code 0 means the printer was added, so the screen closes.
                                    // Any other code keeps the form open so the user can correct
                                    // it.
                                    if (baseEvent.code == 0) {
                                        activity.onBackClick();
                                    } else {
                                        LogUtils.e(baseEvent.message);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    // On a failed request only the loading dialog is dismissed. No
                                    // message is shown, and the form stays as entered.
                                    LoadingDialogFragment.dismissCurrent(activity);
                                }
                            });
                }
            }
        });
    }
}
