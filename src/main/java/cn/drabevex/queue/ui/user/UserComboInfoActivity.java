/*
 * Screen for buying a combo package for the current store: a four-column grid of goods from the
 * server, the user's header, used/total counts and a buy button. onCreate finishes at once unless
 * a user and a store id exist; otherwise it wires the views, and each onResume reloads the goods
 * through onRefresh. selectPosition is shared state: onRefresh resets it to the last item, tapping
 * a row changes it, the adapter's bind writes the chosen price onto the buy button, and buyNow
 * orders that item. Buying requires a logged-in user and, when the agreement row is visible, a
 * ticked agreement, then hands the created order to PayActivity.
 */
package cn.drabevex.queue.ui.user;

import android.content.Intent;
import cn.drabevex.android.pay.PayActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseHttpClient;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserVipHttpClient;
import cn.drabevex.android.util.PriceUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.res.DrawableUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

public class UserComboInfoActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView1;
    protected CommonAdapter<JsonObject> mAdapter1;
    /**
     * Goods category sent to the list endpoint and the order-list page; defaults to "queue_combo"
     * when the intent has no extra.
     */
    protected String goodsType;
    /**
     * Stroke color string for grid cells; defaults to "#EEEEEE" and must parse with
     * Color.parseColor or binding throws.
     */
    protected String normalStrokeColor;
    protected ImageView userMineAvatarImageView;
    protected LinearLayout userMineUserInfoLayout;
    protected TextView userMineNickNameTextView;

    protected TextView userMineUserTypeTextView;
    protected TextView userMineUserIdTextView;
    protected ImageView mRadioImageView;

    /**
     * Index of the chosen grid item, read by the adapter when binding and by buyNow when ordering.
     */
    protected int selectPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserBase user = UserBaseUtils.getCurUser(this);
        if(user == null){
            finish();
            return;
        }
        String storeId = StoreUtils.getStoreId(this);
        if(TextUtils.isEmpty(storeId)){
            finish();
            return;
        }
        // Both extras are read before the layout is set, because the adapter's bind uses them.
        goodsType = BundleUtils.getExtra(getIntent(), "goodsType", "queue_combo");
        normalStrokeColor = BundleUtils.getExtra(getIntent(), "normalStrokeColor", "#EEEEEE");
        setContentView(R.layout.user_combo_info_activity);

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.combo_info_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Each bind recolors the cell and marks it selected only when its position equals
        // selectPosition; the color strings must be valid for Color.parseColor.
        mAdapter1 = new CommonAdapter<JsonObject>(activity, R.layout.user_combo_info_item) {
            @Override
            public void convert(ViewHolder holder, JsonObject s, int position) {
                holder.setTextColor(R.id.user_combo_recyclerview1_item_goods_name, Color.parseColor(viewTextColor));
                holder.setTextFt(R.id.user_combo_recyclerview1_item_goods_name, GsonUtils.get(s, "goodsName", ""));
                String price = PriceUtils.formatPrice(GsonUtils.get(s, "salePrice", 0.0D));
                // The price string from PriceUtils is shown with a currency sign prefix.
                holder.setTextFt(R.id.user_combo_recyclerview1_item_sale_price, "\uffe5" + price);
                holder.setSelected(R.id.user_combo_recyclerview1_item_layout, selectPosition == position);
                holder.setBackground(R.id.user_combo_recyclerview1_item_layout, DrawableUtils.getRadiusGradientDrawable(activity,
                        Color.parseColor(viewBackground)
                        , Color.parseColor(viewBackground)
                        , Color.parseColor(viewBackground)
                        , 0, DimenUtils.dp2px(activity, 2)
                        , Color.parseColor(normalStrokeColor)
                        , Color.parseColor(buttonColor)
                        , Color.parseColor(buttonColor)
                        , 0, DimenUtils.dp2px(activity, 5)
                        , DimenUtils.dp2px(activity, 5)
                        , DimenUtils.dp2px(activity, 5)
                        , DimenUtils.dp2px(activity, 5)));
                // The buy button label follows the bound selected row, so it shows the current
                // item's price, e.g. a formatted price "30.00" appended in parentheses after the
                // buy-now text.
                if(selectPosition == position){
                    ViewFindUtils.setText(view, R.id.user_combo_buy_now, activity.getString(cn.drabevex.android.R.string.user_vip_buy_now)+"(\uffe5"+price+")");
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the position and redrawing every row clears the old highlight
                        // and rebinds the new one, which also relabels the buy button.
                        selectPosition = position;
                        notifyDataSetChanged();
                    }
                });
            }
        };

        userMineUserInfoLayout = ViewFindUtils.findView(view, R.id.user_combo_info_user_info);
        userMineAvatarImageView = ViewFindUtils.findView(view, R.id.user_combo_info_avatar);
        userMineNickNameTextView = ViewFindUtils.findView(view, R.id.user_combo_info_nick_name);
        userMineUserTypeTextView = ViewFindUtils.findView(view, R.id.user_combo_info_user_type);
        userMineUserIdTextView = ViewFindUtils.findView(view, R.id.user_combo_info_user_id);

        mRecyclerView1 = ViewFindUtils.findView(view, R.id.user_combo_recyclerview1);
        // Goods are laid out four per row.
        mRecyclerView1.setLayoutManager(new GridLayoutManager(activity, 4));
        mRecyclerView1.setNestedScrollingEnabled(false);
        mRecyclerView1.setAdapter(mAdapter1);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        // Pull-to-refresh is off; the spinner and reload are driven only from onResume.
        mRefreshLayout.setRefreshEnabled(false);
        mRefreshLayout.setOnRefreshListener(this);

        mRadioImageView = ViewFindUtils.findView(view, R.id.user_combo_agreement_radio);

        // Shows zero of zero until the server reply fills in the real counts.
        ViewFindUtils.setText(view, R.id.user_combo_info_used, activity.getString(R.string.combo_info_used).replace("{a}", "0").replace("{b}", "0"));

        // The agreement row is hidden only when the config value is exactly "0"; a missing value
        // keeps it visible.
        ViewFindUtils.setVisible(view, R.id.user_combo_agreement_layout, !TextUtils.equals(ConfigUtils.getConfig(activity, "user_combo_agreement_layout_visible"), "0"));
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_agreement_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_agreement, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_order_list, this);
        // The phone row appears only when a phone number is configured.
        ViewFindUtils.setVisible(view, R.id.user_combo_info_phone, !TextUtils.isEmpty(ConfigUtils.getConfig(activity, "phone_number")));
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_info_phone, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_buy_now_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_combo_buy_now, this);

        // The header is drawn from the local user first, before any network reply.
        refreshUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the foreground, including coming back from payment, so the
        // goods, counts and selection reload each time.
        if(!ActivityUtils.isDestroyed(activity) && mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * Fills the header from the locally stored user: the two user branches set the same views, and
     * with no user it shows the default avatar, a centered guest name and a hidden type badge.
     */
    public void refreshUserInfo(){
        UserBase userInfo = UserBaseUtils.getCurUser(activity, false);
        if(userInfo != null && UserBaseUtils.isVip(userInfo)){
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, userInfo.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.NO_GRAVITY);
            ViewFindUtils.setText(userMineNickNameTextView, -1, userInfo.getNickName());
            userMineUserTypeTextView.setVisibility(View.VISIBLE);
            userMineUserTypeTextView.setBackgroundResource(UserBaseUtils.getUserTypeDrawableId(activity, userInfo));
            ViewFindUtils.setText(userMineUserTypeTextView, -1, UserBaseUtils.getUserTypeStringId(activity, userInfo));
            ViewFindUtils.setText(userMineUserIdTextView, -1, "ID: "+userInfo.getUserId());
        }else if(userInfo != null){
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, userInfo.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.NO_GRAVITY);
            ViewFindUtils.setText(userMineNickNameTextView, -1, userInfo.getNickName());
            userMineUserTypeTextView.setVisibility(View.VISIBLE);
            userMineUserTypeTextView.setBackgroundResource(UserBaseUtils.getUserTypeDrawableId(activity, userInfo));
            ViewFindUtils.setText(userMineUserTypeTextView, -1, UserBaseUtils.getUserTypeStringId(activity, userInfo));
            ViewFindUtils.setText(userMineUserIdTextView, -1, "ID: "+userInfo.getUserId());
        }else {
            ViewFindUtils.setImageUrl(userMineAvatarImageView, -1, activity, "", cn.drabevex.android.R.drawable.avatar_default, true);
            userMineUserInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
            ViewFindUtils.setText(userMineNickNameTextView, -1, cn.drabevex.android.R.string.user_type_0);
            userMineUserTypeTextView.setVisibility(View.GONE);
            userMineUserTypeTextView.setBackgroundResource(cn.drabevex.android.R.drawable.user_type_10);
            ViewFindUtils.setText(userMineUserTypeTextView, -1, "");
            ViewFindUtils.setText(userMineUserIdTextView, -1, "");
        }
    }

    @Override
    public void onRefresh() {
        // Device parameters are extended with goodsType under two keys, with an empty string sent
        // when it is null or empty.
        ArrayMap<String, String> params = UserBaseHttpClient.getDeviceParams(this.activity);
        params.put("goodsType", TextUtils.isEmpty(goodsType)? "" : goodsType);
        params.put("payGoodsType", !TextUtils.isEmpty(goodsType)? goodsType : "");

        EasyHttp.post(activity).url("/api/user/vipUserGoodsList").params(params).cacheTime(0)
                .sign(true).timestamp(true).nonce(true).encrypt(true).observeToJson().subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject object) throws Throwable {
                        // The spinner stops before checking the reply, so a rejected reply still
                        // ends the loading state.
                        mRefreshLayout.setRefreshing(false);
                        // A null reply or non-zero code leaves the grid, counts and header as they
                        // were.
                        if(object == null || GsonUtils.get(object, "code", -1) != 0){
                            return;
                        }
                        ArrayList<JsonObject> list = GsonUtils.fromJsonArray(GsonUtils.getJsonArray(object, "data"), JsonObject.class);
                        if(list != null && list.size() > 0){
                            ViewFindUtils.setVisible(view, R.id.user_combo_recyclerview1_layout, true);
                            ViewFindUtils.setVisible(view, R.id.user_combo_buy_now_layout, true);
                            // The last item starts out selected, e.g. three goods give
                            // selectPosition 2.
                            selectPosition = list.size()-1;
                            mAdapter1.setItems(list);
                        }else{
                            // An empty list hides both the grid and the buy area, so the user
                            // cannot buy.
                            ViewFindUtils.setVisible(view, R.id.user_combo_recyclerview1_layout, false);
                            ViewFindUtils.setVisible(view, R.id.user_combo_buy_now_layout, false);
                        }

                        if(GsonUtils.has(object, "extra")){
                            JsonObject extra = GsonUtils.getJsonObject(object, "extra");
                            if(GsonUtils.has(extra, "userInfo")){
                                JsonObject userInfo = GsonUtils.getJsonObject(extra, "userInfo");
                                int vipComboTimes = GsonUtils.get(userInfo, "vipComboTimes", 0);
                                int vipComboTimesLeft = GsonUtils.get(userInfo, "vipComboTimesLeft", 0);
                                // Used count is total minus left, e.g. vipComboTimes 10 and
                                // vipComboTimesLeft 3 show 7 of 10 and set the progress bar to 7
                                // of 10.
                                ViewFindUtils.setText(view, R.id.user_combo_info_used, activity.getString(R.string.combo_info_used).replace("{a}", (vipComboTimes-vipComboTimesLeft)+"").replace("{b}", vipComboTimes+""));
                                ViewFindUtils.setProgress(view, R.id.user_combo_info_progress, vipComboTimes-vipComboTimesLeft, vipComboTimes);
                            }
                        }
                        // The header is redrawn after each successful reply.
                        refreshUserInfo();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Failures stop the spinner and show a toast. The list keeps its previous content.
                        mRefreshLayout.setRefreshing(false);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }

    /**
     * Orders the item at selectPosition; a null item returns before the loading dialog is shown.
     */
    public void buyNow(){
        JsonObject curGoods = mAdapter1.getItem(selectPosition);
        if(curGoods == null){
            return;
        }
        String goodsId = GsonUtils.get(curGoods, "goodsId", "");
        String productId = GsonUtils.get(curGoods, "productId", "");
        String basePlanId = GsonUtils.get(curGoods, "basePlanId", "");

        // The loading dialog opens before the request and is closed first thing in the reply
        // callback.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        UserVipHttpClient.vipUserOrderAdd(activity, goodsId,"1",productId,basePlanId,"", new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject object) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                // Replies without a code close the dialog silently, with no toast.
                if(object == null || !object.has("code")){
                    return;
                }
                // The server message is shown for both success and error codes; only code 0 goes
                // on to payment.
                ToastUtils.show(activity, GsonUtils.get(object, "message", ""));
                if(GsonUtils.get(object, "code", -1) == 0){
                    JsonObject data = GsonUtils.getJsonObject(object, "data");
                    String orderPrefix = GsonUtils.get(data, "orderPrefix", "");
                    String orderId = GsonUtils.get(data, "orderId", "");
                    String subject = GsonUtils.get(data, "subject", "");
                    String body = GsonUtils.get(data, "body", "");
                    String payPrice = GsonUtils.get(data, "payPrice", "");
                    // Order fields are joined as key=value pairs with "&", e.g. orderPrefix "A"
                    // and orderId "7" give "orderPrefix=A&orderId=7&..." followed by subject, body
                    // and payPrice.
                    String params = new Spanny().append("orderPrefix=").append(orderPrefix)
                            .append("&orderId=").append(orderId)
                            .append("&subject=").append(subject)
                            .append("&body=").append(body)
                            .append("&payPrice=").append(payPrice).toString();
                    // PayActivity is started by class name with REQUEST_PAY, so its result comes
                    // back to onActivityResult.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.pay.PayActivity", params, "", "", PayActivity.REQUEST_PAY);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Fast repeated taps are ignored for every button on the screen.
        if(!ClickUtils.isFastClick()){
            if(view.getId() == R.id.user_combo_agreement_layout){
                // The radio image's selected state is the agreement checkbox that the buy button
                // checks.
                mRadioImageView.setSelected(!mRadioImageView.isSelected());
            }

            if(view.getId() == R.id.user_combo_agreement){
                // Opens the configured agreement URL, resolved against the server, and passes the
                // app package name.
                EasyTypeAction.startAction(activity, getString(cn.drabevex.android.R.string.user_vip_agreement), "url", EasyHttp.url(activity, ConfigUtils.getConfig(activity, "url_agreement_vip")).toString(), "pkgname="+activity.getPackageName());
            }

            if(view.getId() == R.id.user_combo_order_list){
                // The order list opens only for a logged-in user and is filtered by this screen's
                // goodsType.
                if(UserBaseUtils.getCurUser(activity) == null){
                    return;
                }
                EasyTypeAction.startAction(activity, "", "url", EasyPreferences.getServerUrl(activity)+"/user/vipUserOrderList?payGoodsType="+goodsType);
            }

            if(view.getId() == R.id.user_combo_info_phone){
                // The phone number is opened as a tel: URI.
                EasyTypeAction.startAction(activity, "", "action", "tel:"+ConfigUtils.getConfig(activity, "phone_number"));
            }

            // With no logged-in user, the buy button does nothing.
            if(view.getId() == R.id.user_combo_buy_now && UserBaseUtils.getCurUser(activity) != null){
                // The agreement must be accepted first when its layout is shown
                if(!mRadioImageView.isSelected() && ViewFindUtils.getView(this.view, R.id.user_combo_agreement_layout) != null && ViewFindUtils.getVisibility(this.view, R.id.user_combo_agreement_layout) == View.VISIBLE) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(cn.drabevex.android.R.string.user_vip_agreement_tips_error).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                    return;
                }
                buyNow();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment is only logged here; the list and counts reload through onResume
        // when this screen returns.
        if(requestCode == PayActivity.REQUEST_PAY && resultCode == RESULT_OK) {
            LogUtils.e("Pay RESULT_OK");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destruction is logged and nothing else is released here.
        LogUtils.e("onDestroy");
    }
}
