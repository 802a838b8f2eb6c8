/*
 * Binds each member order row in a store's order list and wires up the actions a clerk can take on
 * it. For each row, convert fills in the product, price, order, store, payer and creator fields.
 * The row's product type ("single", "combo", "recharge", "normal"), remaining use counts and
 * status decide which labels and buttons are visible. Click handlers then redeem a use after a
 * confirm dialog, check refund eligibility before opening the refund screen, print a Bluetooth
 * ticket, archive or restore the order, or open the related history, renewal and member screens.
 * Network actions show a shared loading dialog that every result and error path dismisses.
 */
package cn.drabevex.queue.ui.store.order;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.member.StoreMemberComboRenewActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberComboRenewListActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberDetailActivity;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduce;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceHttpClient;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceListActivity;
import cn.drabevex.queue.ui.tips.ReduceTipsActivity;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Row adapter for StoreMemberOrder items; the activity field it uses throughout comes from the
 * CommonHeaderFooterAdapter base.
 */
public class StoreMemberOrderListAdapter extends CommonHeaderFooterAdapter<StoreMemberOrder> {
    /**
     * Member id the list was opened for; in the shown code it is read only to decide whether the
     * member-detail button appears.
     */
    protected String uid;

    /**
     * The uid may be empty or non-positive; convert then treats the list as not tied to one member
     * and offers a detail button per row.
     */
    public StoreMemberOrderListAdapter(EasyActivity activity, int layoutId, String uid) {
        super(activity, layoutId);
        this.uid = uid;
    }

    @Override
    public void convert(ViewHolder holder, final StoreMemberOrder item, int position) {
        // A null item binds nothing, so a recycled row keeps whatever content it last showed.
        if (item != null) {
            holder.setImageUrl(R.id.store_member_order_list_item_logo, activity, item.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default,false,false,false, 5);
            holder.setText(R.id.store_member_order_list_item_goods_name, item.getGoodsName());
            // Appends a coloured status suffix to the name: single items show used/unused, combos
            // show the remaining count. Zero left uses the plain item text colour, and a positive
            // count uses the action colour. Other goods types, or a negative count, get no suffix.
            if (TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() == 0) {
                holder.append(R.id.store_member_order_list_item_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_used) + ")",
                        new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            } else if (TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimesLeft() > 0) {
                holder.append(R.id.store_member_order_list_item_goods_name, new Spanny("(" + activity.getString(R.string.store_member_order_single_unused) + ")", 
                        new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            } else if (TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() == 0) {
                // For a combo with none left, the format string receives "0", e.g. a template with
                // one placeholder yields its text with 0 in it, wrapped in parentheses.
                holder.append(R.id.store_member_order_list_item_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), ""+item.getComboTimesLeft()) + ")", 
                        new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_text))));
            } else if (TextUtils.equals(item.getGoodsType(), "combo") && item.getComboTimesLeft() > 0) {
                holder.append(R.id.store_member_order_list_item_goods_name, new Spanny("(" + String.format(activity.getString(R.string.store_member_order_combo_left), ""+item.getComboTimesLeft()) + ")", 
                        new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
            }
            holder.setText(R.id.store_member_order_list_item_goods_type_name, item.getGoodsTypeName());
            // The verify label is shown only for needVerify 1 on combo or single goods, or
            // needVerify 0 on normal goods. Every other pairing hides it and clears its text so a
            // recycled row does not keep an old label.
            if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "combo")) {
                holder.setVisible(R.id.store_member_order_list_item_need_verify, true);
                holder.setText(R.id.store_member_order_list_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if (item.getNeedVerify() == 1 && TextUtils.equals(item.getGoodsType(), "single")) {
                holder.setVisible(R.id.store_member_order_list_item_need_verify, true);
                holder.setText(R.id.store_member_order_list_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_1));
            } else if (item.getNeedVerify() == 0 && TextUtils.equals(item.getGoodsType(), "normal")) {
                holder.setVisible(R.id.store_member_order_list_item_need_verify, true);
                holder.setText(R.id.store_member_order_list_item_need_verify, activity.getString(R.string.store_member_goods_need_verify_0));
            } else {
                holder.setVisible(R.id.store_member_order_list_item_need_verify, false);
                holder.setText(R.id.store_member_order_list_item_need_verify, "");
            }
            // The validity line is combo-only and needs a non-empty unit. The visible text then
            // comes from the unit description plus the validity suffix, not from the raw unit.
            if (!TextUtils.isEmpty(item.getComboValidUnit()) && TextUtils.equals(item.getGoodsType(), "combo")) {
                holder.setVisible(R.id.store_member_order_list_item_combo_valid_unit_desc, true);
                holder.setText(R.id.store_member_order_list_item_combo_valid_unit_desc, item.getComboValidUnitDesc() + activity.getString(R.string.store_member_goods_validity));
            } else {
                holder.setVisible(R.id.store_member_order_list_item_combo_valid_unit_desc, false);
                holder.setText(R.id.store_member_order_list_item_combo_valid_unit_desc, "");
            }

            // The pay price is shown as returned, with only a yuan sign in front; no rounding or
            // formatting is applied here.
            holder.setText(R.id.store_member_order_list_item_sale_price, "￥"+item.getPayPrice());

            // The shown order number joins the prefix and the id with no separator; the id alone
            // is what the actions below send.
            holder.setText(R.id.store_member_order_list_item_order_id, item.getOrderPrefix() + item.getOrderId());
            holder.setText(R.id.store_member_order_list_item_store_name, item.getStoreName());
            // The creator id must be empty or a numeric string, since Integer.parseInt throws on
            // anything else. A positive id with no nickname shows as "ID_" plus the id, and with a
            // nickname as "name(id)". Otherwise the view is hidden without resetting its text.
            if (!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && TextUtils.isEmpty(item.getCreateUserNickName())) {
                holder.setText(R.id.store_member_order_list_item_create_user_nick_name, "ID_" + item.getCreateUserId());
                holder.setVisible(R.id.store_member_order_list_item_create_user_nick_name, true);
            } else if (!TextUtils.isEmpty(item.getCreateUserId()) && Integer.parseInt(item.getCreateUserId()) > 0 && !TextUtils.isEmpty(item.getCreateUserNickName())) {
                holder.setText(R.id.store_member_order_list_item_create_user_nick_name, item.getCreateUserNickName() + "(" + item.getCreateUserId() + ")");
                holder.setVisible(R.id.store_member_order_list_item_create_user_nick_name, true);
            } else {
                holder.setVisible(R.id.store_member_order_list_item_create_user_nick_name, false);
            }
            // Same rules as the creator line, but the visibility toggle targets the surrounding
            // layout rather than the text view itself.
            if (!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && TextUtils.isEmpty(item.getUserNickName())) {
                holder.setText(R.id.store_member_order_list_item_user_nick_name, "ID_" + item.getUserId());
                holder.setVisible(R.id.store_member_order_list_item_user_nick_name_layout, true);
            } else if (!TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0 && !TextUtils.isEmpty(item.getUserNickName())) {
                holder.setText(R.id.store_member_order_list_item_user_nick_name, item.getUserNickName()+"(" + item.getUserId()+")");
                holder.setVisible(R.id.store_member_order_list_item_user_nick_name_layout, true);
            } else {
                holder.setVisible(R.id.store_member_order_list_item_user_nick_name_layout, false);
            }
            holder.setText(R.id.store_member_order_list_item_pay_type, item.getPayTypeDesc());
            holder.setText(R.id.store_member_order_list_item_pay_at, item.getPayAt());
            holder.setText(R.id.store_member_order_list_item_combo_times_expire_at, item.getComboTimesExpireAt());
            // The expiry row is shown only for combos; its text is still set for every type.
            holder.setVisible(R.id.store_member_order_list_item_combo_times_expire_at_layout, TextUtils.equals(item.getGoodsType(), "combo"));

            //核销
            holder.setVisible(R.id.store_member_order_list_item_reduce, TextUtils.equals(item.getGoodsType(), "combo") || TextUtils.equals(item.getGoodsType(), "single"));
            // The redeem button appears for combo and single goods. Only its background differs
            // with the remaining count; the click handler is attached either way.
            holder.setBackgroundRes(R.id.store_member_order_list_item_reduce, item.getComboTimesLeft() > 0 ? R.drawable.button_action_round_selector : R.drawable.button_pay_cancel_round_selector);
            holder.setOnClickListener(R.id.store_member_order_list_item_reduce, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        // Redeeming asks for confirmation first; the negative button has no
                        // listener, so cancelling only closes the dialog.
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.store_member_order_reduce_message)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        // Sends the store id from StoreUtils and this row's order
                                        // id, and maps the reply into a StoreMemberComboReduce
                                        // event.
                                        StoreMemberComboReduceHttpClient.storeMemberComboReduce(activity, StoreUtils.getStoreId(activity), item.getOrderId()).observeToEasyObject(StoreMemberComboReduce.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                                            @Override
                                            public void accept(EasyObjectEvent<StoreMemberComboReduce> event) throws Throwable {
                                                // Dismissed before checking the code, so the loading
                                                // dialog closes on both success and server-side
                                                // failure.
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                if (event.code == 0) {
                                                    // Code 0 opens the tips screen with the server
                                                    // message, the reply serialised to JSON, and its
                                                    // reduce id. Any other code only shows and logs the
                                                    // message.
                                                    activity.startActivity(new Intent(activity, ReduceTipsActivity.class).putExtra("message", event.message).putExtra("reduce", GsonUtils.toJson(event.data)).putExtra("reduceId", event.data.getReduceId()));
                                                } else {
                                                    ToastUtils.show(activity, event.message);
                                                    LogUtils.e(event.message);
                                                }
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Throwable {
                                                // Transport or parsing errors also close the loading
                                                // dialog, then show the throwable's message.
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, throwable.getMessage());
                                                LogUtils.e(throwable.getMessage());
                                            }
                                        });
                                    }
                                }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                    }
                }
            });

            //核销记录
            holder.setVisible(R.id.store_member_order_list_item_button_reduce_list, TextUtils.equals(item.getGoodsType(), "combo") || TextUtils.equals(item.getGoodsType(), "single"));
            // History is opened per order, passing the row's own user id rather than the adapter's
            // uid.
            holder.setOnClickListener(R.id.store_member_order_list_item_button_reduce_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, StoreMemberComboReduceListActivity.class).putExtra("uid", item.getUserId()).putExtra("orderId", item.getOrderId()));
                }
            });

            //订单退款
            holder.setOnClickListener(R.id.store_member_order_list_item_button_order_refund, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refund is refused once any use or money has been spent; imported orders
                    // compare against their imported amount instead of the sold amount. For
                    // example, a non-imported combo with comboTimes 10 and comboTimesLeft 7 fails
                    // 10 > 7 and shows tips1. A recharge of 100 with 100 left passes and opens the
                    // refund screen.
                    if (TextUtils.equals(item.getGoodsType(), "single") && item.getComboTimes() > 0 && item.getComboTimes() > item.getComboTimesLeft()) {
                        ToastUtils.show(activity, R.string.store_member_order_refund_error_tips1);
                    } else if (TextUtils.equals(item.getGoodsType(), "combo") && !TextUtils.equals(item.getPayType(), "IMPORT") && item.getComboTimes() > item.getComboTimesLeft()) {
                        ToastUtils.show(activity, R.string.store_member_order_refund_error_tips1);
                    } else if (TextUtils.equals(item.getGoodsType(), "combo") && TextUtils.equals(item.getPayType(), "IMPORT") && item.getComboTimesImport() > item.getComboTimesLeft()) {
                        ToastUtils.show(activity, R.string.store_member_order_refund_error_tips1);
                    } else if (TextUtils.equals(item.getGoodsType(), "recharge") && !TextUtils.equals(item.getPayType(), "IMPORT") && item.getRechargeMoney() > item.getRechargeMoneyLeft()) {
                        ToastUtils.show(activity, R.string.store_member_order_refund_error_tips2);
                    } else if (TextUtils.equals(item.getGoodsType(), "recharge") && TextUtils.equals(item.getPayType(), "IMPORT") && item.getRechargeMoneyImport() > item.getRechargeMoneyLeft()) {
                        ToastUtils.show(activity, R.string.store_member_order_refund_error_tips2);
                    } else {
                        // The whole order is passed as JSON, along with the user id and order id
                        // as separate extras.
                        activity.startActivity(new Intent(activity, StoreMemberOrderRefundActivity.class).putExtra("uid", item.getUserId()).putExtra("orderId", item.getOrderId()).putExtra("order", GsonUtils.toJson(item)));
                    }
                }
            });

            //打印小票
            holder.setOnClickListener(R.id.store_member_order_list_item_button_print_ticket, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null device means no ticket printer could be obtained; the handler returns
                    // before showing a loading dialog, so nothing is left to dismiss.
                    BluetoothDevice deviceTicket = BluetoothPrinterUtils.getPrinterDevice(activity, "ticket");
                    if (deviceTicket == null) {
                        return;
                    }

                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

                    // The callback receives the print outcome. It dismisses the loading dialog and
                    // logs the boolean, without telling the user whether printing worked.
                    StoreMemberOrderTicketUtils.printOrderTicket(activity, deviceTicket, item, new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            LoadingDialogFragment.dismissCurrent(activity);
                            LogUtils.e(aBoolean+"");
                        }
                    });
                }
            });

            //续费
            holder.setVisible(R.id.store_member_order_list_item_button_order_renew, !TextUtils.equals(item.getComboValidUnit(), "100 year") && TextUtils.equals(item.getGoodsType(), "combo"));
            // Renewal and renewal history are offered only for combos whose validity unit is not
            // exactly "100 year".
            holder.setOnClickListener(R.id.store_member_order_list_item_button_order_renew, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like refund, renewal receives the full order JSON besides the ids.
                    activity.startActivity(new Intent(activity, StoreMemberComboRenewActivity.class).putExtra("uid", item.getUserId()).putExtra("orderId", item.getOrderId()).putExtra("order", GsonUtils.toJson(item)));
                }
            });


            //续费记录
            holder.setVisible(R.id.store_member_order_list_item_button_order_renew_list, !TextUtils.equals(item.getComboValidUnit(), "100 year") && TextUtils.equals(item.getGoodsType(), "combo"));
            holder.setOnClickListener(R.id.store_member_order_list_item_button_order_renew_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, StoreMemberComboRenewListActivity.class).putExtra("uid", item.getUserId()).putExtra("orderId", item.getOrderId()));
                }
            });

            //归档
            holder.setVisible(R.id.store_member_order_list_item_button_order_archive, TextUtils.equals(item.getGoodsType(), "combo") && item.getStatus() == 1);
            // Archive is offered for combos with status 1 and sends "2"; restore below is offered
            // at status 2 and sends "1". The two buttons therefore flip an order between these
            // states.
            holder.setOnClickListener(R.id.store_member_order_list_item_button_order_archive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                    // The status update reply is parsed with the StoreMemberComboReduce type; only
                    // its code and message are used.
                    StoreMemberOrderHttpClient.storeOrderUpdateStatus(activity, StoreUtils.getStoreId(activity), item.getOrderId(), "2").observeToEasyObject(StoreMemberComboReduce.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                        @Override
                        public void accept(EasyObjectEvent<StoreMemberComboReduce> event) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            if (event.code == 0) {
                                ToastUtils.show(activity, event.message);
                                // On success, asks the hosting activity to run onInitData, so rows
                                // are bound again with the new status.
                                activity.onInitData();
                            } else {
                                ToastUtils.show(activity, event.message);
                                LogUtils.e(event.message);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, throwable.getMessage());
                            LogUtils.e(throwable.getMessage());
                        }
                    });
                }
            });

            //恢复
            holder.setVisible(R.id.store_member_order_list_item_button_order_restore, TextUtils.equals(item.getGoodsType(), "combo") && item.getStatus() == 2);
            holder.setOnClickListener(R.id.store_member_order_list_item_button_order_restore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                    // Mirrors the archive request with status "1"; on success it also toasts the
                    // message and calls onInitData.
                    StoreMemberOrderHttpClient.storeOrderUpdateStatus(activity, StoreUtils.getStoreId(activity), item.getOrderId(), "1").observeToEasyObject(StoreMemberComboReduce.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                        @Override
                        public void accept(EasyObjectEvent<StoreMemberComboReduce> event) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            if (event.code == 0) {
                                ToastUtils.show(activity, event.message);
                                activity.onInitData();
                            } else {
                                ToastUtils.show(activity, event.message);
                                LogUtils.e(event.message);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, throwable.getMessage());
                            LogUtils.e(throwable.getMessage());
                        }
                    });
                }
            });

            // Member detail appears only when the adapter's uid is empty or not positive and the
            // row has a positive user id. Both values must parse as integers when non-empty.
            // Short-circuiting skips parsing uid when it is empty.
            if ((TextUtils.isEmpty(uid) || Integer.parseInt(uid) <= 0) && !TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0) {
                holder.setVisible(R.id.store_member_order_list_item_button_member_detail, true);
            } else {
                holder.setVisible(R.id.store_member_order_list_item_button_member_detail, false);
            }
            holder.setOnClickListener(R.id.store_member_order_list_item_button_member_detail, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens detail for the row's user, not the adapter's uid.
                    activity.startActivity(new Intent(activity, StoreMemberDetailActivity.class).putExtra("uid", item.getUserId()));
                }
            });
        }
    }
}
