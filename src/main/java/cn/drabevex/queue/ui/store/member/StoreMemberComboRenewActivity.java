/*
 * Reads a member uid and a JSON-encoded order from the launching intent, decodes the order, and
 * fills a renewal screen with its goods, verification, validity, price, order, user and payment
 * details. The one-month and one-year buttons both call storeMemberComboRenew, which shows a
 * submitting dialog and sends the renewal for the current store through the store member HTTP
 * client. On a reply code of 0 it sets RESULT_OK and leaves the screen. When the order extra is
 * empty, item stays null, so only the title bar is set up and no button gets a listener.
 */
package cn.drabevex.queue.ui.store.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.order.StoreMemberOrder;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberComboRenewActivity extends EasyActivity {
    /**
     * Defaults to "0" when the intent has no uid, and is passed unchanged as the member id of the
     * renewal request.
     */
    protected String uid;
    /**
     * Null when the order extra is missing or empty; every view binding and both renew clicks
     * check it first.
     */
    protected StoreMemberOrder item;
    protected TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = BundleUtils.getExtra(getIntent(), "uid", "0");
        String orderJson = BundleUtils.getExtra(getIntent(), "order", "");
        // An empty extra skips decoding, so no half-built order is shown.
        if (!TextUtils.isEmpty(orderJson)) {
            item = GsonUtils.fromJson(orderJson, StoreMemberOrder.class);
        }
        // The layout is set here because every findView and ViewFindUtils call below works on the
        // inflated views.
        setContentView(R.layout.store_member_order_renew_activity);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_renew);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Without a decoded order the detail views keep their layout defaults and only the title
        // bar's back action works.
        if(item != null){
            ViewFindUtils.setImageUrl(view, R.id.store_member_order_renew_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
            ViewFindUtils.setText(view, R.id.store_member_order_renew_goods_name, item.getGoodsName());
            // The goods-name suffix depends on type and remaining times. A "single" order with 0
            // left gets the used label in item-text colour, and with more than 0 the unused label
            // in action colour. A "combo" order gets the combo_left string filled with its count,
            // for example "3" in action colour or "0" in item-text colour. Other types and
            // negative counts get no suffix.
            if(TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() == 0){
                ViewFindUtils.append(view, R.id.store_member_order_renew_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_used) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            }else if(TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() > 0){
                ViewFindUtils.append(view, R.id.store_member_order_renew_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_unused) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            }else if(TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() == 0){
                ViewFindUtils.append(view, R.id.store_member_order_renew_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), item.getComboTimesLeft() + "")+ ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            }else if(TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() > 0){
                ViewFindUtils.append(view, R.id.store_member_order_renew_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), item.getComboTimesLeft() + "")+ ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            }
            ViewFindUtils.setText(view, R.id.store_member_order_renew_goods_type_name, item.getGoodsTypeName());
            // A combo or single order with needVerify 1 shows need_verify_1, and a normal order
            // with needVerify 0 shows need_verify_0. Every other combination hides the view and
            // clears its text, so no earlier label remains.
            if(item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")){
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            }else if(item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")){
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            }else if(item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")){
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
            }else{
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_need_verify, false);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_need_verify, "");
            }
            // The validity line appears only for combo orders with a non-empty unit; its text is
            // the unit description followed by the validity string.
            if(!TextUtils.isEmpty(item.getComboValidUnit()) && TextUtils.equals(item.getGoodsType(), "combo")){
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_combo_valid_unit_desc, true);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
            }else{
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_combo_valid_unit_desc, false);
                ViewFindUtils.setText(view, R.id.store_member_order_renew_combo_valid_unit_desc, "");
            }

            // The price string is shown as returned, behind a yuan sign, with no number
            // formatting.
            ViewFindUtils.setText(view, R.id.store_member_order_renew_sale_price, "￥" + item.getPayPrice());

            // The shown order number is the prefix joined to the id, so prefix "RN" and id "1024"
            // give "RN1024".
            ViewFindUtils.setText(view, R.id.store_member_order_renew_order_id, item.getOrderPrefix() + item.getOrderId());
            ViewFindUtils.setText(view, R.id.store_member_order_renew_store_name, item.getStoreName());
            // The creator label has three cases. A positive id with no nickname gives "ID_" plus
            // the id, such as "ID_57", and a nickname gives "nick(57)". An empty id or one of 0 or
            // less hides it. The empty check comes first, so parseInt only runs on a non-empty id.
            if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && TextUtils.isEmpty(item.getCreateUserNickName())){
                ViewFindUtils.setText(view, R.id.store_member_order_renew_create_user_nick_name, "ID_" + item.getCreateUserId());
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_create_user_nick_name, true);
            }else if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && !TextUtils.isEmpty(item.getCreateUserNickName())){
                ViewFindUtils.setText(view, R.id.store_member_order_renew_create_user_nick_name, item.getCreateUserNickName() + "(" + item.getCreateUserId() + ")");
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_create_user_nick_name, true);
            }else{
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_create_user_nick_name, false);
            }
            // Same three cases as the creator label, but visibility is toggled on the surrounding
            // layout rather than on the text view itself.
            if(!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && TextUtils.isEmpty(item.getUserNickName())){
                ViewFindUtils.setText(view, R.id.store_member_order_renew_user_nick_name, "ID_" + item.getUserId());
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_user_nick_name_layout, true);
            }else if(!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && !TextUtils.isEmpty(item.getUserNickName())){
                ViewFindUtils.setText(view, R.id.store_member_order_renew_user_nick_name, item.getUserNickName() + "(" + item.getUserId() + ")");
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_user_nick_name_layout, true);
            }else{
                ViewFindUtils.setVisible(view, R.id.store_member_order_renew_user_nick_name_layout, false);
            }

            ViewFindUtils.setText(view, R.id.store_member_order_renew_pay_type, item.getPayTypeDesc());
            ViewFindUtils.setText(view, R.id.store_member_order_renew_pay_at, item.getPayAt());
            ViewFindUtils.setText(view, R.id.store_member_order_renew_combo_times_expire_at, item.getComboTimesExpireAt());
            // The expiry text is always set, but its row is visible only for combo orders.
            ViewFindUtils.setVisible(view, R.id.store_member_order_renew_combo_times_expire_at_layout, TextUtils.equals(item.getGoodsType(), "combo"));
            ViewFindUtils.setText(view, R.id.store_member_order_renew_notice, item.getRenewNotice());

            // The renewal unit is sent as the literal text "1 month" here and "1 year" below.
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_renew_1month, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null){
                        storeMemberComboRenew(uid, item.getOrderId(), "1 month");
                    }
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_renew_1year, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item != null){
                        storeMemberComboRenew(uid, item.getOrderId(), "1 year");
                    }
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_renew_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving through cancel sets no result, so the caller sees no RESULT_OK.
                    onBackClick();
                }
            });
        }
    }

    /**
     * The reply is decoded as a StoreMemberOrder event, but only its code and message are read
     * here. The store id comes from StoreUtils, not from the order.
     */
    public void storeMemberComboRenew(String uid, String storeMemberOrderId, String renewUnit) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        StoreMemberHttpClient.storeMemberComboRenew(activity, StoreUtils.getStoreId(activity), uid, storeMemberOrderId, renewUnit)
                .observeToEasyObject(StoreMemberOrder.class)
                .subscribe(new Consumer<EasyObjectEvent<StoreMemberOrder>>() {
                    @Override
                    public void accept(EasyObjectEvent<StoreMemberOrder> easyEvent) throws Throwable {
                        // Both the reply handler and the error handler dismiss the dialog first,
                        // so it closes whichever path the request takes.
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 counts as success. The result is set before onBackClick so that
                        // it is in place when the screen closes.
                        if(easyEvent.code == 0){
                            ToastUtils.show(activity, easyEvent.message);
                            activity.setResult(RESULT_OK);
                            activity.onBackClick();
                        }else{
                            // A non-zero code shows the server message and keeps the screen open,
                            // so the user can pick a unit again.
                            ToastUtils.show(activity, easyEvent.message);
                            LogUtils.e(easyEvent.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // A transport error only closes the dialog and logs; the user sees no
                        // toast.
                        LoadingDialogFragment.dismissCurrent(activity);
                        LogUtils.e(e.getMessage());
                    }
                });
    }
}
