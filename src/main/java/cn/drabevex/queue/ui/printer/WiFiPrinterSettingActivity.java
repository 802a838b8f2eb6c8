/*
 * Shows a store's Wi-Fi printers for one print type as a pull-to-refresh list, and lets the user
 * test-print, delete, add, or open the content and print settings of each entry. onResume only
 * proceeds for a logged-in user, then calls onRefresh, which posts the store id and type to the
 * printer-list endpoint on an IO thread and hands the result to onEventMainThread on the main
 * thread. onEventMainThread fills the adapter, writes each printer's settings into local config
 * through WiFiPrinterUtils under the screen's type, and wires the footer tip from the response's
 * extra object. The type field, read from the launching intent, is shared by the title, every
 * request and every local config write.
 */
package cn.drabevex.queue.ui.printer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.special.Special;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements OnRefreshListener so that the swipe gesture on mRefreshLayout calls onRefresh, the
 * same method used on resume, after a delete and by the retry listener.
 */
public class WiFiPrinterSettingActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected CommonHeaderFooterAdapter<WiFiPrinter> mAdapter;
    protected LoadingLayout mLoadingLayout;
    protected RecyclerView mRecyclerView;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    /**
     * Inflated once in onCreate and added to the adapter as its footer; each successful load
     * rewires its tip view rather than inflating a new one.
     */
    protected View footer;
    /**
     * The empty initial value is always replaced in onCreate by the intent extra, or by
     * "wifi_ticket" when the extra is absent.
     */
    protected String type = "";
    /**
     * Replaced on every load whose extra is a JsonObject; the footer click reads it at click time,
     * so a null value makes the click do nothing.
     */
    protected Special buyTipSpecial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setTitle, because the title choice below depends on this value.
        type = BundleUtils.getExtra(activity.getIntent(), "type", "wifi_ticket");
        setContentView(cn.drabevex.android.R.layout.common_list_recyclerview_activity);

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // Only the exact value "ticket" selects the ticket title; every other value, including the
        // "wifi_ticket" default, gets the Wi-Fi ticket title.
        mTitleBar.setTitle(TextUtils.equals(type, "ticket") ? R.string.printer_setting_ticket_title : R.string.printer_setting_wifi_ticket_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mAdapter = new CommonHeaderFooterAdapter<WiFiPrinter>(activity, R.layout.wifi_printer_setting_item) {

            @Override
            public void convert(ViewHolder holder, WiFiPrinter item, int pos) {
                holder.setText(R.id.printer_setting_item_type_name, item.getTypeName());
                holder.setText(R.id.printer_setting_item_name, getString(R.string.printer_name)+item.getName());
                holder.setText(R.id.printer_setting_item_printer_sn, getString(R.string.printer_sn) + item.getPrinterSn());
                holder.setVisible(R.id.printer_setting_item_test, !TextUtils.isEmpty(item.getPrinterSn()));
                holder.setVisible(R.id.printer_setting_item_content_setting, !TextUtils.isEmpty(item.getPrinterSn()));
                holder.setVisible(R.id.printer_setting_item_print_setting, !TextUtils.isEmpty(item.getPrinterSn()));
                holder.setVisible(R.id.printer_setting_item_del, !TextUtils.isEmpty(item.getPrinterSn()));
                holder.setVisible(R.id.printer_setting_item_add, TextUtils.isEmpty(item.getPrinterSn()));
                holder.setOnClickListener(R.id.printer_setting_item_test, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sn check repeats the visibility rule, so a click on a recycled view
                        // whose row has no sn does nothing.
                        if (!TextUtils.isEmpty(item.getPrinterSn())) {
                            LoadingDialogFragment.newInstance().text(R.string.printer_setting_printing).show(activity);
                            // just("") is only a trigger: the blocking HTTP post runs inside map
                            // on the IO scheduler, and the result is delivered on the main thread.
                            Observable.just("").map(new Function<String, EasyBaseEvent>() {
                                        @Override
                                        public EasyBaseEvent apply(String s) throws Throwable {
                                            ArrayMap<String, String> params = new ArrayMap<>();
                                            params.put("storeId", StoreUtils.getStoreId(activity));
                                            // Sends the screen-level type, while the settings and
                                            // add screens below are launched with item.getType().
                                            params.put("type", type);
                                            params.put("printerBrand", item.getPrinterBrand());
                                            params.put("printerSn", item.getPrinterSn());
                                            params.put("content", "<BR><BR><C><L1>测试打印</L1></C><BR><BR>");
                                            return EasyHttp.post(activity).url("/api/common/printerPrint").params(params).executeToEasyBase();
                                        }
                                    }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer<EasyBaseEvent>() {
                                        @Override
                                        public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            // The server message is shown whatever its code. The
                                            // error consumer below only closes the dialog and
                                            // shows no toast.
                                            ToastUtils.show(activity, easyBaseEvent.message);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                        }
                                    });
                        }
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_content_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(item.getPrinterSn())) {
                            // Passes the item's type, type name and sn; the content screen reads
                            // "type" for its local config key set and "typeName" for its title.
                            activity.startActivity(new Intent(activity, WiFiPrinterSettingContentActivity.class)
                                    .putExtra("type", item.getType())
                                    .putExtra("typeName", item.getTypeName())
                                    .putExtra("printerSn", item.getPrinterSn()));
                        }
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_print_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(item.getPrinterSn())) {
                            activity.startActivity(new Intent(activity, WiFiPrinterSettingPrintActivity.class)
                                    .putExtra("type", item.getType())
                                    .putExtra("typeName", item.getTypeName())
                                    .putExtra("printerSn", item.getPrinterSn()));
                        }
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No sn check here, since this button is visible only when the sn is
                        // empty; the add screen gets the slot's type and type name.
                        activity.startActivity(new Intent(activity, WiFiPrinterAddActivity.class)
                                .putExtra("type", item.getType())
                                .putExtra("typeName", item.getTypeName())
                        );
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(item.getPrinterSn())) {
                            // Deletion happens only through the positive button, after the user
                            // confirms.
                            EasyAlertDialogFragment.newInstance().center(true)
                                    .title(R.string.printer_setting_del)
                                    .content(R.string.printer_setting_del_tips)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment fragment, int which) {
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_deleting).show(activity);
                                            Observable.just("").map(new Function<String, EasyBaseEvent>() {
                                                        @Override
                                                        public EasyBaseEvent apply(String s) throws Throwable {
                                                            ArrayMap<String, String> params = new ArrayMap<>();
                                                            params.put("storeId", StoreUtils.getStoreId(activity));
                                                            params.put("type", type);
                                                            params.put("printerBrand", item.getPrinterBrand());
                                                            params.put("printerSn", item.getPrinterSn());
                                                            return EasyHttp.post(activity).url("/api/common/printerDelete").params(params).executeToEasyBase();
                                                        }
                                                    }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Consumer<EasyBaseEvent>() {
                                                        @Override
                                                        public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            // Reloads the list after any response delivered to
                                                            // this consumer, whatever its code, so the row
                                                            // reflects the server state.
                                                            onRefresh();
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                        }
                                                    });
                                        }
                                    })
                                    .negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                                    .show(activity);
                        }
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Wired after the adapter is set, so a refresh can never populate a RecyclerView without
        // an adapter.
        mRefreshLayout.setOnRefreshListener(this);

        // Inflated with a null parent; the adapter attaches it as a footer row below all printer
        // rows.
        footer = LayoutInflater.from(activity).inflate(R.layout.wifi_printer_setting_footer, null);
        mAdapter.addFooterView(footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against running the login check and the reload on an activity already being torn
        // down.
        if(isDestroyed()) {
            return;
        }
        // With no current user the loading layout shows a login button. After the login screen
        // returns, this activity resumes and this check runs again, so the list loads once a user
        // exists.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        } else {
            // Reloading on every resume means returning from the add, content or print-setting
            // screens shows fresh data without extra wiring.
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Skips the request when the activity is gone, since the callbacks would touch its views.
        if(ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The spinner is switched off in onEventMainThread on both the success and the failure
        // path.
        mRefreshLayout.setRefreshing(true);
        Observable.just("").map(new Function<String, EasyListEvent<WiFiPrinter>>() {
                    @Override
                    public EasyListEvent<WiFiPrinter> apply(String s) throws Throwable {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("storeId", StoreUtils.getStoreId(activity));
                        // The list endpoint takes the key "types", while the print and delete
                        // requests send "type".
                        params.put("types", type);
                        return EasyHttp.post(activity)
                                .url("/api/common/printerList")
                                .params(params)
                                .executeToEasyList(WiFiPrinter.class);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyListEvent<WiFiPrinter>>() {
                    @Override
                    public void accept(EasyListEvent<WiFiPrinter> easyListEvent) throws Throwable {
                        onEventMainThread(easyListEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure becomes an event with code -1, the throwable message, an empty
                        // list and a null extra. onEventMainThread therefore handles it through
                        // the same path: the printer loop runs zero times and the footer is left
                        // as it was.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    /**
     * Both callers in this class pass refreshType 1; the spinner and loading indicators are reset
     * before the destroyed check so they stop even if the activity is gone.
     */
    public void onEventMainThread(EasyListEvent<WiFiPrinter> event, int refreshType) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if(ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // setPageItems receives the result code, message and list together with a retry listener
        // that simply calls onRefresh again.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, refreshType, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        // Relies on event.list being non-null; the failure path supplies an empty list for that
        // reason.
        for (WiFiPrinter printer: event.list) {
            if(printer.getContentSetting() != null && printer.getContentSetting().size() > 0) {
                for (Map<String, String> map: printer.getContentSetting()) {
                    // For each content-setting entry only its "key" is read. The local value for
                    // that key is read with true passed in and written straight back, so the
                    // server's value for the entry is not applied here.
                    WiFiPrinterUtils.setWiFiConfig(activity, type, map.get("key"), WiFiPrinterUtils.getWiFiConfig(activity, type, map.get("key"), true));
                }
            }
            // These three settings overwrite local config from the server. With several printers
            // in the list, every printer writes under the same type, so the last printer's values
            // are the ones kept.
            WiFiPrinterUtils.setWiFiConfig(activity, type, "cutType", printer.getCutType());
            WiFiPrinterUtils.setWiFiConfig(activity, type, "paperWidth", printer.getPaperWidth());
            WiFiPrinterUtils.setWiFiConfig(activity, type, "printTimes", printer.getPrintTimes());
        }
        // The footer is touched only when extra is a JsonObject; a null or other extra leaves the
        // previous listener, text and visibility in place.
        if(event.extra instanceof JsonObject) {
            buyTipSpecial = GsonUtils.fromJson(((JsonObject) event.extra).getAsJsonObject("buyTipSpecial"), Special.class);
            // Replaced on every load; the listener reads buyTipSpecial when clicked, not when it
            // is set.
            ViewFindUtils.setOnClickListener(footer, R.id.printer_setting_footer_tips, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(buyTipSpecial != null) {
                        String title = buyTipSpecial.getTitle();
                        // This local type shadows the activity's type field inside the listener
                        // and holds the tip's own type.
                        String type = buyTipSpecial.getType();
                        String action = buyTipSpecial.getAction();
                        String args = buyTipSpecial.getArgs();
                        String appid = buyTipSpecial.getAppid();
                        String ghid = buyTipSpecial.getGhid();
                        EasyTypeAction.startAction(activity, title, type, action, args, appid, ghid);
                    }
                }
            });
            // The tip is hidden whenever EasyPreferences.isStoreVerify returns true, even when
            // buyTipSpecial is present.
            ViewFindUtils.setVisible(footer, R.id.printer_setting_footer_tips, !EasyPreferences.isStoreVerify(activity));
            // An absent tip yields empty text rather than passing null to setText.
            ViewFindUtils.setText(footer, R.id.printer_setting_footer_tips, buyTipSpecial == null ? "" : buyTipSpecial.getTitle());
            ViewFindUtils.setTextColorRes(footer, R.id.printer_setting_footer_tips, R.color.easy_action_color);
        }
    }
}
