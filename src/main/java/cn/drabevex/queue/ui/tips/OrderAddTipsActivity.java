/*
 * Shows a notice screen for one store member order passed in as JSON, with a message, the goods
 * name, the paid price and the creation time. Its buttons do three things: print a ticket on the
 * Bluetooth printer found under "ticket"; request a combo reduction on the order after
 * confirmation, then hand the result to ReduceTipsActivity and close; or go back. The order is
 * parsed once in onCreate and kept in item, which every click handler reads. Each handler does
 * nothing when no order was passed.
 */
package cn.drabevex.queue.ui.tips;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterUtils;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.order.StoreMemberOrder;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderTicketUtils;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduce;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceHttpClient;
import cn.drabevex.queue.ui.util.BigDecimalUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class OrderAddTipsActivity extends EasyActivity {
    /**
     * Text shown at the top of the screen; it is empty when the "message" extra is absent.
     */
    protected String message;
    /**
     * Order parsed from the "order" extra; it stays null when that extra is empty or missing,
     * which blanks the detail fields and hides the reduce button.
     */
    protected StoreMemberOrder item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = BundleUtils.getExtra(getIntent(), "message", "");
        String order = BundleUtils.getExtra(getIntent(), "order", "");
        if (!TextUtils.isEmpty(order)) {
            item = GsonUtils.fromJson(order, StoreMemberOrder.class);
        }

        setContentView(R.layout.order_add_tips_activity);


        // 显示标题
        TitleBar titlebar = ViewFindUtils.findView(view, R.id.titlebar);
        titlebar.setTitle(cn.drabevex.android.R.string.tips_notice);
        titlebar.setFirstAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setTextFt(view, R.id.order_add_tips_message, this.message);
        // 显示信息
        if (item != null) {
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_goods_name, item.getGoodsName());
            // The paid price goes through BigDecimalUtils.mul with a factor of "1" and 2 as its
            // last argument, and the result is prefixed with the yuan sign.
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_pay_price, "￥" + BigDecimalUtils.mul(item.getPayPrice(), "1", 2));
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_create_at, item.getCreateAt());
            // The reduce button appears only while the order still has combo uses left; a count of
            // 0 or below hides it.
            ViewFindUtils.setVisible(view, R.id.order_add_tips_reduce, item.getComboTimesLeft() > 0);
        } else {
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_goods_name, "");
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_pay_price, "");
            ViewFindUtils.setTextFt(view, R.id.order_add_tips_create_at, "");
            ViewFindUtils.setVisible(view, R.id.order_add_tips_reduce, false);
        }

        // 打印小票
        ViewFindUtils.setOnClickListener(view, R.id.order_add_tips_print, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    // The printer is looked up again on each click under the "ticket" key; with no
                    // device found the click does nothing at all.
                    BluetoothDevice device = BluetoothPrinterUtils.getPrinterDevice(activity, "ticket");
                    if (device != null) {
                        StoreMemberOrderTicketUtils.printOrderTicket(activity, device, item, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                // The print callback closes any loading dialog currently shown and
                                // only logs the result flag, so a failed print shows the user no
                                // message.
                                LoadingDialogFragment.dismissCurrent(activity);
                                LogUtils.e("" + aBoolean);
                            }
                        });
                    }
                }
            }
        });

        // 扣减
        ViewFindUtils.setOnClickListener(view, R.id.order_add_tips_reduce, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    // A reduction needs confirmation first; the cancel button just closes the
                    // dialog without sending any request.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_member_order_reduce_message)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                    // The loading dialog stays up until either the success or the
                                    // error consumer below dismisses it.
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    // The request sends the current store id and this order's id,
                                    // and the response body is parsed into a
                                    // StoreMemberComboReduce.
                                    StoreMemberComboReduceHttpClient.storeMemberComboReduce(activity, StoreUtils.getStoreId(activity), item.getOrderId())
                                            .observeToEasyObject(StoreMemberComboReduce.class)
                                            .subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                                                @Override
                                                public void accept(EasyObjectEvent<StoreMemberComboReduce> event) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    // A code of 0 means success; any other code keeps
                                                    // this screen open and shows the returned message as
                                                    // a toast.
                                                    if (event.code == 0) {
                                                        // The reduction result is passed on as JSON together
                                                        // with its message and reduce id. This screen then
                                                        // finishes, so going back from the next screen does
                                                        // not return to the order that was already reduced.
                                                        activity.startActivity(new Intent(activity, ReduceTipsActivity.class).putExtra("message", event.message).putExtra("reduce", GsonUtils.toJson(event.data)).putExtra("reduceId", event.data.getReduceId()));
                                                        activity.finish();
                                                    } else {
                                                        ToastUtils.show(activity, event.message);
                                                        LogUtils.e(event.message);
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    // Network or parse failures close the loading
                                                    // dialog and show their message.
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

        // 返回
        ViewFindUtils.setOnClickListener(view, R.id.order_add_tips_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackClick();
            }
        });
    }
}
