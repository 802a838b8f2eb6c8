/*
 * Builds the home screen in one of two modes, a staff view made of feature tiles and a customer
 * view made of banners, active queue tickets, visited stores and help links, and routes taps and
 * scanned QR codes to other screens. Each resume fetches the current store on an IO thread, caches
 * the store, owner and user from the reply, and rebuilds the content of homeLayout through
 * initView; onPause disposes that request. The employeeMode field, mirrored in preferences under
 * the same key, picks which builder runs, and the mode-switch actions rebuild from the already
 * fetched data without a new request. Staff tiles come from a bundled JSON list whose per-item
 * visibility flags are refreshed from preferences on every resume, and every tile tap goes through
 * onItemClick. Scan results reach onActivityResult, which opens a screen, calls one of the two
 * server helpers at the end, or asks for a store or queue and then posts that choice with the code
 * kept in scanCode.
 */
package cn.drabevex.queue.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.special.Special;
import cn.drabevex.android.special.SpecialBannerAdapter;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserReferrerInfoActivity;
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
import cn.drabevex.easyandroid.util.file.FileUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.util.umeng.ChannelUtils;
import cn.drabevex.easyandroid.util.weixin.WeixinUtils;
import cn.drabevex.easyandroid.view.banner.EasyBannerLayout;
import cn.drabevex.easyandroid.view.flowlayout.FlowLayout;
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
import cn.drabevex.queue.ui.queue.detail.QueueStoreDetailActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveDetailActivity;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.receive.ReceiveUtils;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreChangeActivity;
import cn.drabevex.queue.ui.store.StoreChooseActivity;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUpdateActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.admin.StoreWebAdminActivity;
import cn.drabevex.queue.ui.store.block.StoreBlockListActivity;
import cn.drabevex.queue.ui.store.code.StoreCodeActivity;
import cn.drabevex.queue.ui.store.code.StoreQRCodeActivity;
import cn.drabevex.queue.ui.store.daping.StoreDapingActivity;
import cn.drabevex.queue.ui.store.employee.StoreEmployeeManageActivity;
import cn.drabevex.queue.ui.store.export.StoreDataExportActivity;
import cn.drabevex.queue.ui.store.feedback.FeedbackStoreListActivity;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsBuyNowActivity;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsManageActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberManageActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListActivity;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceListActivity;
import cn.drabevex.queue.ui.store.setting.StoreDisplaySettingActivity;
import cn.drabevex.queue.ui.store.statistics.StoreMemberOrderStatisticsActivity;
import cn.drabevex.queue.ui.store.statistics.StoreMemberOrderStatisticsUnusedActivity;
import cn.drabevex.queue.ui.store.statistics.StoreMemberOrderStatisticsUnusedArchivedActivity;
import cn.drabevex.queue.ui.store.statistics.StoreMemberOrderStatisticsUnusedExpiredActivity;
import cn.drabevex.queue.ui.store.weixinmp.StoreWeixinmpActivity;
import cn.drabevex.queue.ui.store.wifi.StoreWiFiUpdateActivity;
import cn.drabevex.queue.ui.tts.TTSManageActivity;
import cn.drabevex.queue.ui.user.UserComboInfoActivity;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * 首页
 */
public class HomeFragment extends EasyFragment {
    /**
     * Title bar whose left action is replaced on every rebuild, so its tap always switches
     * relative to the view currently shown.
     */
    protected TitleBar mTitleBar;
    /**
     * Container that holds only the view built by the most recent initView call; both builders
     * call removeAllViews on it before their new view is added.
     */
    protected LinearLayout homeLayout;
    /**
     * Entries parsed from showList.json, each with key, name and optional children; onResume adds
     * a "value" string to every entry and child, and "0" there hides it in the staff view.
     */
    protected List<JsonObject> showList;

    /**
     * Exactly "1" selects the staff view; "" means no mode has been stored yet, which lets the
     * store callback switch employees to staff view automatically; any other value gives the
     * customer view.
     */
    protected String employeeMode = "";
    /**
     * Becomes true the first time ReceiveUtils.showCallInfoDialog returns true, so later rebuilds
     * of the customer view in this fragment instance no longer call it.
     */
    protected boolean callInfoDialogShown = false;
    /**
     * Code from a scanned dapingCode link, held while StoreChooseActivity or QueueManageActivity
     * is open, then sent with the chosen store or queue id by stateCodeUpdate.
     */
    protected String scanCode;
    /**
     * Handle of the store request started in onResume; onPause disposes and clears it so a late
     * reply cannot rebuild the view after the fragment has left the foreground.
     */
    private Disposable storeDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.app_name);
        homeLayout = ViewFindUtils.findView(view, R.id.home_layout);

        // The asset is read and parsed once per view creation; onResume then annotates this same
        // list in place and the staff builder reads it.
        String json = FileUtils.readAssetsFile(activity, "showList.json");
        showList = GsonUtils.fromJsonArray(json, JsonObject.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops before reading preferences or starting a request when the fragment is not the page
        // the user is looking at, so hidden pages stay idle.
        if (getUserVisibleHint() == false) {
            return;
        }

        // Reread on every resume so a mode chosen elsewhere is picked up; the default "" keeps the
        // automatic staff switch in the callback below possible.
        employeeMode = PreferencesUtils.get(activity, "employeeMode", "");
        // Copies each stored visibility flag onto its entry as "value", defaulting to "1" so an
        // entry with no saved preference is shown; for example an entry whose key has "0" stored
        // is skipped by initViewForEmployee.
        if(showList != null && showList.size() > 0){
            for (int i = 0; i < showList.size(); i++) {
                String key = GsonUtils.get(showList.get(i), "key", "");
                showList.get(i).addProperty("value", PreferencesUtils.get(activity, key, "1"));
                JsonArray children = GsonUtils.getJsonArray(showList.get(i), "children");
                // Children get their own flags by the same rule, looked up by each child's key.
                if(children != null && children.size() > 0){
                    for (int j = 0; j < children.size(); j++) {
                        JsonObject childInfo = children.get(j).getAsJsonObject();
                        String childKey = GsonUtils.get(childInfo, "key", "");
                        // Writes the flag through the path from showList, so it lands on the child
                        // object that initViewForEmployee later reads.
                        showList.get(i).getAsJsonObject().getAsJsonArray("children").get(j).getAsJsonObject().addProperty("value", PreferencesUtils.get(activity, childKey, "1"));
                    }
                }
            }
        }

        // The store id is read on the calling thread; the request in map runs on an IO thread and
        // the subscriber runs on the main thread, which is the only place views are touched.
        storeDisposable = Observable.just(StoreUtils.getStoreId(activity)).map(new Function<String, JsonObject>() {
            @Override
            public JsonObject apply(String storeId) throws Throwable {
                JsonObject result = StoreHttpClient.init(activity, storeId).executeToJson();
                // A null reply is replaced by an empty object because RxJava does not allow map to
                // return null; the empty object has no code, so the subscriber reads -1 and
                // changes nothing.
                if (result != null) {
                    return result;
                }
                return new JsonObject();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject resultJson) throws Throwable {
                // Missing code defaults to -1 and counts as failure; only code 0 with both data
                // and extra present rebuilds the screen, otherwise the current home content stays
                // as it was.
                int code = GsonUtils.get(resultJson, "code", -1);
                if (code == 0 && GsonUtils.has(resultJson, "data") && GsonUtils.has(resultJson, "extra")) {
                    JsonObject data = resultJson.get("data").getAsJsonObject();
                    JsonObject extra = resultJson.get("extra").getAsJsonObject();
                    // When the reply carries no storeInfo object the cached store is cleared with
                    // null, so later StoreUtils checks see no current store.
                    if (GsonUtils.hasJsonObject(data, "storeInfo")) {
                        Store store = GsonUtils.fromJson(data.get("storeInfo"), Store.class);
                        StoreUtils.setStoreInfo(activity, store);
                    } else {
                        StoreUtils.setStoreInfo(activity, null);
                    }
                    // The cached owner is only replaced when the reply includes one; otherwise the
                    // earlier value is left in place.
                    if(GsonUtils.hasJsonObject(extra, "storeOwner")){
                        UserBase storeOwner = GsonUtils.fromJson(extra.get("storeOwner"), UserBase.class);
                        StoreUtils.setStoreOwner(activity, storeOwner);
                    }
                    // A missing userInfo clears the cached user, so the getCurUser checks in the
                    // tap handlers return early afterwards.
                    if (GsonUtils.hasJsonObject(extra, "userInfo")) {
                        UserBase userInfo = GsonUtils.fromJson(extra.get("userInfo"), UserBase.class);
                        UserBaseUtils.setCurUser(activity, userInfo);
                        // Switches to staff view only when the user's employeeType is above 10 and
                        // no mode was stored; for example type 20 with "" stored saves "1", while
                        // a stored "0" is kept, so someone who chose the customer view stays
                        // there.
                        if(userInfo.getEmployeeType() > 10 && TextUtils.isEmpty(employeeMode)){
                            employeeMode = "1";
                            PreferencesUtils.set(activity, "employeeMode", employeeMode);
                        }
                    } else {
                        UserBaseUtils.clearCurUser(activity);
                    }
                    // Passes the mode that may have just been changed above, so the first build
                    // for an employee already shows the staff view.
                    initView(data, extra, employeeMode);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Failures are only logged; the screen keeps whatever content it had before.
                LogUtils.e(throwable, throwable.getMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers resumes that returned early and never started a request.
        if (storeDisposable != null) {
            storeDisposable.dispose();
            storeDisposable = null;
        }
    }

    public void initView(JsonObject data, JsonObject extra, String employeeMode) {
        // Only the exact string "1" gives the staff view; "", "0" and any other value fall to the
        // customer view.
        if(TextUtils.equals(employeeMode, "1")){
            // 员工模式
            initViewForEmployee(data, extra);
        }else{
            // 顾客模式
            initViewForUser(data, extra);
        }
    }

    // 员工模式
    public void initViewForEmployee(JsonObject data, JsonObject extra) {
        // The back action switches to customer mode, stores "0" and rebuilds from the captured
        // data and extra, so the view reflects the last fetch without a new request.
        mTitleBar.setLeftAction(new TitleBar.AbstractAction(cn.drabevex.android.R.drawable.ic_action_back) {
            @Override
            public void performAction(View view) {
                employeeMode = "0";
                PreferencesUtils.set(activity, "employeeMode", employeeMode);
                initView(data, extra, employeeMode);
            }
        });
        // Inflated without a parent and added to homeLayout only after all tiles are built.
        View newView = LayoutInflater.from(activity).inflate(R.layout.home_for_employee_layout, null);
        // 顶部图片banner
        EasyBannerLayout bannerLayout = ViewFindUtils.findView(newView, R.id.home_for_employee_banner_layout);
        // Staff banners come from data.topBannerList, while the customer view reads
        // extra.wxappLinkList.banner1.
        if (GsonUtils.hasJsonArray(data, "topBannerList")) {
            // Bad banner data is caught and logged here, so the tiles below are still built.
            try {
                List<Special> topBannerList = GsonUtils.fromJsonArray(data.get("topBannerList"), Special.class);
                if (topBannerList != null && topBannerList.size() > 0) {
                    bannerLayout.setVisibility(View.VISIBLE);
                    // Width-to-height weights of 5 and 2 size the banner, and the loop interval is
                    // 3000 ms.
                    bannerLayout.setSquareWeight(5, 2);
                    bannerLayout.setEasyBannerAdapter(new BannerAdapter(activity));
                    bannerLayout.setItems(topBannerList);
                    bannerLayout.startLoopWhenMultiple(3000);
                }
            } catch (Exception ex) {
                LogUtils.e(ex, ex.getMessage());
            }
        }

        // Old content is cleared before the rebuilt view is attached at the end of this method.
        homeLayout.removeAllViews();
        // 员工入口
        LinearLayout linearLayout = ViewFindUtils.findView(newView, R.id.home_for_employee_linear_layout);
        linearLayout.removeAllViews();
        if(showList != null && showList.size() > 0){
            linearLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < showList.size(); i++) {
                String key = GsonUtils.get(showList.get(i), "key", "");
                String name = GsonUtils.get(showList.get(i), "name", "");
                String value = GsonUtils.get(showList.get(i), "value", "");
                // Looks up a string resource named key plus "_title"; a result of 0 means no such
                // resource and the JSON name is shown instead.
                int titleId = ResourceUtils.getStringId(activity, key+"_title");

                // A group flagged "0" is skipped completely, children included.
                if (!TextUtils.equals(value, "0")) {
                    View itemView = LayoutInflater.from(activity).inflate(R.layout.home_for_employee_show_list_item, null);
                    // The store name is appended in parentheses, for example title "Calling" with
                    // store "Downtown" gives "Calling(Downtown)"; it is left off when no store is
                    // selected or for the show_other group.
                    if(TextUtils.isEmpty(StoreUtils.getStoreId(activity)) || TextUtils.equals(key, "show_other")) {
                        ViewFindUtils.setText(itemView, R.id.home_for_employee_show_list_item_name, titleId != 0 ? activity.getString(titleId) : name);
                    }else{
                        ViewFindUtils.setText(itemView, R.id.home_for_employee_show_list_item_name, (titleId != 0 ? activity.getString(titleId) : name) + "(" + StoreUtils.getStoreName(activity) + ")");
                    }

                    FlowLayout flowLayout = ViewFindUtils.findView(itemView, R.id.home_for_employee_show_list_item_flowlayout);
                    JsonArray children = GsonUtils.getJsonArray(showList.get(i), "children");
                    if (children != null && children.size() > 0) {
                        for (int j = 0; j < children.size(); j++) {
                            JsonObject childInfo = children.get(j).getAsJsonObject();
                            String childKey = GsonUtils.get(childInfo, "key", "");
                            String childName = GsonUtils.get(childInfo, "name", "");
                            String childValue = GsonUtils.get(childInfo, "value", "");
                            int childTitleId = ResourceUtils.getStringId(activity, childKey+"_title");

                            // A child is shown unless its flag is "0"; tts_manage is also hidden
                            // when the channel is Huawei.
                            if (!TextUtils.equals(childValue, "0") && (!ChannelUtils.isChannelHuawei(activity) || !TextUtils.equals(childKey, "tts_manage"))) {
                                View childView = LayoutInflater.from(activity).inflate(R.layout.home_for_employee_show_list_item_child, null);
                                ViewFindUtils.setText(childView, R.id.home_for_employee_show_list_item_child_name, childTitleId != 0 ? activity.getString(childTitleId) : childName);
                                // The icon drawable is resolved by name as "ic_" plus the child
                                // key.
                                ViewFindUtils.setImageResource(childView, R.id.home_for_employee_show_list_item_child_image, ResourceUtils.getDrawableId(activity, "ic_" + childKey));
                                // Group and child indices are stored as string tags, keyed by the
                                // two view ids, so the shared click listener can find the entry
                                // again.
                                childView.setTag(R.id.home_for_employee_show_list_item_child_name, i + "");
                                childView.setTag(R.id.home_for_employee_show_list_item_child_image, j + "");
                                childView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The indices point into showList, so the key is read from
                                        // the list at click time; this relies on showList keeping
                                        // the order it had when the tiles were built.
                                        int parentIndex = Integer.parseInt(view.getTag(R.id.home_for_employee_show_list_item_child_name).toString());
                                        int childIndex = Integer.parseInt(view.getTag(R.id.home_for_employee_show_list_item_child_image).toString());
                                        String value = showList.get(parentIndex).get("children").getAsJsonArray().get(childIndex).getAsJsonObject().get("key").getAsString();
                                        // Every staff tile tap is dispatched by key through
                                        // onItemClick, which applies the login and role checks.
                                        onItemClick(value);
                                    }
                                });
                                flowLayout.addView(childView);
                            }
                        }
                    }
                    linearLayout.addView(itemView);
                }
            }
        }
        homeLayout.addView(newView);
    }

    // 顾客模式
    public void initViewForUser(JsonObject data, JsonObject extra) {
        // This left action has an empty label; its tap stores "0" and rebuilds the customer view
        // from the same data.
        mTitleBar.setLeftAction(new TitleBar.AbstractAction("") {
            @Override
            public void performAction(View view) {
                employeeMode = "0";
                PreferencesUtils.set(activity, "employeeMode", employeeMode);
                initView(data, extra, employeeMode);
            }
        });
        homeLayout.removeAllViews();

        View newView = LayoutInflater.from(activity).inflate(R.layout.home_for_user_layout, null);

        // 顶部图片banner
        EasyBannerLayout bannerLayout = ViewFindUtils.findView(newView, R.id.home_for_user_banner_layout);
        // Both the wxappLinkList object and its banner1 array must exist before any parsing is
        // tried.
        if (GsonUtils.hasJsonObject(extra, "wxappLinkList") && GsonUtils.hasJsonArray(extra.get("wxappLinkList").getAsJsonObject(), "banner1")) {
            try {
                List<Special> banner1List = GsonUtils.fromJsonArray(extra.get("wxappLinkList").getAsJsonObject().get("banner1"), Special.class);
                if (banner1List != null && banner1List.size() > 0) {
                    bannerLayout.setVisibility(View.VISIBLE);
                    bannerLayout.setSquareWeight(5, 2);
                    bannerLayout.setEasyBannerAdapter(new BannerAdapter(activity));
                    bannerLayout.setItems(banner1List);
                    bannerLayout.startLoopWhenMultiple(3000);
                }
            } catch (Exception ex) {
                LogUtils.e(ex, ex.getMessage());
            }
        }

        // 排队信息
        LinearLayout tipsLayout = ViewFindUtils.findView(newView, R.id.home_for_user_receive_list_layout);
        tipsLayout.removeAllViews();
        // Active queue tickets of the current user; the section is only shown when the list parses
        // to at least one item.
        if (GsonUtils.hasJsonArray(extra, "myReceiveList")) {
            try {
                List<Receive> myReceiveList = GsonUtils.fromJsonArray(extra.get("myReceiveList"), Receive.class);
                if (myReceiveList != null && myReceiveList.size() > 0) {
                    tipsLayout.setVisibility(View.VISIBLE);

                    // Section title built in code; the history and help sections below repeat the
                    // same look and padding.
                    TextView titleView = new TextView(activity);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setText(R.string.home_queuing_list_title);
                    titleView.setTextColor(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_view_text_second_color));
                    titleView.setPadding(DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 15), DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 5));
                    tipsLayout.addView(titleView);

                    for (int i = 0; i < myReceiveList.size(); i++) {
                        final Receive receive = myReceiveList.get(i);
                        View itemView = LayoutInflater.from(activity).inflate(R.layout.user_receive_list_item, null);
                        // The full queue logo decides whether the queue has a web image; its small
                        // variant is loaded then, otherwise the cached store's small logo is used.
                        if (URLUtil.isNetworkUrl(receive.getQueueLogo())) {
                            ViewFindUtils.setImageUrl(itemView, R.id.user_receive_list_item_logo, activity, receive.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true, false, false, 0);
                        } else {
                            ViewFindUtils.setImageUrl(itemView, R.id.user_receive_list_item_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true, false, false, 0);
                        }
                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_queue_name, receive.getQueueName());
                        // Label text followed by the queuing number in the queuing_number colour.
                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_queuing_number, new Spanny(activity.getString(R.string.receive_detail_receive_queuing_number)).append(new Spanny(receive.getQueuingNumber0(), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.queuing_number)))));

                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_queue_store, activity.getString(R.string.receive_detail_receive_store_name) + receive.getStoreName());
                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_queuing_phone, activity.getString(R.string.receive_detail_receive_queuing_phone) + receive.getQueuingPhone());
                        // Phone and project lines are hidden when the value is empty, so no bare
                        // labels appear.
                        ViewFindUtils.setVisible(itemView, R.id.user_receive_list_item_queuing_phone, !TextUtils.isEmpty(receive.getQueuingPhone()));
                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + receive.getQueuingProject());
                        ViewFindUtils.setVisible(itemView, R.id.user_receive_list_item_queuing_project, !TextUtils.isEmpty(receive.getQueuingProject()));
                        // Builds "step(status：reason)", for example step "Wash", status "Waiting"
                        // and reason "late" gives "Wash(Waiting：late)"; without a reason it is
                        // "Wash(Waiting)". The line is hidden when the step name is empty.
                        ViewFindUtils.setTextFt(itemView, R.id.user_receive_list_item_flow_step_current, activity.getString(R.string.call_flow_step_current) + receive.getFlowingStepName() + "("+receive.getFlowingStatusName() + (TextUtils.isEmpty(receive.getFlowingStatusReason()) ? "" : "："+receive.getFlowingStatusReason()) + ")");
                        ViewFindUtils.setVisible(itemView, R.id.user_receive_list_item_flow_step_current, !TextUtils.isEmpty(receive.getFlowingStepName()));

                        ViewFindUtils.setText(itemView, R.id.user_receive_list_item_receive_state, activity.getString(R.string.receive_detail_receive_state) + receive.getReceiveStateText());
                        // State 1 shows an estimate of the wait; any other state shows
                        // processingTitle and processingTime joined by a full-width colon.
                        if(receive.getReceiveState() == 1){
                            // The {person} placeholder is filled with the store's scene word and
                            // the unit string from getAverageQueueTimeUnitRes is appended.
                            String waitingTimeRes = activity.getString(R.string.receive_queuing4).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person")) + activity.getString(receive.getAverageQueueTimeUnitRes());
                            // The {m} and {n} placeholders are replaced with the wait time and the
                            // number of people ahead, each in the action colour; their positions
                            // are taken from waitingTimeRes.
                            SpannableStringBuilder waitingTime = new Spanny(waitingTimeRes)
                                    .replace(waitingTimeRes.indexOf("{m}"), waitingTimeRes.indexOf("{m}")+3, new Spanny(receive.getBeforeWaitTimeFixed()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))))
                                    .replace(waitingTimeRes.indexOf("{n}"), waitingTimeRes.indexOf("{n}")+3, new Spanny(receive.getBeforeQty()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
                            ViewFindUtils.setTextFt(itemView, R.id.user_receive_list_item_processing_time, waitingTime);
                        } else{
                            ViewFindUtils.setText(itemView, R.id.user_receive_list_item_processing_time, receive.getProcessingTitle()+"："+receive.getProcessingTime());
                        }

                        // The detail button is shown only for states 1, 2 and 3.
                        ViewFindUtils.setVisible(itemView, R.id.user_receive_list_item_detail, receive.getReceiveState() == 1 || (receive.getReceiveState() == 2 || receive.getReceiveState() == 3));
                        ViewFindUtils.setOnClickListener(itemView, R.id.user_receive_list_item_detail, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", receive.getReceiveId()));
                            }
                        });
                        // Tapping anywhere on the row opens the same detail screen as the detail
                        // button.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", receive.getReceiveId()));
                            }
                        });
                        tipsLayout.addView(itemView);
                    }

                    // Once showCallInfoDialog returns true the flag stays set for this instance;
                    // while it returns false, each rebuild calls it again.
                    if(!callInfoDialogShown && ReceiveUtils.showCallInfoDialog(activity, myReceiveList)) {
                        callInfoDialogShown = true;
                    }
                }
            } catch (Exception ex) {
                LogUtils.e(ex, ex.getMessage());
            }
        }

        // 历史排队
        LinearLayout historyStoreLayout = ViewFindUtils.findView(newView, R.id.home_for_user_history_store_layout);
        historyStoreLayout.removeAllViews();
        if (GsonUtils.hasJsonArray(extra, "myQueuedStoreList")) {
            try {
                // Stores are read as raw JSON, and each missing field falls back to "".
                List<JsonObject> myQueuedStoreList = GsonUtils.fromJsonArray(extra.get("myQueuedStoreList"), JsonObject.class);
                if (myQueuedStoreList != null && myQueuedStoreList.size() > 0) {
                    historyStoreLayout.setVisibility(View.VISIBLE);

                    TextView titleView = new TextView(activity);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setText(R.string.home_history_store_title);
                    titleView.setTextColor(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_view_text_second_color));
                    titleView.setPadding(DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 15), DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 5));
                    historyStoreLayout.addView(titleView);

                    for (int i = 0; i < myQueuedStoreList.size(); i++) {
                        String storeId = GsonUtils.get(myQueuedStoreList.get(i), "storeId", "");
                        String storeLogoSmall = GsonUtils.get(myQueuedStoreList.get(i), "storeLogoSmall", "");
                        String storeName = GsonUtils.get(myQueuedStoreList.get(i), "storeName", "");
                        String phone = GsonUtils.get(myQueuedStoreList.get(i), "phone", "");
                        String province = GsonUtils.get(myQueuedStoreList.get(i), "province", "");
                        String city = GsonUtils.get(myQueuedStoreList.get(i), "city", "");
                        String district = GsonUtils.get(myQueuedStoreList.get(i), "district", "");
                        String address = GsonUtils.get(myQueuedStoreList.get(i), "address", "");

                        View itemView = LayoutInflater.from(activity).inflate(R.layout.store_list_item, null);
                        ViewFindUtils.setImageUrl(itemView, R.id.store_list_item_logo, activity, storeLogoSmall, 0, false, false, false, 5);
                        ViewFindUtils.setText(itemView, R.id.store_list_item_name, storeName);
                        ViewFindUtils.setText(itemView, R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + phone);
                        // Address parts are joined without separators in the order province, city,
                        // district, address.
                        ViewFindUtils.setText(itemView, R.id.store_list_item_address, activity.getString(R.string.store_list_address) + province + city + district + address);
                        ViewFindUtils.setVisible(itemView, R.id.store_list_item_state, false);
                        // The store id is kept in a tag so the click listener reads it from the
                        // tapped view.
                        itemView.setTag(R.id.store_list_item_state, storeId);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String storeId = view.getTag(R.id.store_list_item_state).toString();
                                activity.startActivity(new Intent(activity, QueueStoreDetailActivity.class).putExtra("storeId", storeId));
                            }
                        });
                        historyStoreLayout.addView(itemView);
                    }
                }
            } catch (Exception ex) {
                LogUtils.e(ex, ex.getMessage());
            }
        }

        // 帮助
        LinearLayout helpLayout = ViewFindUtils.findView(newView, R.id.home_for_user_help_list_layout);
        helpLayout.removeAllViews();
        if (GsonUtils.hasJsonArray(extra, "helpList")) {
            try {
                List<JsonObject> helpList = GsonUtils.fromJsonArray(extra.get("helpList"), JsonObject.class);
                if (helpList != null && helpList.size() > 0) {
                    helpLayout.setVisibility(View.VISIBLE);

                    TextView titleView = new TextView(activity);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setText(R.string.home_help_list_title);
                    titleView.setTextColor(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_view_text_second_color));
                    titleView.setPadding(DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 15), DimenUtils.dp2px(activity, 10), DimenUtils.dp2px(activity, 5));
                    helpLayout.addView(titleView);

                    for (int i = 0; i < helpList.size(); i++) {
                        String id = GsonUtils.get(helpList.get(i), "id", "");
                        String title = GsonUtils.get(helpList.get(i), "title", "");

                        View itemView = LayoutInflater.from(activity).inflate(R.layout.home_for_user_help_item, null);
                        ViewFindUtils.setText(itemView, R.id.home_for_user_help_item, title);
                        itemView.setTag(R.id.home_for_user_help_item, id);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String id = view.getTag(R.id.home_for_user_help_item).toString();
                                // Opens the help page as the server base URL plus "/help?id=" and
                                // the item's id.
                                EasyTypeAction.startAction(activity, "", "url", EasyPreferences.getServerUrl(activity) + "/help?id="+id);
                            }
                        });
                        helpLayout.addView(itemView);
                    }
                }
            } catch (Exception ex) {
                LogUtils.e(ex, ex.getMessage());
            }
        }

        // 功能入口
        View actionLayout = ViewFindUtils.findView(newView, R.id.home_for_user_action_layout);
        actionLayout.setVisibility(View.VISIBLE);
        ViewFindUtils.setOnClickListener(actionLayout, R.id.home_user_scan_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action in this section returns without any effect when there is no cached
                // user.
                if(UserBaseUtils.getCurUser(activity) == null) return;

                // Asks for the camera permission before opening the scanner; the scanned contents
                // are parsed in onActivityResult, and a refusal only shows a toast.
                EasyPermission.with(activity).permissions(Manifest.permission.CAMERA).askAlertShowOnce(true).askAlertContent(R.string.queue_easypermission_camera_to_scan).neverAskAlertContent(R.string.queue_easypermission_camera_to_scan).start(new EasyPermission.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode, String[] permission) {
                        ZxingCapture.create(activity).captureActivity(ZxingCaptureActivity.class).start();
                    }
                    @Override
                    public void onPermissionDenied(int requestCode, String[] permission) {
                        ToastUtils.show(activity, cn.drabevex.android.R.string.image_selector_permission_camera);
                    }
                });
            }
        });
        ViewFindUtils.setOnClickListener(actionLayout, R.id.home_employee_mode_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserBaseUtils.getCurUser(activity) == null) return;

                // Switches to the staff view, saves "1" and rebuilds from the same data without a
                // new request.
                employeeMode = "1";
                PreferencesUtils.set(activity, "employeeMode", employeeMode);
                initView(data, extra, employeeMode);
            }
        });
        ViewFindUtils.setOnClickListener(actionLayout, R.id.home_subscribe_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserBaseUtils.getCurUser(activity) == null) return;

                // Opens a page under the server base URL through EasyTypeAction.
                EasyTypeAction.startAction(activity, "", "url", EasyPreferences.getServerUrl(activity) + "/s/3MFqScvPlf-0JqzlijUAeA");
            }
        });
        ViewFindUtils.setOnClickListener(actionLayout, R.id.home_referrer_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserBaseUtils.getCurUser(activity) == null) return;

                activity.startActivity(new Intent(activity, UserReferrerInfoActivity.class));
            }
        });

        homeLayout.addView(newView);
    }

    /**
     * Banner adapter used by both views; it adds the banner image on top of what
     * SpecialBannerAdapter draws.
     */
    public static class BannerAdapter extends SpecialBannerAdapter {
        public BannerAdapter(EasyActivity activity) {
            super(activity);
        }

        @Override
        public void convert(ViewHolder holder, Special item, int position) {
            super.convert(holder, item, position);
            // A null item keeps only what the base adapter did.
            if (item != null) {
                holder.setImageUrl(cn.drabevex.android.R.id.easy_banner_item_banner, activity, item.getBanner(), cn.drabevex.android.R.drawable.banner_default, false, false, false, 5);
            }
        }
    }

    /**
     * Fast repeated taps are dropped before anything is logged or started.
     */
    public void onItemClick(String value) {
        if(ClickUtils.isFastClick()) return;

        // An analytics event is sent under HOME with the upper-cased key, for example "call_fast"
        // becomes "CALL_FAST"; it is sent before the checks, so taps that are later refused are
        // counted too.
        AppAgentUtils.onEvent(activity, "HOME", value.toUpperCase(Locale.getDefault()));
        // Each key has its own if; keys are distinct, so at most one branch runs, and every return
        // leaves the method. A key with no branch only produces the event.
        if (TextUtils.equals(value, "call_mixed")) {
            // Calling screens need a cached user, a passing checkStore and a passing
            // isStoreEmployee, checked in that order.
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, CallMixedActivity.class));
        }
        if (TextUtils.equals(value, "call_fast")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, CallFastActivity.class));
        }
        if (TextUtils.equals(value, "call_queue")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "call"));
        }
        if (TextUtils.equals(value, "call_working")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "callWorking"));
        }
        if (TextUtils.equals(value, "call_flow")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "callFlow"));
        }
        // The snap calling screen needs only a cached user, with no store or role check.
        if (TextUtils.equals(value, "call_snap")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;

            activity.startActivity(new Intent(activity, CallSnapActivity.class));
        }
        if (TextUtils.equals(value, "call_history")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, CallHistoryActivity.class));
        }
        // Settings and admin screens use isStoreManage as the role check instead of
        // isStoreEmployee.
        if (TextUtils.equals(value, "voice_setting")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, VoiceSettingSplashActivity.class));
        }
        if (TextUtils.equals(value, "queue_manage")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, QueueManageActivity.class));
        }
        if (TextUtils.equals(value, "store_daping")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, StoreDapingActivity.class));
        }
        if (TextUtils.equals(value, "web_url")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, StoreWebAdminActivity.class));
        }
        if (TextUtils.equals(value, "store_data_export")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, StoreDataExportActivity.class));
        }
        if (TextUtils.equals(value, "printer_setting_wifi_ticket")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, WiFiPrinterSettingActivity.class));
        }
        if (TextUtils.equals(value, "store_qrcode")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreQRCodeActivity.class));
        }
        if (TextUtils.equals(value, "store_code")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            // The store expiry is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; an empty value or
            // a time before now shows a toast and the code screen is not opened.
            if((TextUtils.isEmpty(StoreUtils.getStoreExpireTime(activity)) || LocalDateTime.parse(StoreUtils.getStoreExpireTime(activity), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isBefore(LocalDateTime.now()))){
                ToastUtils.show(activity, R.string.store_tips_not_vip20);
                return;
            }

            activity.startActivity(new Intent(activity, StoreCodeActivity.class));
        }
        if (TextUtils.equals(value, "store_weixinmp")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreWeixinmpActivity.class));
        }
        // Member goods and order screens also need isStoreOwnerVip to pass before the employee
        // check.
        if (TextUtils.equals(value, "store_member_goods_buy")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberGoodsBuyNowActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_reduce_list")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberComboReduceListActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_list")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberOrderListActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_statistics")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberOrderStatisticsActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_statistics_unused")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberOrderStatisticsUnusedActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_statistics_unused_expired")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberOrderStatisticsUnusedExpiredActivity.class));
        }
        if (TextUtils.equals(value, "store_member_order_statistics_unused_archived")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberOrderStatisticsUnusedArchivedActivity.class));
        }
        if (TextUtils.equals(value, "store_member_goods_manage")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreOwnerVip(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberGoodsManageActivity.class));
        }
        if (TextUtils.equals(value, "store_member_manage")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreMemberManageActivity.class));
        }
        // Same camera and scanner flow as the customer scan action, but behind the store and
        // employee checks.
        if (TextUtils.equals(value, "store_scan")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            EasyPermission.with(activity).permissions(Manifest.permission.CAMERA).askAlertShowOnce(true).askAlertContent(R.string.queue_easypermission_camera_to_scan).neverAskAlertContent(R.string.queue_easypermission_camera_to_scan).start(new EasyPermission.PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, String[] permission) {
                    ZxingCapture.create(activity).captureActivity(ZxingCaptureActivity.class).start();
                }

                @Override
                public void onPermissionDenied(int requestCode, String[] permission) {
                    ToastUtils.show(activity, cn.drabevex.android.R.string.image_selector_permission_camera);
                }
            });
        }
        if (TextUtils.equals(value, "store_employee_manage")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;

            activity.startActivity(new Intent(activity, StoreEmployeeManageActivity.class));
        }
        if (TextUtils.equals(value, "store_update")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            // Editing the store needs isStoreAdmin, and the current store id is passed to the
            // editor.
            if (!StoreUtils.isStoreAdmin(activity)) return;
            activity.startActivity(new Intent(activity, StoreUpdateActivity.class).putExtra("storeId", StoreUtils.getStoreId(activity)));
        }
        if (TextUtils.equals(value, "store_block_list")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, StoreBlockListActivity.class));
        }
        if (TextUtils.equals(value, "store_feedback_list")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreEmployee(activity)) return;

            activity.startActivity(new Intent(activity, FeedbackStoreListActivity.class));
        }
        if (TextUtils.equals(value, "store_wifi_update")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            if (!StoreUtils.checkStore(activity)) return;
            if (!StoreUtils.isStoreManage(activity)) return;
            activity.startActivity(new Intent(activity, StoreWiFiUpdateActivity.class));
        }
        if (TextUtils.equals(value, "store_vip")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            // Only when getIsOwner returns 1 does the VIP screen open; any other value shows a
            // notice dialog and stops.
            if (StoreUtils.getIsOwner(activity) != 1) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.store_tips_not_owner).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                return;
            }
            activity.startActivity(new Intent(activity, UserStoreVipInfoActivity.class));
        }
        // Store switching, adding a store, display, speech and Bluetooth printer settings only
        // need a cached user.
        if (TextUtils.equals(value, "store_switch")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, StoreChangeActivity.class));
        }
        if (TextUtils.equals(value, "store_add")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, StoreAddActivity.class));
        }
        if (TextUtils.equals(value, "display_setting")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, StoreDisplaySettingActivity.class));
        }
        if (TextUtils.equals(value, "tts_manage")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, TTSManageActivity.class));
        }
        if (TextUtils.equals(value, "printer_setting_ticket")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, BluetoothPrinterSettingActivity.class));
        }
        if (TextUtils.equals(value, "combo_info")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            // Same owner rule as store_vip: values other than 1 get the notice dialog.
            if (StoreUtils.getIsOwner(activity) != 1) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.store_tips_not_owner).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                return;
            }
            activity.startActivity(new Intent(activity, UserComboInfoActivity.class));
        }
        if (TextUtils.equals(value, "help_center")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            activity.startActivity(new Intent(activity, HelpListActivity.class).putExtra("showNumber", "1"));
        }
        if (TextUtils.equals(value, "kefu")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            // Builds a tel: URI from the saved phone_number and only starts it when some installed
            // activity can handle ACTION_VIEW for it.
            if (ActivityUtils.hasIntentActivity(activity, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("tel:" + PreferencesUtils.get(activity, "phone_number", ""))))) {
                EasyTypeAction.startAction(activity, "", "action", "tel:" + PreferencesUtils.get(activity, "phone_number", ""));
            }
        }
        if (TextUtils.equals(value, "weixinapp")) {
            if (UserBaseUtils.getCurUser(activity) == null) return;
            // Opens the mini program page with the current store id as the storeId query value.
            WeixinUtils.openMiniprogram(activity, "pages/index/index?storeId=" + StoreUtils.getStoreId(activity), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With the activity destroyed the result is passed to super only, so no dialog or screen
        // is started on it.
        if(ActivityUtils.isDestroyed(activity)){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // 扫码结果不看requestCode
        IntentResult result = ZxingCapture.parseActivityResult(10051, resultCode, data);
        if (result != null && !TextUtils.isEmpty(result.getContents())) {
            String contents = result.getContents();
            // Query values are read from this map by key; an absent key gives null, which
            // TextUtils.isEmpty treats as empty.
            Map<String, String> args = ArgsParseUtils.parseArgs(contents);
            LogUtils.e(result.getContents());

            // The timestamp is compared in milliseconds with a 60-second window; for example
            // timestamp 1,000,000 with now at 1,070,000 gives 1,060,000, which is earlier than
            // now, so the code is rejected. Codes without a timestamp skip this check.
            if(!TextUtils.isEmpty(args.get("timestamp")) && (Long.parseLong(args.get("timestamp")) + 60 * 1000 < System.currentTimeMillis())){
                EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_timestamp).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                return;
            }

            // The contains checks run in this order; a storeDetail link opens the store page in
            // either mode.
            if(contents.contains("/storeDetail?")){
                if(TextUtils.isEmpty(args.get("storeId"))){
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_2).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                activity.startActivity(new Intent(activity, QueueStoreDetailActivity.class).putExtra("storeId", args.get("storeId")));
            } else if (contents.contains("/receiveDetail?") && !TextUtils.equals(employeeMode, "1")) {
                if (TextUtils.isEmpty(args.get("receiveId"))) {
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_2).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if(!XSignUtils.checkXSign(args.get("xsign"), args.get("receiveId"), args.get("timestamp"), activity.getPackageName(), "")){
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_xsign).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                // The user check comes after the signature check, so a bad code shows its error
                // even with no cached user.
                if (UserBaseUtils.getCurUser(activity) == null) return;
                activity.startActivity(new Intent(activity, ReceiveDetailActivity.class).putExtra("receiveId", args.get("receiveId")));
            } else if (contents.contains("/receiveDetail?") && TextUtils.equals(employeeMode, "1")) {
                if (TextUtils.isEmpty(args.get("receiveId"))) {
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_2).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if(!XSignUtils.checkXSign(args.get("xsign"), args.get("receiveId"), args.get("timestamp"), activity.getPackageName(), "")){
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_xsign).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if (UserBaseUtils.getCurUser(activity) == null) return;
                if (!StoreUtils.checkStore(activity)) return;
                if (!StoreUtils.isStoreEmployee(activity)) return;

                queueReceiveReduce(args.get("receiveId"), "4", new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent result) throws Throwable {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(result.message).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            } else if (contents.contains("/dapingCode?") && TextUtils.equals(employeeMode, "1")) {
                if (TextUtils.isEmpty(args.get("code"))) {
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_3).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if (UserBaseUtils.getCurUser(activity) == null) return;
                if (!StoreUtils.checkStore(activity)) return;
                if (!StoreUtils.isStoreEmployee(activity)) return;

                if(TextUtils.equals(args.get("type"), "store")){
                    scanCode = args.get("code");
                    activity.startActivityForResult(new Intent(activity, StoreChooseActivity.class).putExtra("single", "1"), StoreChooseActivity.REQUEST_CODE);
                }
                if(TextUtils.equals(args.get("type"), "queue")) {
                    scanCode = args.get("code");
                    activity.startActivityForResult(new Intent(activity, QueueManageActivity.class).putExtra("action", "choose"), QueueManageActivity.REQUEST_CODE);
                }
            } else if (contents.contains("/receiveCode?") && TextUtils.equals(employeeMode, "1")) {
                if (TextUtils.isEmpty(args.get("receiveId"))) {
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_4).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if(!XSignUtils.checkXSign(args.get("xsign"), args.get("receiveId"), args.get("timestamp"), activity.getPackageName(), "")){
                    EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_error).content(R.string.store_scan_error_xsign).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    return;
                }
                if (UserBaseUtils.getCurUser(activity) == null) return;
                if (!StoreUtils.isStoreEmployee(activity)) return;

                queueReceiveReduce(args.get("receiveId"), "4", new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent result) throws Throwable {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(result.message).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            } else {
                EasyAlertDialogFragment.newInstance().center(true).title(R.string.store_scan_result).content(result.getContents()).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
            }
        } else if (requestCode == StoreChooseActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String storeData = BundleUtils.getExtra(data, "store", "");
            if (!TextUtils.isEmpty(storeData)) {
                Store store = GsonUtils.fromJson(storeData, Store.class);
                stateCodeUpdate(scanCode, "type=store"+"&value="+store.getStoreId(), new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent result) throws Throwable {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(result.message).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        }else if(requestCode == QueueManageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String queueData = BundleUtils.getExtra(data, "queue", "");
            if (!TextUtils.isEmpty(queueData)) {
                Queue queue = GsonUtils.fromJson(queueData, Queue.class);
                stateCodeUpdate(scanCode, "type=queue"+"&value="+queue.getQueueId(), new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent result) throws Throwable {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(result.message).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a waiting dialog, sends the receiveId with the given state, and dismisses the dialog
     * on both success and failure; the success callback is optional and failures are shown as a
     * toast.
     */
    public void queueReceiveReduce(String receiveId, String state, Consumer<EasyBaseEvent> success) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        // The subscription is not stored, so unlike the store request it is not disposed in
        // onPause.
        ReceiveHttpClient.receiveReduce(activity, receiveId, state).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent result) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (success != null) {
                    success.accept(result);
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
     * Same loading and result handling as queueReceiveReduce, for the state code update request.
     */
    public void stateCodeUpdate(String code, String state, Consumer<EasyBaseEvent> success) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // A null or empty code or state is sent as "" rather than left out of the parameters.
        params.put("code", TextUtils.isEmpty(code) ? "" : code);
        params.put("state", TextUtils.isEmpty(state) ? "" : state);
        // Posts both parameters to /api/common/stateCodeUpdate and turns the reply into an
        // EasyBaseEvent whose message the callers show.
        EasyHttp.post(activity).url("/api/common/stateCodeUpdate").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent result) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (success != null) {
                    success.accept(result);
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

}
