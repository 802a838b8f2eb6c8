/*
 * Shows the store home screen: a banner carousel over a grid of store tools, with store data
 * refreshed from the server on resume. onViewCreated binds the views and sends every tool entry to
 * onClick. onClick checks for a signed-in user and a cached store id, and for some entries a role
 * or membership level, before it starts the matching screen. onResume fetches the store home
 * payload off the main thread. It writes the store, the owner and the current user back into
 * StoreCache and UserBaseUtils, the same caches onClick reads, so the checks follow the latest
 * response. BannerAdapter draws the banner items and handles taps on them.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserVipInfoActivity;
import cn.drabevex.dailycoupon.ui.special.Special;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyConfig;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.BindHelper;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.easypermission.PermissionHelper;
import cn.drabevex.easyandroid.tools.ClickUtils;
import cn.drabevex.easyandroid.tools.LogUtils;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.easyandroid.tools.app.PackageUtils;
import cn.drabevex.easyandroid.tools.gson.GsonUtils;
import cn.drabevex.easyandroid.tools.image.ImageLoader;
import cn.drabevex.easyandroid.tools.span.SpanBuilder;
import cn.drabevex.easyandroid.tools.weixin.MiniProgramUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.umeng.UmengEventUtils;
import cn.drabevex.easyandroid.view.banner.EasyBannerLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonLoopAdapter;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.call.CallFastActivity;
import cn.drabevex.queue.ui.call.CallMixedActivity;
import cn.drabevex.queue.ui.call.CallSnapActivity;
import cn.drabevex.queue.ui.employee.EmployeeBindActivity;
import cn.drabevex.queue.ui.employee.EmployeeListActivity;
import cn.drabevex.queue.ui.queue.QueueListActivity;
import cn.drabevex.queue.ui.receive.ReceiveSelfActivity;
import cn.drabevex.queue.ui.tts.TTSListActivity;
import cn.drabevex.queue.ui.voice.SpeakerSettingActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class StoreHomeFragment extends EasyFragment implements View.OnClickListener {
    private TitleBar titleBar;
    /**
     * Assigned in onViewCreated and filled later from the onResume callback.
     */
    private EasyBannerLayout bannerLayout;

    @Override
    public void onClick(View v) {
        // Rapid repeat taps reported by ClickUtils are dropped before any other check runs.
        if (ClickUtils.isFastClick()) {
            return;
        }
        // With no cached user, no entry reacts at all, not even the store join entry.
        if (UserBaseUtils.getCurUser(activity) == null) {
            return;
        }
        // Without a cached store id, a toast is shown and every entry except store_joinin_title
        // opens StoreAddActivity instead. Joining an existing store is the one path that needs no
        // store first. This early return matters because the branches below are plain ifs, not
        // else-ifs.
        if (TextUtils.isEmpty(StoreCache.getStoreId(activity)) && v.getId() != R.id.store_joinin_title) {
            ToastUtils.show(activity, R.string.store_add_first);
            activity.startActivity(new Intent(activity, StoreAddActivity.class));
            return;
        }
        // Each branch compares the same view id, so only one of these independent ifs matches a
        // given click.
        if (v.getId() == R.id.store_add_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_ADD_TITLE");
            activity.startActivity(new Intent(activity, StoreAddActivity.class));
        }
        if (v.getId() == R.id.store_update_title) {
            // Role check: it passes when storeRole is 1 or employeeType is at least 12. For
            // example, role 2 with employeeType 10 shows the notice dialog and returns; role 1
            // with employeeType 0 passes.
            if (StoreCache.getStoreRole(activity) != 1 && UserBaseUtils.getCurUser(activity) != null && UserBaseUtils.getCurUser(activity).getEmployeeType() < 12) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_employee12).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_UPDATE_TITLE");
            // The edit screen gets the cached store id as the "storeId" extra.
            activity.startActivity(new Intent(activity, StoreUpdateActivity.class).putExtra("storeId", StoreCache.getStoreId(activity)));
        }
        if (v.getId() == R.id.store_qrcode_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_QRCODE_TITLE");
            activity.startActivity(new Intent(activity, StoreQrCodeActivity.class));
        }
        if (v.getId() == R.id.store_wifi_code_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_WIFI_CODE_TITLE");
            activity.startActivity(new Intent(activity, StoreWiFiCodeActivity.class));
        }
        if (v.getId() == R.id.store_daping_address_title) {
            // Membership check: it blocks only when a cached owner exists, its vipType is below 20
            // and the build is not the lite version. A null owner, for example before onResume has
            // loaded one, lets the click through.
            if (StoreCache.getStoreOwner(activity) != null && StoreCache.getStoreOwner(activity).getVipType() < 20 && !EasyConfig.isLiteVersion(activity)) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_vip20).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            // The role check runs after the membership check, so both must pass to open this
            // screen.
            if (StoreCache.getStoreRole(activity) != 1 && UserBaseUtils.getCurUser(activity) != null && UserBaseUtils.getCurUser(activity).getEmployeeType() < 12) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_employee12).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_DAPING_ADDRESS_TITLE");
            activity.startActivity(new Intent(activity, StoreDapingAddressActivity.class));
        }
        if (v.getId() == R.id.receive_self_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "RECEIVE_SELF_TITLE");
            activity.startActivity(new Intent(activity, ReceiveSelfActivity.class));
        }
        if (v.getId() == R.id.employee_list_title) {
            // Same two checks as the store_daping_address_title entry, in the same order.
            if (StoreCache.getStoreOwner(activity) != null && StoreCache.getStoreOwner(activity).getVipType() < 20 && !EasyConfig.isLiteVersion(activity)) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_vip20).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            if (StoreCache.getStoreRole(activity) != 1 && UserBaseUtils.getCurUser(activity) != null && UserBaseUtils.getCurUser(activity).getEmployeeType() < 12) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_employee12).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            UmengEventUtils.onEvent(activity, "STORE_HOME", "EMPLOYEE_LIST_TITLE");
            activity.startActivity(new Intent(activity, EmployeeListActivity.class));
        }
        if (v.getId() == R.id.queue_manage_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "QUEUE_MANAGE_TITLE");
            activity.startActivity(new Intent(activity, QueueListActivity.class));
        }
        if (v.getId() == R.id.voice_setting_title) {
            // Same role check as store_update_title.
            if (StoreCache.getStoreRole(activity) != 1 && UserBaseUtils.getCurUser(activity) != null && UserBaseUtils.getCurUser(activity).getEmployeeType() < 12) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_employee12).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            UmengEventUtils.onEvent(activity, "STORE_HOME", "VOICE_SETTING_TITLE");
            activity.startActivity(new Intent(activity, VoiceSettingSplashActivity.class));
        }
        if (v.getId() == R.id.speaker_setting_title) {
            // Same role check as store_update_title.
            if (StoreCache.getStoreRole(activity) != 1 && UserBaseUtils.getCurUser(activity) != null && UserBaseUtils.getCurUser(activity).getEmployeeType() < 12) {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.store_tips_not_employee12).positiveButton(R.string.dialog_know, null).show(activity);
                return;
            }
            UmengEventUtils.onEvent(activity, "STORE_HOME", "SPEAKER_SETTING_TITLE");
            activity.startActivity(new Intent(activity, SpeakerSettingActivity.class));
        }
        if (v.getId() == R.id.store_switch_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_CHANGE_TITLE");
            activity.startActivity(new Intent(activity, StoreChangeActivity.class));
        }
        if (v.getId() == R.id.store_vip_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_VIP_TITLE");
            // canExchangeVip is passed as the string "0", not as a number.
            activity.startActivity(new Intent(activity, UserVipInfoActivity.class).putExtra("canExchangeVip", "0"));
        }
        if (v.getId() == R.id.store_joinin_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_JOININ_TITLE");
            activity.startActivity(new Intent(activity, EmployeeBindActivity.class));
        }
        if (v.getId() == R.id.call_mixed_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "CALL_MIXED_TITLE");
            activity.startActivity(new Intent(activity, CallMixedActivity.class));
        }
        if (v.getId() == R.id.call_fast_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "CALL_FAST_TITLE");
            activity.startActivity(new Intent(activity, CallFastActivity.class));
        }
        if (v.getId() == R.id.call_queue_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "CALL_QUEUE_TITLE");
            // Opens the same list as queue_manage_title, but with action "choose".
            activity.startActivity(new Intent(activity, QueueListActivity.class).putExtra("action", "choose"));
        }
        if (v.getId() == R.id.call_snap_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "CALL_SNAP_TITLE");
            activity.startActivity(new Intent(activity, CallSnapActivity.class));
        }
        if (v.getId() == R.id.tts_list_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "TTS_LIST_TITLE");
            activity.startActivity(new Intent(activity, TTSListActivity.class));
        }
        if (v.getId() == R.id.bluetooth_printer_setting_ticket) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "bluetooth_printer_setting_TICKET");
            // Android 12+ needs the runtime Bluetooth permissions before scanning for printers
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The settings screen opens only from onGranted, after both permissions are
                // granted; on denial the screen stays as it is.
                PermissionHelper.with(activity).permissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT").request(new PermissionHelper.Callback() {
                    @Override
                    public void onGranted(int requestCode, String[] permissions) {
                        activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
                    }

                    @Override
                    public void onDenied(int requestCode, String[] permissions) {

                    }
                });
            } else {
                // Before Android 12 these are not runtime permissions, so the screen opens
                // directly.
                activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
            }
        }
        if (v.getId() == R.id.help_center_title) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "HELP_CENTER_TITLE");
            // showNumber is passed as the string "1".
            activity.startActivity(new Intent(activity, HelpListActivity.class).putExtra("showNumber", "1"));
        }
        if (v.getId() == R.id.store_home_weixinapp) {
            UmengEventUtils.onEvent(activity, "STORE_HOME", "STORE_HOME_WEIXINAPP");
            // The cached store id goes into the mini program path as a query parameter; the
            // store-id check at the top ensures it is not empty here.
            MiniProgramUtils.open(activity, "pages/index/index?storeId=" + StoreCache.getStoreId(activity));
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.store_home_fragment, container, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResume() {
        super.onResume();
        // The refresh is skipped when getUserVisibleHint reports the fragment is not the page the
        // user sees.
        if (!getUserVisibleHint()) {
            return;
        }
        // Observable.just reads the store id on the calling thread. Only the blocking request in
        // map runs on the io scheduler, and results come back on the main thread, where the views
        // are updated.
        Observable.just(StoreCache.getStoreId(activity)).map(new Function<String, JsonObject>() {
            @Override
            public JsonObject apply(String storeId) throws Throwable {
                JsonObject json = StoreApi.storeHome(activity, storeId).executeToJson();
                if (json != null) {
                    return json;
                }
                // RxJava 3 does not allow map to return null, so a null response becomes an empty
                // JsonObject. That object fails the code check below and resets the titles.
                return new JsonObject();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject json) throws Throwable {
                // Success means code 0 plus a "data" object; a missing code reads as -1 and counts
                // as failure.
                if (GsonUtils.getInt(json, "code", -1) == 0 && GsonUtils.hasJsonObject(json, "data")) {
                    JsonObject data = GsonUtils.fromJson(json.get("data"), JsonObject.class);
                    if (GsonUtils.hasJsonArray(data, "topBannerList")) {
                        try {
                            List<Special> specials = GsonUtils.fromJsonList(data.get("topBannerList"), Special.class);
                            // An empty banner list leaves the banner as it was. A parse error is
                            // logged and not rethrown, so storeInfo, storeOwner and userInfo below
                            // are still applied.
                            if (specials != null && specials.size() > 0) {
                                bannerLayout.setItems(specials);
                                bannerLayout.startAutoScroll(3000L);
                            }
                        } catch (Exception ex) {
                            LogUtils.error(ex, ex.getMessage());
                        }
                    }
                    if (GsonUtils.hasJsonObject(data, "storeInfo")) {
                        Store store = GsonUtils.fromJson(data.get("storeInfo"), Store.class);
                        if (store != null) {
                            StoreCache.setStore(activity, store);
                            // The store name is appended in parentheses at 0.8 relative size. For
                            // a store named Main, the label reads as the base text followed by a
                            // smaller "(Main)".
                            BindHelper.setText(rootView, R.id.store_home_call, new SpanBuilder(activity.getString(R.string.store_home_call)).append("(" + store.getStoreName() + ")", new RelativeSizeSpan(0.8f)));
                            BindHelper.setText(rootView, R.id.store_home_title, new SpanBuilder(activity.getString(R.string.store_home_store)).append("(" + store.getStoreName() + ")", new RelativeSizeSpan(0.8f)));
                        }
                    } else {
                        // A response without storeInfo clears the cached store and puts the plain
                        // titles back.
                        StoreCache.setStore(activity, null);
                        BindHelper.setTextRes(rootView, R.id.store_home_call, R.string.store_home_call);
                        BindHelper.setText(rootView, R.id.store_home_title, activity.getString(R.string.store_home_store));
                    }
                    if (GsonUtils.hasJsonObject(data, "storeOwner")) {
                        UserBase storeOwner = GsonUtils.fromJson(data.get("storeOwner"), UserBase.class);
                        // Refreshes the owner that the membership check in onClick reads.
                        StoreCache.setStoreOwner(activity, storeOwner);
                    }
                    if (GsonUtils.hasJsonObject(data, "userInfo")) {
                        UserBase userInfo = GsonUtils.fromJson(data.get("userInfo"), UserBase.class);
                        // Refreshes the current user whose employeeType the role check in onClick
                        // reads.
                        UserBaseUtils.setCurUser(activity, userInfo);
                    }
                } else {
                    // A failed response resets the titles but leaves every cache as it was.
                    BindHelper.setTextRes(rootView, R.id.store_home_call, R.string.store_home_call);
                    BindHelper.setText(rootView, R.id.store_home_title, activity.getString(R.string.store_home_store));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                // Request errors are only logged; the titles and the banner keep what they showed
                // before.
                LogUtils.error(throwable, throwable.getMessage());
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = BindHelper.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_home_title);
        bannerLayout = BindHelper.findView(view, R.id.store_home_banner_layout);
        // The banner is sized with a 5-to-2 ratio.
        bannerLayout.setRatio(5, 2);
        bannerLayout.setEasyBannerAdapter(new BannerAdapter(activity));
        // Every entry routes to this fragment's onClick, so a new entry needs both a listener here
        // and a matching branch there.
        BindHelper.setOnClickListener(view, R.id.store_add_title, this);
        BindHelper.setOnClickListener(view, R.id.store_update_title, this);
        BindHelper.setOnClickListener(view, R.id.store_qrcode_title, this);
        BindHelper.setOnClickListener(view, R.id.store_wifi_code_title, this);
        BindHelper.setOnClickListener(view, R.id.store_daping_address_title, this);
        BindHelper.setOnClickListener(view, R.id.receive_self_title, this);
        BindHelper.setOnClickListener(view, R.id.employee_list_title, this);
        BindHelper.setOnClickListener(view, R.id.queue_manage_title, this);
        BindHelper.setOnClickListener(view, R.id.voice_setting_title, this);
        BindHelper.setOnClickListener(view, R.id.speaker_setting_title, this);
        BindHelper.setOnClickListener(view, R.id.store_switch_title, this);
        BindHelper.setOnClickListener(view, R.id.store_vip_title, this);
        BindHelper.setOnClickListener(view, R.id.store_joinin_title, this);
        BindHelper.setOnClickListener(view, R.id.call_mixed_title, this);
        BindHelper.setOnClickListener(view, R.id.call_fast_title, this);
        BindHelper.setOnClickListener(view, R.id.call_queue_title, this);
        BindHelper.setOnClickListener(view, R.id.call_snap_title, this);
        BindHelper.setOnClickListener(view, R.id.tts_list_title, this);
        BindHelper.setOnClickListener(view, R.id.bluetooth_printer_setting_ticket, this);
        BindHelper.setOnClickListener(view, R.id.help_center_title, this);
        BindHelper.setOnClickListener(view, R.id.store_home_weixinapp, this);
        // This entry is visible only when the package named in the check is installed on the
        // device.
        BindHelper.setVisible(view, R.id.store_home_weixinapp, PackageUtils.isInstalled(activity, "com.tencent.mm"));
        // Lite builds hide the two entries that carry the membership check, which onClick also
        // skips for lite.
        BindHelper.setVisible(view, R.id.store_daping_address_title, !EasyConfig.isLiteVersion(activity));
        BindHelper.setVisible(view, R.id.employee_list_title, !EasyConfig.isLiteVersion(activity));
    }

    /**
     * A looping banner adapter that inflates banner_item_layout for each Special item.
     */
    public static class BannerAdapter extends CommonLoopAdapter<Special> {

        public BannerAdapter(EasyActivity context) {
            super(context, R.layout.banner_item_layout);
        }

        @Override
        public void convert(ViewHolder holder, final Special special, int position) {
            if (special == null) {
                return;
            }
            ImageView bannerItemImg = holder.getView(R.id.banner_item_img);
            // The 5dp corner radius is converted to pixels for the screen density, and
            // banner_default shows until the image loads.
            ImageLoader.with(activity).load(special.getBanner()).radius(DimenUtils.dp2px(activity, 5.0f)).placeholder(R.drawable.banner_default).into(bannerItemImg);
            bannerItemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickUtils.isFastClick()) {
                        return;
                    }
                    // Items without a type or an action show their image but ignore taps.
                    if (special == null || TextUtils.isEmpty(special.getType()) || TextUtils.isEmpty(special.getAction())) {
                        return;
                    }
                    // Concatenating with "" turns each value into a string, so a null name or null
                    // args arrive as the text "null".
                    EasyTypeAction.startAction(activity, special.getSpecialName() + "", special.getType() + "", special.getAction() + "", special.getArgs() + "");
                }
            });
        }
    }
}
