/*
 * Shows a purchase form for one store-member goods item, lets the user set a quantity, and submits
 * an order with a chosen payment method. onCreate reads the member id, goods id and goods JSON
 * from the intent, then fills the form from the parsed goods. It also wires the quantity and
 * payment buttons, but only when that JSON parsed to an item. The quantity buttons update the
 * shared qty field and the shown total. Each payment button passes qty to storeOrderAdd, which
 * sends the request, closes the loading dialog and, on success, opens the next screen and finishes
 * this one.
 */
package cn.drabevex.queue.ui.store.order;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoods;
import cn.drabevex.queue.ui.tips.OrderAddTipsActivity;
import cn.drabevex.queue.ui.util.BigDecimalUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberOrderAddActivity extends EasyActivity {

    /**
     * Member id, defaulting to "0" when absent; the recharge-money option is shown only when it
     * parses to a number above zero.
     */
    protected String uid;
    protected String rechargeMoneyLeft;
    protected String goodsId;
    protected TitleBar mTitleBar;
    /**
     * Goods parsed from the "goods" extra; stays null when that extra is empty, and then no goods
     * views or buttons are set up.
     */
    protected StoreMemberGoods item;
    /**
     * Quantity shared by the plus and minus handlers and passed to every order request; starts at
     * 1 and the minus button never takes it below 1.
     */
    protected int qty = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = BundleUtils.getExtra(getIntent(), "uid", "0");
        rechargeMoneyLeft = BundleUtils.getExtra(getIntent(), "rechargeMoneyLeft", "0");
        goodsId = BundleUtils.getExtra(getIntent(), "goodsId", "");
        // The goods arrive as a JSON string, not a parcel, and are turned back into a
        // StoreMemberGoods with Gson.
        String itemjson = BundleUtils.getExtra(getIntent(), "goods", "");
        if (!TextUtils.isEmpty(itemjson)) {
            this.item = GsonUtils.fromJson(itemjson, StoreMemberGoods.class);
        }
        // The layout must be set before the title bar and other views are looked up from it.
        setContentView(R.layout.store_member_order_add_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_add);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        if (this.item != null) {
            ViewFindUtils.setImageUrl(view, R.id.store_member_order_add_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
            ViewFindUtils.setText(view, R.id.store_member_order_add_goods_name, item.getGoodsName());
            // Goods states 0 and 2 get their state label appended in brackets after the name; any
            // other state shows the name alone.
            if (item.getState() == 0) {
                ViewFindUtils.append(view, R.id.store_member_order_add_goods_name, "(" + activity.getString(R.string.store_member_goods_state_0) + ")");
            } else if (item.getState() == 2) {
                ViewFindUtils.append(view, R.id.store_member_order_add_goods_name, "(" + activity.getString(R.string.store_member_goods_state_2) + ")");
            }
            ViewFindUtils.setText(view, R.id.store_member_order_add_goods_type_name, item.getGoodsTypeName());
            // The verify note shows the needVerify 1 text for combo or single goods with
            // needVerify 1, and the needVerify 0 text for normal goods with needVerify 0. Every
            // other pairing hides and clears it.
            if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_add_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_add_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if (item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_need_verify, true);
                ViewFindUtils.setText(view, R.id.store_member_order_add_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_need_verify, false);
                ViewFindUtils.setText(view, R.id.store_member_order_add_need_verify, "");
            }
            // The validity line appears only for combo goods with a non-empty valid unit; its text
            // is the unit description followed by the validity suffix.
            if (TextUtils.isEmpty(item.getComboValidUnit()) || !TextUtils.equals(item.getGoodsType(), "combo")) {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_combo_valid_unit_desc, false);
                ViewFindUtils.setText(view, R.id.store_member_order_add_combo_valid_unit_desc, "");
            } else {
                ViewFindUtils.setVisible(view, R.id.store_member_order_add_combo_valid_unit_desc, true);
                ViewFindUtils.setText(view, R.id.store_member_order_add_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
            }
            ViewFindUtils.setText(view, R.id.store_member_order_add_sale_price, "￥" + item.getSalePrice());
            // The original price is blanked when it matches the sale price exactly or is zero or
            // below. Otherwise it is shown struck through beside the sale price.
            if (item.getSalePrice() == item.getOriginalPrice() || item.getOriginalPrice() <= 0.0d) {
                ViewFindUtils.setText(view, R.id.store_member_order_add_original_price, "");
            } else {
                ViewFindUtils.setText(view, R.id.store_member_order_add_original_price, "￥" + item.getOriginalPrice());
                ((TextView) ViewFindUtils.getView(view, R.id.store_member_order_add_original_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
            ViewFindUtils.setText(view, R.id.store_member_order_add_item_desc, item.getGoodsDesc());
            ViewFindUtils.setText(view, R.id.store_member_order_add_qty, this.qty + "");
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_qty_sub, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    // A quantity of 1 is the floor, so a tap at 1 changes nothing.
                    if (qty <= 1) {
                        return;
                    }
                    qty--;
                    ViewFindUtils.setText(view, R.id.store_member_order_add_qty, qty + "");
                    // The total is sale price times qty, computed from their string forms with
                    // BigDecimalUtils.mul and 2 as the last argument; a sale price of 12.5 at qty
                    // 3 gives a total of 37.5.
                    ViewFindUtils.setText(view, R.id.store_member_order_add_price, "￥" + BigDecimalUtils.mul(item.getSalePrice() + "", qty + "", 2));
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_qty_add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    // There is no upper limit on quantity here.
                    qty++;
                    ViewFindUtils.setText(view, R.id.store_member_order_add_qty, qty + "");
                    ViewFindUtils.setText(view, R.id.store_member_order_add_price, "￥" + BigDecimalUtils.mul(item.getSalePrice() + "", qty + "", 2));
                }
            });
            // Sets the first total with the same formula the buttons use, so the shown price
            // matches qty 1 before any tap.
            ViewFindUtils.setText(view, R.id.store_member_order_add_price, "￥" + BigDecimalUtils.mul(item.getSalePrice() + "", qty + "", 2));

            if (!TextUtils.isEmpty(item.getBuyNotice())) {
                ViewFindUtils.setText(view, R.id.store_member_order_add_notice, item.getBuyNotice());
            } else {
                ViewFindUtils.setText(view, R.id.store_member_order_add_notice, "");
            }
            // Recharge-money payment is offered only for single-type goods and a member id above
            // zero, so the default uid "0" hides it.
            ViewFindUtils.setVisible(view, R.id.store_member_order_add_pay_way_rechargemoney, !TextUtils.isEmpty(uid) && Integer.parseInt(uid) > 0 && TextUtils.equals(item.getGoodsType(), "single"));
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_pay_way_rechargemoney, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    // Each payment button differs only in the payway string sent to the server;
                    // qty is read at tap time, so the latest quantity is submitted.
                    storeOrderAdd(uid, goodsId, "RECHARGEMONEY", qty);
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_pay_way_offline, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    storeOrderAdd(uid, goodsId, "OFFLINE", qty);
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_pay_way_offline_alipay, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    storeOrderAdd(uid, goodsId, "OFFLINE_ALIPAY", qty);
                }
            });
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_pay_way_offline_wxpay, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }
                    storeOrderAdd(uid, goodsId, "OFFLINE_WXPAY", qty);
                }
            });
            // Cancel behaves the same as the title bar's back action.
            ViewFindUtils.setOnClickListener(view, R.id.store_member_order_add_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick();
                }
            });
        }
    }

    /**
     * Shows a submitting dialog, then posts the order for the current store (from StoreUtils) and
     * maps the reply to a StoreMemberOrder. The success and error consumers both close the dialog
     * first. The final qty argument, not the field, decides which screen follows a successful
     * order.
     */
    public void storeOrderAdd(String uid, String goodsId, String payway, final int qty) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        StoreMemberOrderHttpClient.storeOrderAdd(activity, StoreUtils.getStoreId(activity), uid, goodsId, payway, qty).observeToEasyObject(StoreMemberOrder.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberOrder>>() {
            @Override
            public void accept(EasyObjectEvent<StoreMemberOrder> event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                // A code of 0 means the order was created; any other code carries a message for
                // the user.
                if (event.code == 0) {
                    // Multi-quantity orders lead to the order list. A single-quantity order opens
                    // the tips screen with the server message, the order as JSON and its order id.
                    if (qty > 1) {
                        activity.startActivity(new Intent(activity, StoreMemberOrderListActivity.class));
                        // Finishing removes the form from the back stack, so going back does not
                        // return to an already-submitted order.
                        activity.finish();
                    } else {
                        activity.startActivity(new Intent(activity, OrderAddTipsActivity.class).putExtra("message", event.message).putExtra("order", GsonUtils.toJson(event.data)).putExtra("orderId", event.data.getOrderId()));
                        activity.finish();
                    }
                } else {
                    // On a rejected order the server message is both toasted and logged, and the
                    // form stays open for another try.
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // The dialog is closed before the error is shown so it does not stay over the
                // form.
                LoadingDialogFragment.dismissCurrent(activity);
                // A thrown error is shown and logged.
                ToastUtils.show(activity, throwable.getMessage());
                LogUtils.e(throwable.getMessage());
            }
        });
    }
}
