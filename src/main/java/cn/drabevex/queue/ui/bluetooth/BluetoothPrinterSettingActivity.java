/*
 * Lists the printers the server reports for one print type and lets the user connect to each over
 * Bluetooth, open its content or print settings, or go to printer discovery. onResume chooses
 * between a login prompt and onRefresh, which fetches the list off the main thread and hands it to
 * onEventMainThread. That method fills the adapter, copies each printer's cut type, paper width
 * and print count into local Bluetooth config under this page's type, and sets up the footer tip.
 * The field actionBluetoothSettings carries state from a discovery click to the next onResume, so
 * coming back from the system Bluetooth settings opens discovery instead of reloading the list.
 */
package cn.drabevex.queue.ui.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import cn.drabevex.easyandroid.easypermission.EasyPermission;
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

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

public class BluetoothPrinterSettingActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener {
    protected LoadingLayout mLoadingLayout;
    protected RecyclerView mRecyclerView;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    protected CommonHeaderFooterAdapter<BluetoothPrinter> mAdapter;
    /**
     * Print type passed to the list request, the connection helpers and every config write;
     * onCreate replaces the empty default with the "type" extra or "ticket".
     */
    protected String type = "";
    protected View footer;
    /**
     * Tip parsed from the list response's extra data; it stays null until a response with a JSON
     * object extra arrives, and the footer click does nothing while it is null.
     */
    protected Special buyTipSpecial;
    /**
     * Set to "1" only just before the system Bluetooth settings screen is opened; onResume checks
     * it, clears it to "" and opens discovery if Bluetooth is now on.
     */
    protected String actionBluetoothSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" extra falls back to "ticket", which also picks the ticket title below;
        // any other value gets the other title.
        type = BundleUtils.getExtra(getIntent(), "type", "ticket");
        setContentView(cn.drabevex.android.R.layout.common_list_recyclerview_activity);
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(TextUtils.equals(type, "ticket") ? R.string.printer_setting_ticket_title : R.string.printer_setting_wifi_ticket_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        mAdapter = new CommonHeaderFooterAdapter<BluetoothPrinter>(activity, R.layout.bluetooth_printer_setting_item) {
            @Override
            public void convert(ViewHolder holder, final BluetoothPrinter item, int position) {
                holder.setText(R.id.printer_setting_item_type_name, item.getTypeName());
                // The connected or not-connected suffix comes from whether a printer for this
                // page's type is connected, not from this row's address, so every row shows the
                // same status.
                holder.setText(R.id.printer_setting_item_name, getString(R.string.printer_name) + item.getName() + activity.getString(BluetoothPrinterUtils.isPrinterDeviceConnected(type) ? R.string.printer_setting_connect_1 : R.string.printer_setting_connect_2));
                holder.setText(R.id.printer_setting_item_device_id, getString(R.string.printer_mac) + item.getDeviceId());
                // Rows without a device address hide connect, content settings and print settings;
                // each click handler also checks the address again before acting.
                holder.setVisible(R.id.printer_setting_item_connect, !TextUtils.isEmpty(item.getDeviceId()));
                holder.setVisible(R.id.printer_setting_item_content_setting, !TextUtils.isEmpty(item.getDeviceId()));
                holder.setVisible(R.id.printer_setting_item_print_setting, !TextUtils.isEmpty(item.getDeviceId()));

                holder.setOnClickListener(R.id.printer_setting_item_connect, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(item.getDeviceId())) {
                            // The loading dialog is not cancelable, so it stays until the connect
                            // callback dismisses it; the row's address is then used as the remote
                            // device's MAC.
                            LoadingDialogFragment.newInstance().text(R.string.printer_setting_connecting).cancelable(false).show(activity);
                            final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(item.getDeviceId());
                            BluetoothPrinterUtils.connectPrinterDevice(activity, device, type, new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    if (aBoolean) {
                                        // The address is saved for this type only after a
                                        // successful connect, then a test page is printed; the
                                        // success toast waits for printHello's callback, while the
                                        // rows are redrawn at once so the connection text updates.
                                        BluetoothPrinterUtils.setPrinterAddress(activity, type, device.getAddress());

                                        BluetoothPrinterUtils.printHello(activity, device, type, new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, R.string.printer_setting_connect_success);
                                            }
                                        });
                                        notifyDataSetChanged();
                                    } else {
                                        // On failure nothing is saved and only an alert is shown.
                                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.printer_setting_connect_fail).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                    }
                                }
                            });
                        }
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_content_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(item.getDeviceId())) {
                            // Passes the row's own type rather than the page's type field, plus
                            // its type name, which the content page uses in its title.
                            activity.startActivity(new Intent(activity, BluetoothPrinterSettingContentActivity.class).putExtra("type", item.getType()).putExtra("typeName", item.getTypeName()));
                        }
                    }
                });
                holder.setOnClickListener(R.id.printer_setting_item_print_setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(item.getDeviceId())) {
                            activity.startActivity(new Intent(activity, BluetoothPrinterSettingPrintActivity.class).putExtra("type", item.getType()).putExtra("typeName", item.getTypeName()));
                        }
                    }
                });

                holder.setOnClickListener(R.id.printer_setting_item_discovery, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From Android 12 on, scan and connect are runtime permissions that must
                        // be granted before discovery; on older versions discovery opens directly.
                        // A denial does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            EasyPermission.with(activity)
                                    .permissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
                                    .askAlertShowOnce(true)
                                    .askAlertContent(R.string.queue_easypermission_bluetooth)
                                    .neverAskAlertContent(R.string.queue_easypermission_bluetooth)
                                    .start(new EasyPermission.PermissionCallback() {
                                        @Override
                                        public void onPermissionGranted(int requestCode, String[] permissions) {
                                            // A device with no Bluetooth adapter at all skips the
                                            // settings detour and goes straight to discovery.
                                            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                                            // Bluetooth present but switched off: send the user to the system settings first
                                            if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                                                ToastUtils.show(activity, R.string.printer_setting_open_bluetooth_first);
                                                actionBluetoothSettings = "1";
                                                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                                activity.startActivity(intent);
                                            } else {
                                                activity.startActivity(new Intent(activity, BluetoothPrinterDiscoveryActivity.class));
                                            }
                                        }

                                        @Override
                                        public void onPermissionDenied(int requestCode, String[] permissions) {

                                        }
                                    });
                        } else {
                            activity.startActivity(new Intent(activity, BluetoothPrinterDiscoveryActivity.class));
                        }
                    }
                });

            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);

        // The footer is inflated without a parent and added once; its tip text, color, visibility
        // and click are filled only when a list response carries a JSON object extra.
        footer = LayoutInflater.from(activity).inflate(R.layout.bluetooth_printer_setting_footer, null);
        mAdapter.addFooterView(footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDestroyed()) {
            // Coming back from the system Bluetooth settings: the flag is cleared first so this
            // runs once; if Bluetooth is still off nothing happens, otherwise discovery opens.
            // Both branches return before the login check, so the list is not reloaded on that
            // resume.
            if (TextUtils.equals(actionBluetoothSettings, "1")) {
                actionBluetoothSettings = "";
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                    return;
                }
                activity.startActivity(new Intent(activity, BluetoothPrinterDiscoveryActivity.class));
                return;
            }
            // Without a logged-in user the loading layout shows a login button that starts the
            // login activity by class name through EasyTypeAction, and no list is loaded.
            if (UserBaseUtils.getCurUser(activity, false) == null) {
                mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                    }
                });
            } else {
                mLoadingLayout.hide();
                // A logged-in user reloads the list on every resume, so changes made on the pages
                // opened from here show when the user comes back.
                onRefresh();
            }
        }
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Observable.just("") only triggers the map, which runs the blocking POST on the io
        // scheduler; the result is observed on the main thread. An error becomes an EasyListEvent
        // with code -1, the throwable's message and an empty list, so onEventMainThread handles
        // both outcomes and the spinner always stops.
        Observable.just("").map(new Function<String, EasyListEvent<BluetoothPrinter>>() {
            @Override
            public EasyListEvent<BluetoothPrinter> apply(String s) throws Throwable {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("types", type);
                return EasyHttp.post(activity).url("/api/common/bluetoothList").params(params).executeToEasyList(BluetoothPrinter.class);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<BluetoothPrinter>>() {
            @Override
            public void accept(EasyListEvent<BluetoothPrinter> result) throws Throwable {
                onEventMainThread(result, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyListEvent<BluetoothPrinter>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
            }
        });
    }

    /**
     * onRefresh always passes page 1 here; the refresh and loading indicators are stopped before
     * the destroyed check, so they stop even if the activity is gone.
     */
    public void onEventMainThread(EasyListEvent<BluetoothPrinter> event, int page) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (!ActivityUtils.isDestroyed(activity)) {
            // The adapter receives the code, message and list along with the loading and refresh
            // layouts; the listener it gets retries by calling onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });

            for (BluetoothPrinter printer : event.list) {
                if (printer.getContentSetting() != null && printer.getContentSetting().size() > 0) {
                    // For each content key the server lists, the current local value (true when
                    // unset) is read and written back, so the key gets stored locally while its
                    // on/off state stays as the user set it; the server's value in the map is not
                    // used.
                    for (Map<String, String> map : printer.getContentSetting()) {
                        BluetoothPrinterUtils.setBluetoothConfig(activity, type, map.get("key"), BluetoothPrinterUtils.getBluetoothConfig(activity, type, map.get("key"), true));
                    }
                }
                // Cut type, paper width and print count are overwritten from the server. Every
                // write uses this page's type, not the printer's, so with several printers the
                // last one's values remain.
                BluetoothPrinterUtils.setBluetoothConfig(activity, type, "cutType", printer.getCutType());
                BluetoothPrinterUtils.setBluetoothConfig(activity, type, "paperWidth", printer.getPaperWidth());
                BluetoothPrinterUtils.setBluetoothConfig(activity, type, "printTimes", printer.getPrintTimes());
            }
            // The footer is only touched when extra is a JSON object; otherwise it keeps whatever
            // the last such response set.
            if (event.extra instanceof JsonObject) {
                buyTipSpecial = GsonUtils.fromJson(((JsonObject) event.extra).getAsJsonObject("buyTipSpecial"), Special.class);
                ViewFindUtils.setOnClickListener(footer, R.id.printer_setting_footer_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buyTipSpecial != null) {
                            String title = buyTipSpecial.getTitle();
                            // This local type shadows the activity's type field and holds the
                            // tip's action type.
                            String type = buyTipSpecial.getType();
                            String action = buyTipSpecial.getAction();
                            String args = buyTipSpecial.getArgs();
                            String appid = buyTipSpecial.getAppid();
                            String ghid = buyTipSpecial.getGhid();
                            EasyTypeAction.startAction(activity, title, type, action, args, appid, ghid);
                        }
                    }
                });
                // The tip shows only when one was parsed and the store-verify preference is off;
                // with no tip its text is also set empty.
                ViewFindUtils.setVisible(footer, R.id.printer_setting_footer_tips, !EasyPreferences.isStoreVerify(activity) && buyTipSpecial != null);
                ViewFindUtils.setText(footer, R.id.printer_setting_footer_tips, buyTipSpecial != null ? buyTipSpecial.getTitle() : "");
                ViewFindUtils.setTextColorRes(footer, R.id.printer_setting_footer_tips, R.color.easy_action_color);
            }
        }
    }
}
