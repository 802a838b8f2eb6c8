/*
 * Serves as the store home screen: a grid of entries that open store management, calling,
 * printing, help and scanning screens, plus a banner and store/user info refreshed from the
 * server. onViewCreated wires every entry to onClick and sets entry visibility. onResume fetches
 * store data on an IO thread and applies it on the main thread, updating cached store, owner and
 * user info. onClick gates each entry by login, store selection and role checks, records an event
 * through AppAgentUtils and starts the target screen. A scan started from onClick is handled in
 * onActivityResult, which sorts the scanned text by URL path; chooser results sent back under
 * codes 1301 or 1101 are posted with the saved scanCode through stateCodeUpdate.
 */
package cn.drabevex.queue.ui.store.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.special.Special;
import cn.drabevex.android.special.SpecialBannerAdapter;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.easypermission.EasyPermission;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.easyandroid.qrcode.ZxingCapture;
import cn.drabevex.easyandroid.qrcode.ZxingCaptureActivity;
import cn.drabevex.easyandroid.util.ArgsParseUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.system.AppUtils;
import cn.drabevex.easyandroid.util.system.LanguageUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.util.weixin.WeixinUtils;
import cn.drabevex.easyandroid.view.banner.EasyBannerLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.call.CallFastActivity;
import cn.drabevex.queue.ui.call.CallHistoryActivity;
import cn.drabevex.queue.ui.call.CallMixedActivity;
import cn.drabevex.queue.ui.call.CallSnapActivity;
import cn.drabevex.queue.ui.printer.WiFiPrinterSettingActivity;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.receive.ReceiveSelfActivity;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreChangeActivity;
import cn.drabevex.queue.ui.store.StoreChooseActivity;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUpdateActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.admin.StoreWebAdminActivity;
import cn.drabevex.queue.ui.store.block.StoreBlockListActivity;
import cn.drabevex.queue.ui.store.code.StoreQRCodeActivity;
import cn.drabevex.queue.ui.store.daping.StoreDapingActivity;
import cn.drabevex.queue.ui.store.employee.StoreEmployeeApplyActivity;
import cn.drabevex.queue.ui.store.employee.StoreEmployeeManageActivity;
import cn.drabevex.queue.ui.store.export.StoreDataExportActivity;
import cn.drabevex.queue.ui.store.weixinmp.StoreWeixinmpActivity;
import cn.drabevex.queue.ui.store.wifi.StoreWiFiQRCodeActivity;
import cn.drabevex.queue.ui.tts.TTSManageActivity;
import cn.drabevex.queue.ui.user.UserComboInfoActivity;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

/**
 * Uses the activity field inherited from EasyFragment as the context for every call, and
 * implements OnClickListener so one method serves all entries.
 */
public class StoreHomeFragment extends EasyFragment implements View.OnClickListener {
    /**
     * Found and titled in onViewCreated; nothing else in this class changes it.
     */
    protected TitleBar mTitleBar;
    /**
     * Banner at the top of the screen; its items are replaced in onResume only when the server
     * returns a non-empty topBannerList.
     */
    protected EasyBannerLayout topBannerView;
    /**
     * Code taken from a dapingCode scan. It is kept between starting a chooser (request 1301 or
     * 1101) and receiving that chooser's result, where it is sent as the code parameter. Each new
     * scan of that kind overwrites it.
     */
    protected String scanCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.store_home_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_home_title);
        topBannerView = ViewFindUtils.findView(view, R.id.store_home_banner_layout);
        topBannerView.setSquareWeight(5, 2);
        // BannerAdapter, defined at the end of this class, loads each Special's banner image with
        // rounded corners.
        topBannerView.setEasyBannerAdapter(new BannerAdapter(activity));

        // Every entry below routes to this fragment's onClick, which tells them apart by view id.
        // An id missing from this list never reaches onClick.
        ViewFindUtils.setOnClickListener(view, R.id.store_add_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_update_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_block_list_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_wifi_qrcode_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_daping_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.web_url_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.receive_self_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_employee_manage_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.queue_manage_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_switch_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_joinin_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_vip_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_mixed_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_fast_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_queue_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_working_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_flow_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_history_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.tts_manage_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.printer_setting_ticket, this);
        ViewFindUtils.setOnClickListener(view, R.id.printer_setting_wifi_ticket, this);
        ViewFindUtils.setOnClickListener(view, R.id.combo_info_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_weixinmp_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_scan_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.help_center_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.kefu_title, this);
        ViewFindUtils.setOnClickListener(view, R.id.store_home_weixinapp, this);

        // The mini-program entry is visible only when the package named here is installed on the
        // device; otherwise it stays hidden and cannot be clicked.
        ViewFindUtils.setVisible(view, R.id.store_home_weixinapp, AppUtils.hasInstall(activity, "com.tencent.mm"));
        // When isStoreVerify returns true, the daping, web admin and employee management entries
        // are hidden; all three read the same flag.
        ViewFindUtils.setVisible(view, R.id.store_daping_title, !EasyPreferences.isStoreVerify(activity));
        ViewFindUtils.setVisible(view, R.id.web_url_title, !EasyPreferences.isStoreVerify(activity));
        ViewFindUtils.setVisible(view, R.id.store_employee_manage_title, !EasyPreferences.isStoreVerify(activity));
        // Shown only when the language string starts with "zh". For example, "zh" or "zh-CN" shows
        // the entry, while "en" hides it.
        ViewFindUtils.setVisible(view, R.id.store_weixinmp_title, LanguageUtils.getLanguage(activity).startsWith("zh"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the network refresh while the fragment is not the page marked visible, so pages
        // hidden in a pager do not each fire a request on resume.
        if (!getUserVisibleHint()) {
            return;
        }

        // Observable.just reads the store id right away on the calling thread. Only the request
        // inside map runs on the IO scheduler, and the result is delivered on the main thread.
        Observable.just(StoreUtils.getStoreId(activity)).map(new Function<String, JsonObject>() {
                    @Override
                    public JsonObject apply(String storeId) throws Throwable {
                        // A null response is swapped for an empty JsonObject because RxJava 3
                        // treats null returned from map as an error. The empty object then fails
                        // the code check below and takes the reset branch.
                        JsonObject response = StoreHttpClient.init(activity, storeId).executeToJson();
                        if (response != null) {
                            return response;
                        } else {
                            return new JsonObject();
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject response) throws Throwable {
                        // A missing code field reads as -1. So an empty or malformed response,
                        // like a non-zero code, only resets the two labels and leaves every cache
                        // untouched.
                        if (GsonUtils.get(response, "code", -1) == 0 && GsonUtils.has(response, "data")) {
                            JsonObject data = GsonUtils.fromJson(response.get("data"), JsonObject.class);
                            // An empty or unparsable banner list leaves the current banner items
                            // in place. Parse exceptions are caught and logged here so that the
                            // store and user info below are still applied.
                            if (GsonUtils.hasJsonArray(data, "topBannerList")) {
                                try {
                                    List<Special> topBannerList = GsonUtils.fromJsonArray(data.get("topBannerList"), Special.class);
                                    if (topBannerList != null && topBannerList.size() > 0) {
                                        topBannerView.setItems(topBannerList);
                                        topBannerView.startLoopWhenMultiple(3000);
                                    }
                                } catch (Exception e) {
                                    LogUtils.e(e, e.getMessage());
                                }
                            }

                            // When storeInfo is present and parses, the store is cached and its
                            // name is appended to both labels at 0.8 relative size. For example, a
                            // store named Alpha gives the call label text followed by "(Alpha)" in
                            // smaller type. If it parses to null, nothing changes.
                            if (GsonUtils.hasJsonObject(data, "storeInfo")) {
                                Store store = GsonUtils.fromJson(data.get("storeInfo"), Store.class);
                                if (store != null) {
                                    StoreUtils.setStoreInfo(activity, store);
                                    ViewFindUtils.setText(view, R.id.store_home_call, new Spanny(activity.getString(R.string.store_home_call)).append("(" + store.getStoreName() + ")", new RelativeSizeSpan(0.8f)));
                                    ViewFindUtils.setText(view, R.id.store_home_title, new Spanny(activity.getString(R.string.store_home_store)).append("(" + store.getStoreName() + ")", new RelativeSizeSpan(0.8f)));
                                }
                            } else {
                                // A success response with no storeInfo clears the cached store and
                                // restores both labels to their plain strings.
                                StoreUtils.setStoreInfo(activity, null);
                                ViewFindUtils.setText(view, R.id.store_home_call, R.string.store_home_call);
                                ViewFindUtils.setText(view, R.id.store_home_title, activity.getString(R.string.store_home_store));
                            }
                            // Without an extra object, both the cached owner and the current user
                            // are left as they were. A missing storeOwner also keeps the
                            // previously cached owner.
                            if (GsonUtils.has(response, "extra")) {
                                JsonObject extra = GsonUtils.fromJson(response.get("extra"), JsonObject.class);
                                if (GsonUtils.hasJsonObject(extra, "storeOwner")) {
                                    UserBase storeOwner = GsonUtils.fromJson(extra.get("storeOwner"), UserBase.class);
                                    StoreUtils.setStoreOwner(activity, storeOwner);
                                }
                                if (GsonUtils.hasJsonObject(extra, "userInfo")) {
                                    UserBase userInfo = GsonUtils.fromJson(extra.get("userInfo"), UserBase.class);
                                    // A present userInfo replaces the current user, while an extra
                                    // object that lacks userInfo logs the user out locally. This
                                    // affects the login check that starts onClick.
                                    UserBaseUtils.setCurUser(activity, userInfo);
                                } else {
                                    UserBaseUtils.clearCurUser(activity);
                                }
                            }
                        } else {
                            // A failed response code resets only the labels. The cached store info
                            // and user are kept.
                            ViewFindUtils.setText(view, R.id.store_home_call, R.string.store_home_call);
                            ViewFindUtils.setText(view, R.id.store_home_title, activity.getString(R.string.store_home_store));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Errors are only logged, so the screen keeps whatever banner, labels and
                        // caches it already had.
                        LogUtils.e(throwable, throwable.getMessage());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Drops clicks that ClickUtils treats as too quick after a previous one, so a double tap
        // does not start a screen twice.
        if (ClickUtils.isFastClick()) {
            return;
        }
        //如果未登录
        if (UserBaseUtils.getCurUser(activity) == null) {
            // Returns without any message of its own, so nothing visible happens on a tap while no
            // user is set.
            return;
        }
        //以下几项无需先选择门店
        if (view.getId() != R.id.store_joinin_title
                && view.getId() != R.id.call_snap_title
                && view.getId() != R.id.tts_manage_title
                && view.getId() != R.id.printer_setting_ticket
                && view.getId() != R.id.help_center_title) {
            //提示选择门店
            if (!StoreUtils.checkStore(activity)) {
                // Exactly five entries skip the store check above: joinin, snap, TTS, Bluetooth
                // printer and help. Every other entry needs checkStore to return true before
                // anything else runs.
                return;
            }
        }
        // The branches below are separate ifs rather than else-ifs; view ids are distinct, so at
        // most one matches. A return inside a branch ends the whole method. Update, export, block
        // list, daping, web admin, employee management and voice setting also require
        // checkStoreManage. VIP and combo info require the owner flag instead.
        if (view.getId() == R.id.store_add_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_ADD_TITLE");
            activity.startActivity(new Intent(activity, StoreAddActivity.class));
        }
        if (view.getId() == R.id.store_update_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_UPDATE_TITLE");
            // This is the only entry that passes the current store id as an extra; the other
            // screens get no store argument from here.
            activity.startActivity(new Intent(activity, StoreUpdateActivity.class).putExtra("storeId", StoreUtils.getStoreId(activity)));
        }
        if (view.getId() == R.id.store_data_export_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_DATA_EXPORT_TITLE");
            activity.startActivity(new Intent(activity, StoreDataExportActivity.class));
        }
        if (view.getId() == R.id.store_block_list_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_BLOCK_LIST_TITLE");
            activity.startActivity(new Intent(activity, StoreBlockListActivity.class));
        }
        if (view.getId() == R.id.store_qrcode_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_QRCODE_TITLE");
            activity.startActivity(new Intent(activity, StoreQRCodeActivity.class));
        }
        if (view.getId() == R.id.store_wifi_qrcode_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_WIFI_QRCODE_TITLE");
            activity.startActivity(new Intent(activity, StoreWiFiQRCodeActivity.class));
        }
        if (view.getId() == R.id.store_daping_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_DAPING_TITLE");
            activity.startActivity(new Intent(activity, StoreDapingActivity.class));
        }
        if (view.getId() == R.id.web_url_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_ADMIN_TITLE");
            activity.startActivity(new Intent(activity, StoreWebAdminActivity.class));
        }
        if (view.getId() == R.id.receive_self_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "RECEIVE_SELF_TITLE");
            activity.startActivity(new Intent(activity, ReceiveSelfActivity.class));
        }
        if (view.getId() == R.id.store_employee_manage_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "EMPLOYEE_MANAGE_TITLE");
            activity.startActivity(new Intent(activity, StoreEmployeeManageActivity.class));
        }
        if (view.getId() == R.id.queue_manage_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "QUEUE_MANAGE_TITLE");
            activity.startActivity(new Intent(activity, QueueManageActivity.class));
        }
        if (view.getId() == R.id.voice_setting_title) {
            if (!StoreUtils.checkStoreManage(activity)) {
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "VOICE_SETTING_TITLE");
            activity.startActivity(new Intent(activity, VoiceSettingSplashActivity.class));
        }
        if (view.getId() == R.id.store_switch_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_CHANGE_TITLE");
            activity.startActivity(new Intent(activity, StoreChangeActivity.class));
        }
        if (view.getId() == R.id.store_joinin_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_JOININ_TITLE");
            activity.startActivity(new Intent(activity, StoreEmployeeApplyActivity.class));
        }
        if (view.getId() == R.id.store_vip_title) {
            // Only an owner flag of exactly 1 continues. Any other value, such as 0, shows the
            // not-owner notice and opens nothing.
            if (StoreUtils.getIsOwner(activity) != 1) {
                EasyAlertDialogFragment.newInstance()
                        .title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_owner)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                        .show(activity);
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_VIP_TITLE");
            activity.startActivity(new Intent(activity, UserStoreVipInfoActivity.class));
        }
        if (view.getId() == R.id.call_mixed_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_MIXED_TITLE");
            activity.startActivity(new Intent(activity, CallMixedActivity.class));
        }
        if (view.getId() == R.id.call_fast_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_FAST_TITLE");
            activity.startActivity(new Intent(activity, CallFastActivity.class));
        }
        if (view.getId() == R.id.call_queue_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_QUEUE_TITLE");
            // The queue screen is reused for several tasks through its action extra: "call",
            // "callWorking" and "callFlow" here, "choose" from a scan. The plain queue management
            // entry passes no action.
            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "call"));
        }
        if (view.getId() == R.id.call_working_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_WORKING_TITLE");
            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "callWorking"));
        }
        if (view.getId() == R.id.call_flow_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_FLOW_TITLE");
            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "callFlow"));
        }
        if (view.getId() == R.id.call_snap_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_SNAP_TITLE");
            activity.startActivity(new Intent(activity, CallSnapActivity.class));
        }
        if (view.getId() == R.id.call_history_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "CALL_HISTORY_TITLE");
            activity.startActivity(new Intent(activity, CallHistoryActivity.class));
        }
        if (view.getId() == R.id.tts_manage_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "TTS_MANAGE_TITLE");
            activity.startActivity(new Intent(activity, TTSManageActivity.class));
        }
        if (view.getId() == R.id.printer_setting_ticket) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "PRINTER_SETTING_TICKET");
            activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
        }
        if (view.getId() == R.id.printer_setting_wifi_ticket) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "PRINTER_SETTING_WIFI_TICKET");
            activity.startActivity(new Intent(activity, WiFiPrinterSettingActivity.class));
        }
        if (view.getId() == R.id.combo_info_title) {
            if (StoreUtils.getIsOwner(activity) != 1) {
                EasyAlertDialogFragment.newInstance()
                        .title(cn.drabevex.android.R.string.dialog_notice)
                        .message(R.string.store_tips_not_owner)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                        .show(activity);
                return;
            }
            AppAgentUtils.onEvent(activity, "STORE_HOME", "COMBO_INFO_TITLE");
            activity.startActivity(new Intent(activity, UserComboInfoActivity.class));
        }
        if (view.getId() == R.id.store_weixinmp_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_WEIXINMP_TITLE");
            activity.startActivity(new Intent(activity, StoreWeixinmpActivity.class));
        }
        if (view.getId() == R.id.store_scan_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_SCAN_TITLE");
            // The camera permission is requested before scanning. Once it is granted, ZxingCapture
            // opens the capture screen and the scanned text later arrives in onActivityResult. If
            // it is denied, only a toast is shown.
            EasyPermission.with(activity)
                    .permissions(Manifest.permission.CAMERA)
                    .askAlertShowOnce(true)
                    .askAlertContent(R.string.queue_easypermission_camera_to_scan)
                    .neverAskAlertContent(R.string.queue_easypermission_camera_to_scan)
                    .start(new EasyPermission.PermissionCallback() {
                        @Override
                        public void onPermissionGranted(int requestCode, String[] perms) {
                            ZxingCapture.create(activity)
                                    .captureActivity(ZxingCaptureActivity.class)
                                    .start();
                        }

                        @Override
                        public void onPermissionDenied(int requestCode, String[] perms) {
                            ToastUtils.show(activity, cn.drabevex.android.R.string.image_selector_permission_camera);
                        }
                    });
        }
        if (view.getId() == R.id.help_center_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "HELP_CENTER_TITLE");
            // Opens help with showNumber set to the string "1".
            activity.startActivity(new Intent(activity, HelpListActivity.class).putExtra("showNumber", "1"));
        }
        if (view.getId() == R.id.kefu_title) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "KEFU_TITLE");
            // Builds a tel: URI from the stored phone_number preference. If the preference is
            // unset, the URI is just "tel:".
            EasyTypeAction.startAction(activity, "", "action", "tel:" + PreferencesUtils.get(activity, "phone_number", ""));
        }
        if (view.getId() == R.id.store_home_weixinapp) {
            AppAgentUtils.onEvent(activity, "STORE_HOME", "STORE_HOME_WEIXINAPP");
            // The current store id is appended as a query value. For example, store id 123 gives
            // "pages/index/index?storeId=123".
            String path = "pages/index/index?storeId=" + StoreUtils.getStoreId(activity);
            WeixinUtils.openMiniprogram(activity, path, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the host activity is destroyed, the result goes straight to super, so no dialog or
        // request is started on a dead activity.
        if (ActivityUtils.isDestroyed(activity)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The fixed code 10051 is passed as the request code. When this yields a result with
        // non-empty text, the scan branches below run and the 1301/1101 branches are not reached
        // for this call.
        IntentResult scanResult = ZxingCapture.parseActivityResult(10051, resultCode, data);
        if (scanResult != null && !TextUtils.isEmpty(scanResult.getContents())) {
            String content = scanResult.getContents();
            // args holds the key/value pairs ArgsParseUtils pulls from the scanned text. The
            // branches below read timestamp, receiveId, xsign, code and type from it by key.
            Map<String, String> args = ArgsParseUtils.parseArgs(content);
            LogUtils.e(scanResult.getContents());
            // This check runs before any URL match, so it applies to every scanned text that
            // carries a timestamp. A code is rejected once it is more than 60,000 ms old. For
            // example, timestamp 1,000,000 at time 1,060,001 gives 1,060,000 < 1,060,001, so it is
            // rejected. Without a timestamp the check is skipped.
            if (!TextUtils.isEmpty(args.get("timestamp")) && Long.parseLong(args.get("timestamp")) + 60 * 1000 < System.currentTimeMillis()) {
                EasyAlertDialogFragment.newInstance()
                        .title(R.string.store_scan_error)
                        .content(R.string.store_scan_error_timestamp)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                        .show(activity);
                return;
            } else if (content.contains("queue-app.example/queue/storeDetail?") || content.contains("queue-alt.example/queue/storeDetail?")) {
                EasyAlertDialogFragment.newInstance()
                        .title(R.string.store_scan_error)
                        .content(R.string.store_scan_error_use_miniapp)
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                        .show(activity);
                return;
            } else if (content.contains("queue-app.example/queue/receiveDetail?") || content.contains("queue-alt.example/queue/receiveDetail?")) {
                // A receive detail code must carry a receiveId. Its signature is then checked over
                // receiveId, timestamp and this app's package name before the login and employee
                // checks.
                if (TextUtils.isEmpty(args.get("receiveId"))) {
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.store_scan_error)
                            .content(R.string.store_scan_error_2)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                            .show(activity);
                    return;
                }
                //检测签名
                if (!XSignUtils.checkXSign(args.get("xsign"), args.get("receiveId"), args.get("timestamp"), activity.getPackageName(), "")) {
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.store_scan_error)
                            .content(R.string.store_scan_error_xsign)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                            .show(activity);
                    return;
                }
                //如果未登录
                if (UserBaseUtils.getCurUser(activity) == null) {
                    return;
                }
                //如果不是门店员工
                if (!StoreUtils.checkStoreEmployee(activity)) {
                    return;
                }
                // Submits the reduce request with person set to the string "4". The server's
                // message is shown in a notice dialog once it answers.
                queueReceiveReduce(args.get("receiveId"), "4", new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(event.message)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
                return;
            } else if (content.contains("queue-app.example/queue/dapingCode?") || content.contains("queue-alt.example/queue/dapingCode?")) {
                // A daping code must carry a code value before the login and employee checks. Its
                // type then picks which chooser opens.
                if (TextUtils.isEmpty(args.get("code"))) {
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.store_scan_error)
                            .content(R.string.store_scan_error_3)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                            .show(activity);
                    return;
                }
                //如果未登录
                if (UserBaseUtils.getCurUser(activity) == null) {
                    return;
                }
                //如果不是门店员工
                if (!StoreUtils.checkStoreEmployee(activity)) {
                    return;
                }
                // Only the types "store" and "queue" act. Any other type returns without a message
                // after passing every check.
                if (TextUtils.equals(args.get("type"), "store")) {
                    scanCode = args.get("code");
                    // Started on the host activity, so the result goes to that activity's
                    // onActivityResult and reaches this method only through it. Request code 1301
                    // is matched below for store results.
                    activity.startActivityForResult(new Intent(activity, StoreChooseActivity.class).putExtra("single", "1"), 1301);
                }
                if (TextUtils.equals(args.get("type"), "queue")) {
                    scanCode = args.get("code");
                    // Request code 1101 is matched below for queue results; scanCode was saved
                    // just before so that the result can be posted with it.
                    activity.startActivityForResult(new Intent(activity, QueueManageActivity.class).putExtra("action", "choose"), 1101);
                }
                return;
            } else if (content.contains("queue-app.example/queue/receiveCode?") || content.contains("queue-alt.example/queue/receiveCode?")) {
                // Receive codes follow the same steps as receive detail codes, but a missing
                // receiveId shows store_scan_error_4 instead.
                if (TextUtils.isEmpty(args.get("receiveId"))) {
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.store_scan_error)
                            .content(R.string.store_scan_error_4)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                            .show(activity);
                    return;
                }
                //检测签名
                if (!XSignUtils.checkXSign(args.get("xsign"), args.get("receiveId"), args.get("timestamp"), activity.getPackageName(), "")) {
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.store_scan_error)
                            .content(R.string.store_scan_error_xsign)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                            .show(activity);
                    return;
                }
                //如果未登录
                if (UserBaseUtils.getCurUser(activity) == null) {
                    return;
                }
                //如果不是门店员工
                if (!StoreUtils.checkStoreEmployee(activity)) {
                    return;
                }
                queueReceiveReduce(args.get("receiveId"), "4", new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(event.message)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
                return;
            } else {
                // Text matching none of the known paths, and without an expired timestamp, is
                // shown as is in a result dialog.
                EasyAlertDialogFragment.newInstance()
                        .title(R.string.store_scan_result)
                        .content(scanResult.getContents())
                        .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                        .show(activity);
            }
        } else if (requestCode == 1301 && resultCode == Activity.RESULT_OK) {
            // The chooser returns the store as a JSON string extra. An empty extra does nothing.
            // Otherwise the saved scanCode is posted with state "type=store&value=<storeId>"; for
            // example, store id 42 gives "type=store&value=42".
            String extraText = BundleUtils.getExtra(data, "store", "");
            if (!TextUtils.isEmpty(extraText)) {
                Store store = GsonUtils.fromJson(extraText, Store.class);
                stateCodeUpdate(scanCode, "type=store&value=" + store.getStoreId(), new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(event.message)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
            }
        } else if (requestCode == 1101 && resultCode == Activity.RESULT_OK) {
            // Mirrors the store branch for queues: the queue JSON extra becomes state
            // "type=queue&value=<queueId>", posted with the same saved scanCode.
            String extraText = BundleUtils.getExtra(data, "queue", "");
            if (!TextUtils.isEmpty(extraText)) {
                Queue queue = GsonUtils.fromJson(extraText, Queue.class);
                stateCodeUpdate(scanCode, "type=queue&value=" + queue.getQueueId(), new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(event.message)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, null)
                                .show(activity);
                    }
                });
            }
        } else {
            // Any other request code, or a cancelled chooser, is left to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 提交 receiveReduce 请求，完成后关闭加载框并回调 consumer
     */
    public void queueReceiveReduce(String receiveId, String person, Consumer<EasyBaseEvent> consumer) {
        // The loading dialog is shown before the request. Both the success and error paths dismiss
        // it, so it cannot outlive the request.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        // The consumer may be null, in which case only the dialog is dismissed. Errors never reach
        // the consumer; they are shown as a toast with the throwable's message.
        ReceiveHttpClient.receiveReduce(activity, receiveId, person).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (consumer != null) {
                    consumer.accept(event);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Posts code and state as form parameters to the stateCodeUpdate endpoint, then dismisses the
     * loading dialog on either outcome. On success it hands the server event to the consumer, if
     * one is given.
     */
    public void stateCodeUpdate(String code, String state, Consumer<EasyBaseEvent> consumer) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        ArrayMap<String, String> params = new ArrayMap<>();
        // Null or empty values are sent as "" so that both keys are always present in the request.
        params.put("code", TextUtils.isEmpty(code) ? "" : code);
        params.put("state", TextUtils.isEmpty(state) ? "" : state);
        EasyHttp.post(activity).url("/api/common/stateCodeUpdate")
                .params(params).observeToEasyBase()
                .subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        if (consumer != null) {
                            consumer.accept(event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }


    /**
     * Banner adapter that adds an image load on top of SpecialBannerAdapter's own item binding.
     */
    public static class BannerAdapter extends SpecialBannerAdapter {
        public BannerAdapter(EasyActivity activity) {
            super(activity);
        }

        @Override
        public void convert(ViewHolder holder, Special item, int position) {
            // The base binding runs first; this override then only sets the image view's content.
            super.convert(holder, item, position);
            // A null item keeps whatever the base binding left in the view and skips the image
            // load.
            if (item != null) {
                ImageView bannerView = holder.findView(cn.drabevex.android.R.id.easy_banner_item_banner);
                // Corner radius is 5 dp converted to pixels for the current screen density.
                // banner_default is shown until the image loads.
                GlideUtils.with(activity).load(item.getBanner()).roundedCorners(DimenUtils.dp2px(activity, 5)).placeholder(cn.drabevex.android.R.drawable.banner_default).into(bannerView);
            }
        }
    }
}
