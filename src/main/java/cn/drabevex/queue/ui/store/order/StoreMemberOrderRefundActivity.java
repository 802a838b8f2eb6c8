/*
 * Reads a uid and a JSON-encoded member order from the launching intent, decodes the order and
 * fills a refund screen with its goods, price, order, store and user details. All view filling and
 * button wiring happen only when the order decoded; without it the screen shows just the title bar
 * and layout. Each refund-way button is shown only when it matches the order's pay type, and
 * tapping it calls storeOrderRefund with the full pay price. A successful refund sets RESULT_OK
 * and leaves the screen; a failed one shows the server or error message and keeps the screen open.
 */
package cn.drabevex.queue.ui.store.order;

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
import cn.drabevex.queue.ui.util.BigDecimalUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberOrderRefundActivity extends EasyActivity {

    protected TitleBar mTitleBar;

    /**
     * Member uid forwarded to the refund request; defaults to "0" when the intent carries no "uid"
     * extra.
     */
    protected String uid;

    /**
     * Order being refunded, decoded from the "order" extra; stays null when that extra is missing
     * or empty, and every view fill and click handler is gated on it.
     */
    protected StoreMemberOrder item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = BundleUtils.getExtra(getIntent(), "uid", "0");

        // An empty order string skips decoding, so item stays null and the block that fills the
        // screen is skipped entirely.
        String orderDetailString = BundleUtils.getExtra(getIntent(), "order", "");
        if (!TextUtils.isEmpty(orderDetailString)) {
            item = GsonUtils.fromJson(orderDetailString, StoreMemberOrder.class);
        }

        this.setContentView(R.layout.store_member_order_refund_activity);
        mTitleBar = ViewFindUtils.findView(this.view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_refund);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        if(item != null) {
            ViewFindUtils.setImageUrl(view, R.id.store_member_order_refund_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_goods_name, item.getGoodsName());

            // Appends a colored status suffix to the goods name. Single goods read "used" in the
            // item text color when no times are left and "unused" in the action color when some
            // remain. Combo goods show the remaining count through the combo_left format, gray at
            // zero and action-colored above zero; for example, 3 left gives "(" plus that format
            // filled with "3" plus ")". Other goods types and negative counts add no suffix.
            if(TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() == 0) {
                ViewFindUtils.append(view, R.id.store_member_order_refund_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_used) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            } else if(TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() > 0) {
                ViewFindUtils.append(view, R.id.store_member_order_refund_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_unused) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            } else if(TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() == 0) {
                ViewFindUtils.append(view, R.id.store_member_order_refund_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), "" + item.getComboTimesLeft()) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            } else if(TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() > 0) {
                ViewFindUtils.append(view, R.id.store_member_order_refund_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), "" + item.getComboTimesLeft()) + ")", new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            }

            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_goods_type_name, item.getGoodsTypeName());

            // The verification note is shown with need_verify_1 text for combo or single goods
            // that need verification, and with need_verify_0 text for normal goods that do not;
            // every other pairing hides the view and clears its text.
            if(item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_need_verify, true);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if(item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_need_verify, true);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if(item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_need_verify, true);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_need_verify, false);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_need_verify, "");
            }

            // The validity line is only for combo goods that carry a validity unit; its text is
            // the unit description followed by the validity suffix string.
            if(!TextUtils.isEmpty(item.getComboValidUnit()) && TextUtils.equals(item.getGoodsType(), "combo")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_combo_valid_unit_desc, true);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_combo_valid_unit_desc, false);
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_combo_valid_unit_desc, "");
            }

            // The sale price is the raw pay price string prefixed with the yuan sign, and the
            // order number is the prefix joined directly to the id.
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_sale_price, "￥" + item.getPayPrice());
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_order_id, item.getOrderPrefix() + item.getOrderId());
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_store_name, item.getStoreName());

            // Creator shown as "ID_<id>" when there is no nickname, or as "nickname(id)" when
            // there is one; it is hidden when the id is empty or not above zero. The id must parse
            // as an int for either check to pass.
            if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && TextUtils.isEmpty(item.getCreateUserNickName())) {
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_create_user_nick_name, "ID_" + item.getCreateUserId());
                ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_create_user_nick_name, true);
            } else if(!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && !TextUtils.isEmpty(item.getCreateUserNickName())) {
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_create_user_nick_name, item.getCreateUserNickName() + "(" + item.getCreateUserId() + ")");
                ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_create_user_nick_name, true);
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_create_user_nick_name, false);
            }

            // Same rule as the creator row, except that visibility is toggled on the enclosing
            // layout rather than on the text view itself.
            if(!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && TextUtils.isEmpty(item.getUserNickName())) {
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_user_nick_name, "ID_" + item.getUserId());
                ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_user_nick_name_layout, true);
            } else if(!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && !TextUtils.isEmpty(item.getUserNickName())) {
                ViewFindUtils.setText(this.view, R.id.store_member_order_refund_user_nick_name, item.getUserNickName() + "(" + item.getUserId() + ")");
                ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_user_nick_name_layout, true);
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_refund_user_nick_name_layout, false);
            }

            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_pay_type, item.getPayTypeDesc());
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_pay_at, item.getPayAt());
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_combo_times_expire_at, item.getComboTimesExpireAt());
            // The expiry row is shown only for combo goods, although its text is set for every
            // type.
            ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_combo_times_expire_at_layout, TextUtils.equals(item.getGoodsType(), "combo"));
            // The refund amount multiplies the pay price by "1" with a scale of 2, so the value is
            // the full pay price run through BigDecimalUtils.
            ViewFindUtils.setText(this.view, R.id.store_member_order_refund_refund_price, "￥" + BigDecimalUtils.mul(item.getPayPrice()+"", "1", 2));

            // Exactly one refund-way button is visible when the pay type matches one of the four
            // known values; the listeners are attached to all four regardless. Each button refunds
            // the full pay price and names its own way.
            ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_refund_way_rechargemoney, TextUtils.equals(item.getPayType(), "RECHARGEMONEY"));
            ViewFindUtils.setOnClickListener(this.view, R.id.store_member_order_refund_refund_way_rechargemoney, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null) {
                        storeOrderRefund(uid, item.getOrderId(), item.getPayPrice(), "RECHARGEMONEY");
                    }
                }
            });

            ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_refund_way_offline, TextUtils.equals(item.getPayType(), "OFFLINE"));
            ViewFindUtils.setOnClickListener(this.view, R.id.store_member_order_refund_refund_way_offline, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null) {
                        storeOrderRefund(uid, item.getOrderId(), item.getPayPrice(), "OFFLINE");
                    }
                }
            });

            ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_refund_way_offline_alipay, TextUtils.equals(item.getPayType(), "OFFLINE_ALIPAY"));
            ViewFindUtils.setOnClickListener(this.view, R.id.store_member_order_refund_refund_way_offline_alipay, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null) {
                        storeOrderRefund(uid, item.getOrderId(), item.getPayPrice(), "OFFLINE_ALIPAY");
                    }
                }
            });

            ViewFindUtils.setVisible(this.view, R.id.store_member_order_refund_refund_way_offline_wxpay, TextUtils.equals(item.getPayType(), "OFFLINE_WXPAY"));
            ViewFindUtils.setOnClickListener(this.view, R.id.store_member_order_refund_refund_way_offline_wxpay, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null) {
                        storeOrderRefund(uid, item.getOrderId(), item.getPayPrice(), "OFFLINE_WXPAY");
                    }
                }
            });

            // Cancel just goes back without setting a result.
            ViewFindUtils.setOnClickListener(this.view, R.id.store_member_order_refund_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackClick();
                }
            });
        }
    }

    /**
     * Shows a submitting dialog, then posts the refund for the current store (from StoreUtils) and
     * decodes the reply as a StoreMemberOrder event. A code of 0 counts as success; any other code
     * leaves the screen open so the refund can be tried again.
     */
    public void storeOrderRefund(String uid, String orderId, String refundPrice, String refundType) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        StoreMemberOrderHttpClient.storeOrderRefund(activity, StoreUtils.getStoreId(activity), uid, orderId, refundPrice).observeToEasyObject(StoreMemberOrder.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberOrder>>() {
            @Override
            public void accept(EasyObjectEvent<StoreMemberOrder> event) throws Throwable {
                // The dialog is dismissed first in both outcomes, so it never stays over the
                // screen.
                LoadingDialogFragment.dismissCurrent(activity);
                if (event.code == 0) {
                    ToastUtils.show(activity, event.message);
                    // The result is set before leaving the screen, so the calling screen receives
                    // RESULT_OK.
                    activity.setResult(RESULT_OK);
                    activity.onBackClick();
                } else {
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A transport failure is shown and logged.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
                LogUtils.e(throwable.getMessage());
            }
        });
    }
}
