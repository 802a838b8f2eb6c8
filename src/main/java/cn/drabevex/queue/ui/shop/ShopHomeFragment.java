/*
 * Shows the shop home tab: each time it resumes while visible, it fetches the current shop's home
 * data on an IO thread and, back on the main thread, stores the returned shop through ShopManager,
 * sets the title and fills the banner. Taps on the feature entries all go to onClick, which first
 * requires a logged-in user and a stored shop id, then logs an analytics event and opens the
 * matching screen, with owner and VIP checks on some entries. ShopManager is the shared state
 * here: the shop id it holds decides both the request and the access checks.
 */
package cn.drabevex.queue.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.android.user.UserVipInfoActivity;
import cn.drabevex.dailycoupon.ui.special.Special;
import cn.drabevex.dailycoupon.ui.special.SpecialBannerAdapter;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallSnapActivity;
import cn.drabevex.queue.ui.employee.EmployeeListActivity;
import cn.drabevex.queue.ui.printer.PrinterSettingActivity;
import cn.drabevex.queue.ui.queue.QueueAddActivity;
import cn.drabevex.queue.ui.queue.QueueListActivity;
import cn.drabevex.queue.ui.receive.ReceiveSelfActivity;
import cn.drabevex.queue.ui.tts.TTSListActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;
import cn.drabevex.queue.ui.voice.VoiceSpeakerSettingActivity;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yuanhang.easyandroid.DailyCouponApp;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.json.JsonUtils;
import com.yuanhang.easyandroid.qrcode.QrCodeScanner;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.banner.EasyBannerLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class ShopHomeFragment extends EasyFragment implements View.OnClickListener {

    /**
     * Both views are bound in onViewCreated; onResume's callback writes to them, so they must be
     * set before the first resume.
     */
    private TitleBar titleBar;
    private EasyBannerLayout bannerLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_home_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment marked visible to the user fetches; otherwise nothing is refreshed,
        // including the add-shop entry's visibility below.
        if (!getUserVisibleHint()) {
            return;
        }
        // The shop id is read once, on the calling thread; subscribeOn moves the request to an IO
        // thread and observeOn delivers the result on the main thread, where views may be touched.
        Observable.just(ShopManager.getShopId(activity))
                .map(new Function<String, JsonObject>() {
                    @Override
                    public JsonObject apply(String shopId) throws Throwable {
                        JsonObject result = ShopApi.getShopHome(activity, shopId).executeToJson();
                        // RxJava does not accept a null from map, so a null response becomes an
                        // empty object; its "code" then falls back to -1 and the subscriber takes
                        // the generic-title branch instead of the error consumer.
                        if (result != null) {
                            return result;
                        } else {
                            return new JsonObject();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject result) throws Throwable {
                        // Only code 0 together with an object under "data" updates anything; any
                        // other response resets the title to the plain tab label and leaves the
                        // stored shop as it was.
                        if (JsonUtils.getInt(result, "code", -1) == 0 && JsonUtils.isJsonObject(result, "data")) {
                            JsonObject jsonObject = JsonUtils.fromJson(result.get("data"), JsonObject.class);
                            if (JsonUtils.isJsonObject(jsonObject, "shopInfo")) {
                                // With shopInfo present the shop is saved and the title becomes
                                // the tab label followed by the name in parentheses, e.g. a shop
                                // named Corner Cafe gives the label then "(Corner Cafe)".
                                Shop shop = JsonUtils.fromJson(jsonObject.get("shopInfo"), Shop.class);
                                ShopManager.setShop(activity, shop);
                                titleBar.setTitle(activity.getString(R.string.main_radio_item_0) + "(" + shop.getShopName() + ")");
                            } else {
                                // A successful response without shopInfo passes null to setShop
                                // and drops the name from the title.
                                ShopManager.setShop(activity, null);
                                titleBar.setTitle(R.string.main_radio_item_0);
                            }
                            if (JsonUtils.isJsonArray(jsonObject, "topBannerList")) {
                                try {
                                    List<Special> specials = JsonUtils.fromJsonArray(jsonObject.get("topBannerList"), Special.class);
                                    // An absent or empty banner list leaves the items the banner
                                    // already shows; a non-empty one replaces them and scrolls
                                    // every 3000 ms.
                                    if (specials != null && specials.size() > 0) {
                                        bannerLayout.setItems(specials);
                                        bannerLayout.startAutoScroll(3000L);
                                    }
                                } catch (Exception e) {
                                    // A banner parse failure is only logged; the title has already
                                    // been updated by then.
                                    LogUtils.error(e, e.getMessage());
                                }
                            }
                        } else {
                            titleBar.setTitle(R.string.main_radio_item_0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        // Errors thrown by the request or by map end here and are only logged, so
                        // the title keeps its previous text.
                        LogUtils.error(throwable, throwable.getMessage());
                    }
                });
        // This runs right after subscribing, before the IO request finishes, so it uses the shop
        // id stored before this refresh: the add-shop entry shows only when that id is empty.
        ViewBinder.setVisible(rootView, R.id.shop_add_title, TextUtils.isEmpty(ShopManager.getShopId(activity)));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        // The app name stays as the title until a home response replaces it.
        titleBar.setTitle(R.string.app_name);

        bannerLayout = (EasyBannerLayout) ViewBinder.findView(view, R.id.shop_home_banner_layout);
        bannerLayout.setAspectRatio(5, 2);
        // The adapter renders Special items, the type the banner list is parsed into in onResume.
        bannerLayout.setEasyBannerAdapter(new SpecialBannerAdapter(activity));

        // Every entry shares this fragment as listener; onClick tells them apart by view id.
        ViewBinder.setOnClickListener(view, R.id.shop_add_title, this);
        ViewBinder.setOnClickListener(view, R.id.shop_update_title, this);
        ViewBinder.setOnClickListener(view, R.id.shop_qrcode_title, this);
        ViewBinder.setOnClickListener(view, R.id.shop_daping_list_title, this);
        ViewBinder.setOnClickListener(view, R.id.receive_self_title, this);
        ViewBinder.setOnClickListener(view, R.id.shop_employee_list_title, this);
        ViewBinder.setOnClickListener(view, R.id.queue_manage_title, this);
        ViewBinder.setOnClickListener(view, R.id.queue_add_title, this);
        ViewBinder.setOnClickListener(view, R.id.voice_setting_title, this);
        ViewBinder.setOnClickListener(view, R.id.voice_speaker_setting_title, this);
        ViewBinder.setOnClickListener(view, R.id.user_mine_switch_shop, this);
        ViewBinder.setOnClickListener(view, R.id.shop_joinin_title, this);
        ViewBinder.setOnClickListener(view, R.id.call_snap_title, this);
        ViewBinder.setOnClickListener(view, R.id.tts_list_title, this);
        ViewBinder.setOnClickListener(view, R.id.printer_setting_ticket, this);
        ViewBinder.setOnClickListener(view, R.id.help_center_title, this);
        ViewBinder.setOnClickListener(view, R.id.shop_home_weixinapp, this);
    }

    @Override
    public void onClick(View view) {
        // When ClickUtils reports a fast click the tap is dropped, so one tap can't open a screen
        // twice.
        if (ClickUtils.isFastClick()) {
            return;
        }
        // Without a logged-in user every entry does nothing and shows no message.
        if (UserManager.getLoginUser(activity) == null) {
            return;
        }
        // With no stored shop id any entry shows a toast and opens shop creation instead, so the
        // per-entry checks below only run once a shop is stored.
        if (TextUtils.isEmpty(ShopManager.getShopId(activity))) {
            ToastUtils.showInFragment(this, R.string.shop_add_first);
            startActivity(new Intent(activity, ShopAddActivity.class));
            return;
        }
        // These are separate ifs rather than else-ifs; a view has one id so at most one matches,
        // and the returns inside only end the method after a refused check.
        if (view.getId() == R.id.shop_add_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_ADD_TITLE");
            startActivity(new Intent(activity, ShopAddActivity.class));
        }
        if (view.getId() == R.id.shop_update_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_UPDATE_TITLE");
            // Only an owner flag of exactly 1 passes; any other value shows the not-owner toast
            // and opens nothing.
            if (ShopManager.getIsOwner(activity) != 1) {
                ToastUtils.show(activity, R.string.shop_tips_not_owner);
                return;
            }
            // The edit screen gets the shop id, read at click time, as the "shopId" extra.
            startActivity(new Intent(activity, ShopUpdateActivity.class).putExtra("shopId", ShopManager.getShopId(activity)));
        }
        if (view.getId() == R.id.shop_qrcode_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_QRCODE_TITLE");
            startActivity(new Intent(activity, ShopQrCodeActivity.class));
        }
        if (view.getId() == R.id.shop_daping_list_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_DAPING_LIST_TITLE");
            startActivity(new Intent(activity, ShopDapingAddressListActivity.class));
        }
        if (view.getId() == R.id.receive_self_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "RECEIVE_SELF_TITLE");
            startActivity(new Intent(activity, ReceiveSelfActivity.class));
        }
        if (view.getId() == R.id.shop_employee_list_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_EMPLOYEE_LIST_TITLE");
            // Employee management needs the owner flag plus either a VIP exemption or a VIP user;
            // a non-VIP owner is sent to the VIP info screen.
            if (ShopManager.getIsOwner(activity) != 1) {
                ToastUtils.show(activity, R.string.shop_tips_not_owner);
                return;
            }
            if (!DailyCouponApp.isVipExempt(activity) && !UserManager.isVip(activity)) {
                ToastUtils.show(activity, R.string.shop_tips_not_vip);
                startActivity(new Intent(activity, UserVipInfoActivity.class));
                return;
            }
            startActivity(new Intent(activity, EmployeeListActivity.class));
        }
        if (view.getId() == R.id.queue_manage_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "QUEUE_MANAGE_TITLE");
            startActivity(new Intent(activity, QueueListActivity.class));
        }
        if (view.getId() == R.id.queue_add_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "QUEUE_ADD_TITLE");
            // Same owner-only rule as shop update.
            if (ShopManager.getIsOwner(activity) != 1) {
                ToastUtils.show(activity, R.string.shop_tips_not_owner);
                return;
            }
            startActivity(new Intent(activity, QueueAddActivity.class));
        }
        if (view.getId() == R.id.voice_setting_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "VOICE_SETTING_TITLE");
            // Same owner-only rule as shop update.
            if (ShopManager.getIsOwner(activity) != 1) {
                ToastUtils.show(activity, R.string.shop_tips_not_owner);
                return;
            }
            startActivity(new Intent(activity, VoiceSettingActivity.class));
        }
        if (view.getId() == R.id.voice_speaker_setting_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "VOICE_SPEAKER_SETTING_TITLE");
            // Same owner-only rule as shop update.
            if (ShopManager.getIsOwner(activity) != 1) {
                ToastUtils.show(activity, R.string.shop_tips_not_owner);
                return;
            }
            startActivity(new Intent(activity, VoiceSpeakerSettingActivity.class));
        }
        if (view.getId() == R.id.user_mine_switch_shop) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "USER_MINE_SWITCH_SHOP");
            startActivity(new Intent(activity, ShopListActivity.class));
        }
        if (view.getId() == R.id.shop_joinin_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_JOININ_TITLE");
            // Joining a shop starts the QR scanner; its scan result is not handled in this
            // fragment.
            QrCodeScanner.with(activity).start();
        }
        if (view.getId() == R.id.call_snap_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "CALL_SNAP_TITLE");
            startActivity(new Intent(activity, CallSnapActivity.class));
        }
        if (view.getId() == R.id.tts_list_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "TTS_LIST_TITLE");
            startActivity(new Intent(activity, TTSListActivity.class));
        }
        if (view.getId() == R.id.printer_setting_ticket) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "PRINTER_SETTING_TICKET");
            startActivity(new Intent(activity, PrinterSettingActivity.class));
        }
        if (view.getId() == R.id.help_center_title) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "HELP_CENTER_TITLE");
            // Opens the help page through EasyTypeAction's "url" type, with an empty second
            // argument.
            EasyTypeAction.startAction(activity, "", "url", "https://docs.example/help?id=1006");
        }
        if (view.getId() == R.id.shop_home_weixinapp) {
            UmengAnalytics.onEvent(activity, "SHOP_HOME", "SHOP_HOME_WEIXINAPP");
           // A new API object is made from the given app id on each tap; sendReq hands the request
           // to WeChat to open the mini program.
           IWXAPI api = WXAPIFactory.createWXAPI(activity, "WECHAT_APP_ID_PLACEHOLDER");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "MINI_PROGRAM_ID_PLACEHOLDER"; // 填小程序原始id
            // The stored shop id is appended unchanged to the shop detail path, e.g. id 42 gives
            // pages/shop/shopDetail?shopId=42.
            req.path = "pages/shop/shopDetail?shopId=" + ShopManager.getShopId(activity);
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }
    }

}
