/*
 * Builds a membership purchase screen where the user picks one of several paid plans, ticks the
 * stores to cover, and can add a referrer code for a discount before ordering. Three lists share
 * state: the store list (checked flags on Store items), the plan list (selectPosition) and the
 * benefit list, which the plan adapter fills whenever it draws the selected plan. Stores load a
 * page at a time from the server, along with a server clock that the store rows need to judge
 * expiry. The total price is (plan price minus referrer discount) times the number of checked
 * stores, and both setChooseStoreText and onSelectPosition recompute it. Buying validates login,
 * store choice and agreement, posts a signed order, then opens the payment screen.
 */
package cn.drabevex.queue.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.pay.PayActivity;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseHttpClient;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserVipHttpClient;
import cn.drabevex.android.util.PriceUtils;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.res.DrawableUtils;
import cn.drabevex.easyandroid.util.share.ShareUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Serves as its own refresh listener and as the single click handler for every tappable view,
 * which onClick tells apart by view id.
 */
public class UserStoreVipInfoFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    protected TitleBar mTitleBar;
    protected RefreshLayout mRefreshLayout;
    /**
     * Arguments read in onViewCreated; goodsType is sent with the plan list request and the order
     * list link, and each falls back to an empty string when absent.
     */
    protected String from;
    protected String goodsType;
    /**
     * Server reply from a successful referrer lookup; onSelectPosition reads the discount rate and
     * display texts from it.
     */
    protected JsonObject referrerInfo;
    /**
     * Stays empty until a referrer lookup succeeds, and onSelectPosition uses that emptiness to
     * decide whether any discount applies.
     */
    protected String referrerCode;
    /**
     * Per-store discount currently applied, computed as plan price times discount rate over 100,
     * or zero without a referrer code.
     */
    protected double referrerDiscountAmount;
    protected String template;

    protected LinearLayout userMineUserInfoLayout;
    protected ImageView userMineAvatarImageView;
    protected TextView userMineNickNameTextView;
    protected TextView userMineUserTypeTextView;
    protected TextView userMineUserIdTextView;
    protected TextView userMineExpireAtTextView;
    protected TextView vipGoodsTypeName;
    /**
     * Server clock text in yyyy-MM-dd HH:mm:ss form, taken from each store page response and
     * compared with store expiry times while rows are drawn.
     */
    protected String serverTime;

    protected CommonAdapter<Store> mAdapter0;
    protected RecyclerView mRecyclerView0;

    protected CommonAdapter<JsonObject> mAdapter1;
    protected RecyclerView mRecyclerView1;
    /**
     * Index into mAdapter1 of the chosen plan; defaults to 0 and is set to the last plan once the
     * plan list arrives.
     */
    protected int selectPosition;

    protected CommonAdapter<JsonObject> mAdapter2;
    protected RecyclerView mRecyclerView2;

    protected ImageView mRadioImageView;
    /**
     * One-based number of the store page currently shown, kept so resume, previous and next know
     * where to load from.
     */
    protected int page = 1;

    /**
     * Hex color string for an unselected plan card's border, defaulting to #EEEEEE when the
     * argument is missing.
     */
    protected String normalStrokeColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_store_vip_info_fragment, container, false);
    }

    /**
     * Reads arguments, binds views, builds the three list adapters, wires every click target and
     * styles the screen, then fills the user header from locally cached user data.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        from = BundleUtils.getExtra(getArguments(), "from", "");
        goodsType = BundleUtils.getExtra(getArguments(), "goodsType", "");
        template = BundleUtils.getExtra(getArguments(), "template", "");
        // Must be a string Color.parseColor accepts, since the plan adapter parses it for every
        // card it draws.
        normalStrokeColor = BundleUtils.getExtra(getArguments(), "normalStrokeColor", "#EEEEEE");

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        mTitleBar.setTitle(R.string.store_vip_title);

        userMineUserInfoLayout = ViewFindUtils.findView(view, R.id.user_store_vip_user_info);
        userMineAvatarImageView = ViewFindUtils.findView(view, R.id.user_store_vip_avatar);
        userMineNickNameTextView = ViewFindUtils.findView(view, R.id.user_store_vip_nick_name);
        userMineUserTypeTextView = ViewFindUtils.findView(view, R.id.user_store_vip_user_type);
        userMineUserIdTextView = ViewFindUtils.findView(view, R.id.user_store_vip_user_id);
        userMineExpireAtTextView = ViewFindUtils.findView(view, R.id.user_store_vip_expireat);
        vipGoodsTypeName = ViewFindUtils.findView(view, R.id.user_store_vip_goods_type_name);

        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);

        // Store rows: the radio reflects the item's selected flag (1 checked, 0 unchecked), and
        // the expiry text compares the store's time against serverTime.
        mAdapter0 = new CommonAdapter<Store>(activity, R.layout.user_store_vip_recyclerview0_item) {
            @Override
            public void convert(ViewHolder holder, Store item, int position) {
                holder.setSelected(R.id.user_store_vip_recyclerview0_item_radio, item.getSelected() == 1);

                holder.setImageUrl(R.id.user_store_vip_recyclerview0_item_logo, activity, item.getStoreLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                holder.setTextFt(R.id.user_store_vip_recyclerview0_item_store_name, item.getStoreName());
                // A store with no expiry time is shown as not a member, the same text as one whose
                // expiry has passed.
                if (TextUtils.isEmpty(item.getStoreExpireTime())) {
                    holder.setTextFt(R.id.user_store_vip_recyclerview0_item_expire_time, R.string.store_vip_not);
                } else {
                    // Both times must follow the pattern exactly; serverTime is assigned in
                    // storeList before the page's items go into the adapter, so the rows draw with
                    // the server clock of the same response.
                    LocalDateTime storeTime = LocalDateTime.parse(item.getStoreExpireTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    LocalDateTime nowTime = LocalDateTime.parse(serverTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    // Uses the server's clock rather than the device's, so a wrong phone time
                    // cannot change which stores look expired; a store expiring exactly at the
                    // server time still counts as valid.
                    if (storeTime.isBefore(nowTime)) {
                        holder.setTextFt(R.id.user_store_vip_recyclerview0_item_expire_time, activity.getString(R.string.store_vip_not));
                    } else {
                        holder.setTextFt(R.id.user_store_vip_recyclerview0_item_expire_time, activity.getString(R.string.store_vip_expire_time) + item.getStoreExpireTime());
                    }
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the checked flag between 1 and 0, then redraws every row and
                        // refreshes the count, toggle label and total price.
                        item.setSelected(item.getSelected() == 1 ? 0 : 1);
                        notifyDataSetChanged();
                        setChooseStoreText();
                    }
                });
            }
        };
        mRecyclerView0 = ViewFindUtils.findView(view, R.id.user_store_vip_recyclerview0);
        mRecyclerView0.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView0.setNestedScrollingEnabled(false);
        mRecyclerView0.setAdapter(mAdapter0);

        // Plan cards in a 4-column grid: name, price with a yuan sign, and a background with
        // separate border colors for the normal and selected states.
        mAdapter1 = new CommonAdapter<JsonObject>(activity, R.layout.user_store_vip_recyclerview1_item) {
            @Override
            public void convert(ViewHolder holder, JsonObject object, int position) {
                holder.setTextColor(R.id.user_store_vip_recyclerview1_item_goods_name, Color.parseColor(viewTextColor));
                holder.setTextFt(R.id.user_store_vip_recyclerview1_item_goods_name, GsonUtils.get(object, "goodsName", ""));
                holder.setTextFt(R.id.user_store_vip_recyclerview1_item_sale_price, "￥" + PriceUtils.formatPrice(GsonUtils.get(object, "salePrice", 0d)));
                // Only the card whose index equals selectPosition is marked selected, which
                // switches it to the buttonColor border.
                holder.setSelected(R.id.user_store_vip_recyclerview1_item_layout, selectPosition == position);
                holder.setBackground(R.id.user_store_vip_recyclerview1_item_layout, DrawableUtils.getRadiusGradientDrawable(activity, Color.parseColor(viewBackground), Color.parseColor(viewBackground), Color.parseColor(viewBackground), Color.TRANSPARENT, DimenUtils.dp2px(activity, 2), Color.parseColor(normalStrokeColor), Color.parseColor(buttonColor), Color.parseColor(buttonColor), Color.TRANSPARENT, DimenUtils.dp2px(activity, 5), DimenUtils.dp2px(activity, 5), DimenUtils.dp2px(activity, 5), DimenUtils.dp2px(activity, 5)));

                // Drawing the selected card also loads that plan's content array into the benefit
                // grid and updates the title and price, so these follow the choice only after the
                // plan adapter redraws.
                if (selectPosition == position && GsonUtils.hasJsonArray(object, "content")) {
                    ArrayList<JsonObject> arrayList = GsonUtils.fromJsonArray(GsonUtils.getJsonArray(object, "content"), JsonObject.class);
                    mAdapter2.setItems(arrayList);
                    vipGoodsTypeName.setText(new Spanny()
                            .append(GsonUtils.get(object, "goodsName", ""))
                            .append(getString(cn.drabevex.android.R.string.user_vip_tequan)));
                    setChooseStoreText();
                }

                // Stores the new index and recalculates any referrer discount, then redraws all
                // cards so the previous selection clears and the new one fills the benefit list.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectPosition(position);
                        notifyDataSetChanged();
                    }
                });
            }
        };
        mRecyclerView1 = ViewFindUtils.findView(view, R.id.user_store_vip_recyclerview1);
        // Four columns, so with more than four plans they wrap to extra rows; nested scrolling is
        // off so the lists scroll with the outer page.
        mRecyclerView1.setLayoutManager(new GridLayoutManager(activity, 4));
        mRecyclerView1.setNestedScrollingEnabled(false);
        mRecyclerView1.setAdapter(mAdapter1);

        // Benefit tiles in a 2-column grid, filled from the selected plan's content array; each
        // entry may carry title, desc, color and icon.
        mAdapter2 = new CommonAdapter<JsonObject>(activity, R.layout.user_store_vip_recyclerview2_item) {
            @Override
            public void convert(ViewHolder holder, JsonObject item, int position) {
                holder.setTextColor(R.id.user_store_vip_recyclerview2_item_title, Color.parseColor(viewTextColor));
                holder.setTextColor(R.id.user_store_vip_recyclerview2_item_desc, Color.parseColor(viewTextSecondColor));
                ((TextView) holder.getView(R.id.user_store_vip_recyclerview2_item_title)).setSingleLine(true);
                holder.setTextFt(R.id.user_store_vip_recyclerview2_item_title, GsonUtils.get(item, "title", ""));
                holder.setTextFt(R.id.user_store_vip_recyclerview2_item_desc, GsonUtils.get(item, "desc", ""));

                // A color is only applied when it starts with '#', so entries without one keep the
                // default title color set just above.
                String color = GsonUtils.get(item, "color", "");
                if (!TextUtils.isEmpty(color) && color.startsWith("#")) {
                    holder.setTextColor(R.id.user_store_vip_recyclerview2_item_title, Color.parseColor(color));
                }
                // Icons load only for http or https URLs; any other value leaves the view as the
                // layout defines it.
                String icon = GsonUtils.get(item, "icon", "");
                if (!TextUtils.isEmpty(icon) && URLUtil.isNetworkUrl(icon)) {
                    holder.setImageUrl(R.id.user_store_vip_recyclerview2_item_icon, activity, icon, cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                }

                // Tapping a benefit tile shows its description as a toast.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtils.show(activity, GsonUtils.get(item, "desc", ""));
                    }
                });
            }
        };
        mRecyclerView2 = ViewFindUtils.findView(view, R.id.user_store_vip_recyclerview2);
        mRecyclerView2.setLayoutManager(new GridLayoutManager(activity, 2));
        mRecyclerView2.setNestedScrollingEnabled(false);
        mRecyclerView2.setAdapter(mAdapter2);

        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_page_prev, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_page_next, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_user_info, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_code_exchange, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_code_exchange_1, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_order_list, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_tips, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_referrer_input_layout, this);
        // The referrer entry row and its title are always shown here; after a successful lookup
        // the input is hidden and the code and discount rows appear instead.
        ViewFindUtils.setVisible(view, R.id.user_store_vip_referrer_input_layout, true);
        ViewFindUtils.setVisible(view, R.id.user_store_vip_referrer_input_title, true);
        mRadioImageView = ViewFindUtils.findView(view, R.id.user_store_vip_agreement_radio);
        // Shows the agreement checkbox unless the config value is exactly "0"; a missing value
        // also shows it, and buying then requires the box to be ticked.
        ViewFindUtils.setVisible(view, R.id.user_store_vip_agreement_layout, !TextUtils.equals(ConfigUtils.getConfig(activity, "user_vip_agreement_layout_visible"), "0"));
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_agreement_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_agreement, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_buy_now_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_buy_now, this);
        // Gives the buy button rounded 25dp corners using the button color, with variants blended
        // 5% toward black and a gray variant.
        ViewFindUtils.setBackground(view, R.id.user_store_vip_buy_now, DrawableUtils.getRadiusGradientDrawable(activity, Color.parseColor(buttonColor), ColorUtils.blendARGB(Color.parseColor(buttonColor), Color.BLACK, 0.05f), ColorUtils.blendARGB(Color.parseColor(buttonColor), Color.BLACK, 0.05f), Color.parseColor("#939393"), Color.TRANSPARENT, 0, 0, 0, 0, DimenUtils.dp2px(activity, 25), DimenUtils.dp2px(activity, 25), DimenUtils.dp2px(activity, 25), DimenUtils.dp2px(activity, 25)));

        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_choose_all, this);

        // Each contact button appears only when its config value is non-empty, and the click
        // handler reads the same key again.
        ViewFindUtils.setVisible(view, R.id.user_store_vip_info_phone, !TextUtils.isEmpty(ConfigUtils.getConfig(activity, "phone_number")));
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_info_phone, this);
        ViewFindUtils.setVisible(view, R.id.user_store_vip_info_weixin, !TextUtils.isEmpty(ConfigUtils.getConfig(activity, "weixin_name")));
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_info_weixin, this);
        ViewFindUtils.setVisible(view, R.id.user_store_vip_info_weibo, !TextUtils.isEmpty(ConfigUtils.getConfig(activity, "weibo_name")));
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_info_weibo, this);
        ViewFindUtils.setVisible(view, R.id.user_store_vip_info_qq_group, !TextUtils.isEmpty(ConfigUtils.getConfig(activity, "qq_group_number")));
        ViewFindUtils.setOnClickListener(view, R.id.user_store_vip_info_qq_group, this);

        // Applies the shared panel background with 5dp corners to the user card, benefit block and
        // two action rows, then the shared text color to the listed labels.
        setViewBackground(true, DimenUtils.dp2px(activity, 5), R.id.user_store_vip_user_info, R.id.user_store_vip_recyclerview2_layout, R.id.user_store_vip_code_exchange, R.id.user_store_vip_order_list);
        setViewTextColor(R.id.user_store_vip_nick_name, R.id.user_store_vip_expireat, R.id.user_store_vip_goods_type_name, R.id.user_store_vip_code_exchange, R.id.user_store_vip_order_list);
        refreshUserInfo();
    }

    /**
     * Loads the purchasable plans for goodsType when a network is up; if the device is offline it
     * clears hasInit instead.
     */
    @Override
    public void onInitData() {
        // 判断网络是否已连接，若已连接则进行网络请求
        if (NetworkUtils.isConnected(activity)) {
            UserVipHttpClient.vipUserGoodsList(activity, goodsType, new Consumer<JsonObject>() {
                @Override
                public void accept(JsonObject jsonObject) throws Throwable {
                    // A null reply or any code other than 0 changes nothing, leaving the plan,
                    // benefit and buy sections as they were.
                    if (jsonObject != null && GsonUtils.get(jsonObject, "code", -1) == 0) {
                        ArrayList<JsonObject> arrayList = GsonUtils.fromJsonArray(GsonUtils.getJsonArray(jsonObject, "data"), JsonObject.class);
                        // An empty or missing data array hides the plan grid, benefits and buy bar
                        // together, so no purchase can start without a plan.
                        if (arrayList != null && arrayList.size() > 0) {
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview1_layout, true);
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview2_layout, true);
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_buy_now_layout, true);
                            mAdapter1.setItems(arrayList);
                            // Preselects the last plan; with three plans this is index 2, and the
                            // plan adapter's redraw then fills the benefit list from it.
                            onSelectPosition(arrayList.size() - 1);
                        } else {
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview1_layout, false);
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview2_layout, false);
                            ViewFindUtils.setVisible(view, R.id.user_store_vip_buy_now_layout, false);
                        }
                    }
                }
            });
        } else {
            hasInit = false;
        }
    }

    /**
     * Fetches one page of ten stores sorted by store_expire_time ascending, shows a loading dialog
     * meanwhile, and on success checks every store on the page.
     */
    public void storeList(int pageNum) {
        LoadingDialogFragment.newInstance().show(activity);
        StoreHttpClient.storeList(activity, "", "", "store_expire_time asc", 10, pageNum)
                .observeToEasyList(Store.class)
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> event) throws Throwable {
                        // The dialog and both refresh indicators are cleared before the destroyed
                        // check, so they stop even when the result is otherwise ignored.
                        LoadingDialogFragment.dismissCurrent(activity);
                        mRefreshLayout.setRefreshing(false);
                        mRefreshLayout.setLoading(false);
                        if (ActivityUtils.isDestroyed(activity)) {
                            return;
                        }
                        // serverTime is updated before the new rows are bound, since their expiry
                        // text parses it.
                        if (event.extra instanceof JsonObject) {
                            JsonObject extra = (JsonObject) event.extra;
                            serverTime = GsonUtils.get(extra, "serverTime", "");//后台时间
                        }
                        if (event.code == 0) {
                            if (event.list != null && event.list.size() > 0) {
                                ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview0_layout, true);
                                // The page counter text is formatted from the string resource with
                                // the requested page number.
                                ViewFindUtils.setText(view, R.id.user_store_vip_page_num, new Spanny(String.format(activity.getString(R.string.user_store_vip_page_num), pageNum + "")));

                                // page only moves once the requested page actually returned rows,
                                // so asking past the end leaves the current page and its list in
                                // place.
                                page = pageNum;
                                mAdapter0.setItems(event.list);
                                // Every store on a freshly loaded page starts checked, replacing
                                // any earlier choices.
                                for (int i = 0; i < mAdapter0.getList().size(); i++) {
                                    mAdapter0.getList().get(i).setSelected(1);
                                }
                                mAdapter0.notifyDataSetChanged();
                                setChooseStoreText();
                            } else {
                                // An empty page 1 means there are no stores and hides the store
                                // section; an empty later page just shows a no-more toast.
                                if (pageNum == 1) {
                                    ViewFindUtils.setVisible(view, R.id.user_store_vip_recyclerview0_layout, false);
                                } else {
                                    ToastUtils.show(activity, R.string.user_store_vip_page_no_more);
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // On failure the indicators are cleared the same way, and the error text is
                    // shown only when it is non-empty.
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        mRefreshLayout.setRefreshing(false);
                        mRefreshLayout.setLoading(false);
                        if (ActivityUtils.isDestroyed(activity)) {
                            return;
                        }
                        if (!TextUtils.isEmpty(throwable.getMessage())) {
                            ToastUtils.show(activity, throwable.getMessage());
                        }

                    }
                });
    }

    /**
     * Records the chosen plan and, when a referrer code is active, recomputes the discount and
     * updates the referrer rows and the buy button total.
     */
    public void onSelectPosition(int position) {
        selectPosition = position;
        // Without a referrer code the discount is reset to zero and the buy button text is left to
        // setChooseStoreText.
        if (TextUtils.isEmpty(referrerCode)) {
            referrerDiscountAmount = 0d;
        } else {
            // Counts checked stores by summing the 0/1 flags; for example three checked out of
            // five gives 3.
            int checkCount = 0;
            for (int i = 0; i < mAdapter0.getList().size(); i++) {
                checkCount = checkCount + mAdapter0.getList().get(i).getSelected();
            }
            // Example: price 30 and referrerDiscountRate 10 give 30 × 10 / 100 = 3.0 off per
            // store.
            referrerDiscountAmount = GsonUtils.get(mAdapter1.getItem(selectPosition), "salePrice", 0d) * GsonUtils.get(referrerInfo, "referrerDiscountRate", 0d) / 100d;
            ViewFindUtils.setText(view, R.id.user_store_vip_referrer_code, GsonUtils.get(referrerInfo, "referrerCode", ""));
            ViewFindUtils.setText(view, R.id.user_store_vip_referrer_discount, "-￥" + referrerDiscountAmount + "(" + GsonUtils.get(referrerInfo, "referrerDiscountDesc", "") + ")");
            // Continuing the example with 3 checked stores, the button shows (30 − 3) × 3 = 81
            // after formatPrice.
            ViewFindUtils.setText(view, R.id.user_store_vip_buy_now, getString(cn.drabevex.android.R.string.user_vip_buy_now) + "(￥" + PriceUtils.formatPrice((GsonUtils.get(mAdapter1.getItem(selectPosition), "salePrice", 0d) - referrerDiscountAmount) * checkCount) + ")");
        }
    }

    /**
     * Each return to the screen shows the spinner, re-logs in by token to refresh the user header
     * and reloads the store page last shown; the null check skips this if the view was never
     * built.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
            onRefresh();
            storeList(page);
        }
    }

    /**
     * Hides the refresh spinner when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Fills the user card from the locally cached user: a member or an ordinary user shows avatar,
     * nickname, type badge and ID, and nobody logged in shows the default avatar and guest text.
     */
    public void refreshUserInfo() {
        UserBase userBase = UserBaseUtils.getCurUser(activity, false);
        // The expiry line is cleared and hidden in all three branches.
        if (userBase != null && UserBaseUtils.isVip(userBase)) {
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, userBase.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.NO_GRAVITY);
            ViewFindUtils.setText(userMineNickNameTextView, -1, userBase.getNickName());
            userMineUserTypeTextView.setVisibility(View.VISIBLE);
            userMineUserTypeTextView.setBackgroundResource(UserBaseUtils.getUserTypeDrawableId(activity, userBase));
            ViewFindUtils.setText(userMineUserTypeTextView, -1, UserBaseUtils.getUserTypeStringId(activity, userBase));
            ViewFindUtils.setText(userMineUserIdTextView, -1, "ID: " + userBase.getUserId());

            ViewFindUtils.setText(userMineExpireAtTextView, -1, "");
            userMineExpireAtTextView.setVisibility(View.GONE);
        } else if (userBase != null) {
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, userBase.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.NO_GRAVITY);
            ViewFindUtils.setText(userMineNickNameTextView, -1, userBase.getNickName());
            userMineUserTypeTextView.setVisibility(View.VISIBLE);
            userMineUserTypeTextView.setBackgroundResource(UserBaseUtils.getUserTypeDrawableId(activity, userBase));
            ViewFindUtils.setText(userMineUserTypeTextView, -1, UserBaseUtils.getUserTypeStringId(activity, userBase));
            ViewFindUtils.setText(userMineUserIdTextView, -1, "ID: " + userBase.getUserId());

            ViewFindUtils.setText(userMineExpireAtTextView, -1, "");
            userMineExpireAtTextView.setVisibility(View.GONE);
        } else {
            // The logged-out layout centres its contents vertically and hides the type badge,
            // keeping a default badge background set.
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, "", cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
            ViewFindUtils.setText(userMineNickNameTextView, -1, cn.drabevex.android.R.string.user_type_0);
            userMineUserTypeTextView.setVisibility(View.GONE);
            userMineUserTypeTextView.setBackgroundResource(cn.drabevex.android.R.drawable.user_type_10);
            ViewFindUtils.setText(userMineUserIdTextView, -1, "");
            ViewFindUtils.setText(userMineUserTypeTextView, -1, "");
            ViewFindUtils.setText(userMineExpireAtTextView, -1, "");
            userMineExpireAtTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh handler that renews the login by token and then redraws the user card; it
     * only refreshes the user, not the store or plan lists.
     */
    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Only a delivered result stops the spinner and redraws the card; no error consumer is
        // passed.
        UserBaseHttpClient.tokenLogin(activity).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject object) throws Throwable {
                mRefreshLayout.setRefreshing(false);
                refreshUserInfo();
            }
        });
    }

    /**
     * One handler for every registered view; each block compares the view id in turn, and rapid
     * repeat taps are dropped first.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.user_store_vip_page_prev) {
            // Previous only loads when beyond page 1.
            if (page > 1) {
                storeList(page - 1);
            }
        }
        if (v.getId() == R.id.user_store_vip_page_next) {
            // Next only loads when the current page is full at ten rows, the page size storeList
            // requests; a short page means it was the last.
            if (mAdapter0.getList().size() == 10) {
                storeList(page + 1);
            }
        }

        // Needs a logged-in user, then opens the user profile screen by class name.
        if (v.getId() == R.id.user_store_vip_user_info) {
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_MINE_USER_INFO");
            EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserBaseInfoActivity");
        }

        if (v.getId() == R.id.user_store_vip_code_exchange) {//兑换码
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            // Builds a semicolon-terminated id list of checked stores, for example "12;34;" for
            // two stores.
            String payStoreIds = "";
            for (int i = 0; i < mAdapter0.getList().size(); i++) {
                if (mAdapter0.getList().get(i).getSelected() == 1) {
                    payStoreIds = payStoreIds + mAdapter0.getList().get(i).getStoreId() + ";";
                }
            }
            if (TextUtils.isEmpty(payStoreIds)) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.store_vip_choose_store_first).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            } else if (payStoreIds.split(";").length > 1) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.store_vip_choose_store_single_to_exchange).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            }
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_CODE_EXCHANGE");
            startActivity(new Intent(activity, UserStoreVipCodeUseActivity.class).putExtra("payStoreIds", payStoreIds));
        }
        if (v.getId() == R.id.user_store_vip_code_exchange_1) {//兑换码
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            String payStoreIds = "";
            for (int i = 0; i < mAdapter0.getList().size(); i++) {
                if (mAdapter0.getList().get(i).getSelected() == 1) {
                    payStoreIds = payStoreIds + mAdapter0.getList().get(i).getStoreId() + ";";
                }
            }
            if (TextUtils.isEmpty(payStoreIds)) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.store_vip_choose_store_first).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            } else if (payStoreIds.split(";").length > 1) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.store_vip_choose_store_single_to_exchange).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            }
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_CODE_EXCHANGE");
            // Same single-store check as the first redeem button, but also forwards the text of
            // this view's tag as vipCode.
            startActivity(new Intent(activity, UserStoreVipCodeUseActivity.class).putExtra("payStoreIds", payStoreIds).putExtra("vipCode", ViewFindUtils.getTag(view, R.id.user_store_vip_code_exchange_1).toString()));
        }

        // Asks for a referrer code; a non-empty entry with a plan at selectPosition is checked
        // with the server against that plan's goodsId.
        if (v.getId() == R.id.user_store_vip_referrer_input_layout) {
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            EasyInputDialogFragment.newInstance().title(cn.drabevex.android.R.string.user_vip_referrer_input).hint(cn.drabevex.android.R.string.user_vip_referrer_input_hint).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                @Override
                public void onClick(EasyInputDialogFragment fragment, EditText editText) {
                    // This local shadows the field of the same name; the field is only set after
                    // the server accepts the code.
                    String referrerCode = editText.getText().toString();
                    if (!TextUtils.isEmpty(referrerCode)) {
                        JsonObject goodsObj = mAdapter1.getItem(selectPosition);
                        if (goodsObj != null) {
                            String goodsId = GsonUtils.get(goodsObj, "goodsId", "");
                            LoadingDialogFragment.newInstance().show(activity);
                            UserBaseHttpClient.userReferrerBenefit(activity, goodsId, referrerCode).observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
                                @Override
                                public void accept(EasyObjectEvent<JsonObject> event) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    LogUtils.e(GsonUtils.toJson(event));
                                    // A non-zero code shows the server message and leaves any
                                    // previous referrer state unchanged.
                                    if (event.code != 0) {
                                        ToastUtils.show(activity, event.message);
                                    } else {
                                        referrerInfo = event.data;
                                        // Stores the code as the server returned it, which
                                        // switches onSelectPosition into discount mode.
                                        UserStoreVipInfoFragment.this.referrerCode = GsonUtils.get(event.data, "referrerCode", "");
                                        ViewFindUtils.setVisible(view, R.id.user_store_vip_referrer_input, false);
                                        ViewFindUtils.setVisible(view, R.id.user_store_vip_referrer_code_layout, true);
                                        ViewFindUtils.setVisible(view, R.id.user_store_vip_referrer_discount_layout, true);
                                        // Re-running the selection with the same index applies the
                                        // new discount to the current plan and updates the totals.
                                        onSelectPosition(selectPosition);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                // A failed lookup only closes the loading dialog.
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                }
                            });
                            LogUtils.e(editText.getText().toString());
                        }
                    }
                }
            }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
        }

        // Opens the web order list for this goodsType on the configured server, after the login
        // check.
        if (v.getId() == R.id.user_store_vip_order_list) {
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_ORDER_LIST");
            EasyTypeAction.startAction(activity, "", "url", EasyPreferences.getServerUrl(activity) + "/user/vipUserOrderList?payGoodsType=" + goodsType);
        }

        // Opens the help page with id 1005 on the configured server; no login is needed.
        if (v.getId() == R.id.user_store_vip_tips) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_TIPS");
            EasyTypeAction.startAction(activity, "", "url", EasyPreferences.getServerUrl(activity) + "/help?id=1005", "");
        }

        // Toggles all stores: with every store checked it unchecks them all, otherwise it checks
        // them all.
        if (v.getId() == R.id.user_store_vip_choose_all) {//全选
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_CHOOSE_ALL");
            if (mAdapter0 != null) {
                // Example: 2 of 3 checked gives checkCount 2, not equal to 3, so all become 1;
                // with 3 of 3 all become 0.
                int checkCount = 0;
                for (int i = 0; i < mAdapter0.getList().size(); i++) {
                    checkCount = checkCount + mAdapter0.getList().get(i).getSelected();
                }
                for (int i = 0; i < mAdapter0.getList().size(); i++) {
                    mAdapter0.getList().get(i).setSelected(checkCount == mAdapter0.getList().size() ? 0 : 1);
                }
                mAdapter0.notifyDataSetChanged();
                setChooseStoreText();
            }
        }
        // Starts a dial action with the configured phone number.
        if (v.getId() == R.id.user_store_vip_info_phone) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_INFO_PHONE");
            EasyTypeAction.startAction(activity, "", "action", "tel:" + ConfigUtils.getConfig(activity, "phone_number"));
        }
        if (v.getId() == R.id.user_store_vip_info_weixin) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_INFO_WEIXIN");
            String weixin = ConfigUtils.getConfig(activity, "weixin_name");
            // Copies the configured weixin_name; only when the copy reports 1 and some text is the
            // app opened, showing copied or not-installed.
            ClipboardUtils.copyToClipboard(activity, weixin, new ClipboardUtils.ClipboardListener<CharSequence>() {
                @Override
                public void onClipboard(int result, CharSequence text) {
                    if (result == 1 && !TextUtils.isEmpty(text)) {
                        if (ShareUtils.openWeixin(activity, weixin)) {
                            ToastUtils.show(activity, cn.drabevex.android.R.string.tips_weixin_copyed);
                        } else {
                            ToastUtils.show(activity, cn.drabevex.android.R.string.social_weixin_not_install);
                        }
                    }
                }
            });
        }
        if (v.getId() == R.id.user_store_vip_info_weibo) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_INFO_WEIBO");
            // Each social button reports a not-installed toast when its open helper returns false.
            if (!ShareUtils.openWeiboProfileInfo(activity, null)) {
                ToastUtils.show(activity, cn.drabevex.android.R.string.social_weibo_not_install);
            }
        }
        if (v.getId() == R.id.user_store_vip_info_qq_group) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_INFO_QQ_GROUP");
            if (!ShareUtils.openQQGroupCard(activity, null)) {
                ToastUtils.show(activity, cn.drabevex.android.R.string.social_qq_not_install);
            }
        }

        // Tapping the agreement row flips the checkbox; buy-now reads this selected state.
        if (v.getId() == R.id.user_store_vip_agreement_layout) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_AGREEMENT_RADIO_CLICK");
            mRadioImageView.setSelected(!mRadioImageView.isSelected());
        }
        if (v.getId() == R.id.user_store_vip_agreement) {
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_AGREEMENT");
            // Opens the agreement page built from the url_agreement_vip config value, passing the
            // package name as an extra.
            EasyTypeAction.startAction(activity, getString(cn.drabevex.android.R.string.user_vip_agreement), "url", EasyHttp.url(activity, ConfigUtils.getConfig(activity, "url_agreement_vip")).toString(), "pkgname=" + activity.getPackageName());
        }

        // Checks in order: logged in, at least one store checked, and agreement ticked when its
        // row is visible; only then is buyNow called.
        if (v.getId() == R.id.user_store_vip_buy_now) {
            if (UserBaseUtils.getCurUser(activity) == null) {
                return;
            }
            String payStoreIds = "";
            for (int i = 0; i < mAdapter0.getList().size(); i++) {
                if (mAdapter0.getList().get(i).getSelected() == 1) {
                    payStoreIds = payStoreIds + mAdapter0.getList().get(i).getStoreId() + ";";
                }
            }
            if (TextUtils.isEmpty(payStoreIds)) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.store_vip_choose_store_first).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            }

            // The agreement rule applies only when the row exists and is visible, so a config
            // value of "0" skips the check.
            if (!mRadioImageView.isSelected() && ViewFindUtils.getView(view, R.id.user_store_vip_agreement_layout) != null && ViewFindUtils.getVisibility(view, R.id.user_store_vip_agreement_layout) == View.VISIBLE) {
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(cn.drabevex.android.R.string.user_vip_agreement_tips_error).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                return;
            }
            AppAgentUtils.onEvent(activity, "USER_STORE_VIP_INFO_ITEM", "USER_STORE_VIP_BUY_NOW");
            buyNow(payStoreIds);
        }
    }

    /**
     * Recomputes the checked-store count and updates the count label, the all/none toggle text and
     * the buy button total.
     */
    public void setChooseStoreText() {
        int checkCount = 0;
        for (int i = 0; i < mAdapter0.getList().size(); i++) {
            checkCount = checkCount + mAdapter0.getList().get(i).getSelected();
        }
        ViewFindUtils.setText(view, R.id.user_store_vip_choose_store, activity.getString(R.string.store_vip_choose_store) + "(" + activity.getString(R.string.store_vip_choose_store_count) + checkCount + ")");
        // The toggle reads choose-none only when every store is checked; with an empty list the
        // count 0 equals the size 0, so it also reads choose-none.
        ViewFindUtils.setText(view, R.id.user_store_vip_choose_all, checkCount == mAdapter0.getList().size() ? R.string.store_vip_choose_none : R.string.store_vip_choose_all);
        // Total is (plan price − per-store discount) × checked stores; e.g. price 20, no referrer,
        // 4 stores gives 80.
        ViewFindUtils.setText(view, R.id.user_store_vip_buy_now, getString(cn.drabevex.android.R.string.user_vip_buy_now) + "(￥" + PriceUtils.formatPrice((GsonUtils.get(mAdapter1.getItem(selectPosition), "salePrice", 0d) - referrerDiscountAmount) * checkCount) + ")");
    }

    /**
     * Creates a membership order for the selected plan covering the given stores, then hands the
     * order fields to the payment screen.
     */
    public void buyNow(String payStoreIds) {
        JsonObject goodsObj = mAdapter1.getItem(selectPosition);
        if (goodsObj != null) {
            // vipType in the plan JSON must be a number stored as text.
            int vipType = Integer.parseInt(GsonUtils.get(goodsObj, "vipType", ""));
            // Orders plans below vipType 20 right away; for 20 and above it needs the user not to
            // be isVip21 and the user's current vipType to be no higher than the plan's.
            if (vipType < 20 || !UserBaseUtils.isVip21(activity)) {
                if (vipType < 20 || UserBaseUtils.getCurUser(activity).getVipType() <= vipType) {
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                    // The quantity is the number of store ids, e.g. "12;34;" gives 2.
                    String payStoreNum = "" + payStoreIds.split(";").length;
                    String payGoodsId = GsonUtils.get(goodsObj, "goodsId", "");
                    String productId = GsonUtils.get(goodsObj, "productId", "");
                    String basePlanId = GsonUtils.get(goodsObj, "basePlanId", "");

                    // Starts from the device parameters and adds the order fields, each prefixed
                    // with "" so they are sent as strings.
                    ArrayMap deviceParams = UserBaseHttpClient.getDeviceParams(activity);

                    deviceParams.put("payGoodsId", "" + payGoodsId);
                    deviceParams.put("payGoodsNum", "" + payStoreNum);
                    deviceParams.put("productId", "" + productId);
                    deviceParams.put("basePlanId", "" + basePlanId);
                    // Sends an empty referrerCode when no referrer was accepted.
                    deviceParams.put("referrerCode", "" + (TextUtils.isEmpty(referrerCode) ? "" : referrerCode));
                    deviceParams.put("payStoreIds", "" + payStoreIds);
                    deviceParams.put("userPackage", "" + activity.getString(cn.drabevex.android.R.string.user_package));

                    // Posts without caching and with the sign, timestamp, nonce and encrypt
                    // options on.
                    EasyHttp.post(activity)
                            .url("/api/user/vipUserOrderAdd")
                            .params(deviceParams)
                            .cacheTime(0)
                            .sign(true).timestamp(true).nonce(true).encrypt(true)
                            .observeToJson().subscribe(new Consumer<JsonObject>() {
                                @Override
                                public void accept(JsonObject orderObj) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // Any reply carrying a code shows its message; only code 0
                                    // goes on to payment.
                                    if (orderObj != null && orderObj.has("code")) {
                                        ToastUtils.show(activity, GsonUtils.get(orderObj, "message", ""));
                                        if (GsonUtils.get(orderObj, "code", -1) == 0) {
                                            JsonObject dataJson = GsonUtils.getJsonObject(orderObj, "data");
                                            String orderPrefix = GsonUtils.get(dataJson, "orderPrefix", "");
                                            String orderId = GsonUtils.get(dataJson, "orderId", "");
                                            String subject = GsonUtils.get(dataJson, "subject", "");
                                            String body = GsonUtils.get(dataJson, "body", "");
                                            String payPriceStr = GsonUtils.get(dataJson, "payPrice", "");
                                            // Joins the order fields into a query-style string
                                            // (orderPrefix=…&orderId=…&subject=…&body=…&payPrice=…)
                                            // passed as extras.
                                            String extras = new Spanny().append("orderPrefix=").append(orderPrefix).append("&orderId=").append(orderId)
                                                    .append("&subject=").append(subject).append("&body=").append(body).append("&payPrice=").append(payPriceStr)
                                                    .toString();
                                            // Opens the payment activity by class name with
                                            // REQUEST_PAY so its result returns to
                                            // onActivityResult.
                                            EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.pay.PayActivity", extras, "", "", PayActivity.REQUEST_PAY);
                                        }
                                    }
                                }
                            });
                } else {
                    // Shown when the user already holds a higher vipType than the chosen plan.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(cn.drabevex.android.R.string.user_vip_buy_now_not_need).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                }
            }
        }
    }


    /**
     * A successful payment result is only logged; the user card and store list refresh through
     * onResume when the screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PayActivity.REQUEST_PAY) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.e("Pay RESULT_OK");
            }
        }
    }

    /**
     * Logs the destroy event after the base class cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.e("onDestroy");
    }
}
