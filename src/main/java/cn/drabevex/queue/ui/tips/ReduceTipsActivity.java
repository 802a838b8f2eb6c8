/*
 * Shows the outcome of a combo reduction passed in as JSON, with its message, the goods name, the
 * creation time and a running count of reductions. After confirmation, the reduce button can
 * reduce the same order again. Each success replaces item with the returned result and raises qty,
 * and only the count label is refreshed. OrderAddTipsActivity opens this screen after its own
 * first successful reduction, and the back button closes it.
 */
package cn.drabevex.queue.ui.tips;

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
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduce;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceHttpClient;

import io.reactivex.rxjava3.functions.Consumer;

public class ReduceTipsActivity extends EasyActivity {
    /**
     * Text shown at the top of the screen; it is empty when the "message" extra is missing.
     */
    protected String message;
    /**
     * Latest reduction result; it starts from the "reduce" extra and is replaced after each
     * successful repeat, so the next request uses the order id from the newest result.
     */
    protected StoreMemberComboReduce item;
    /**
     * Count of reductions shown; it starts at 1 because, when opened from OrderAddTipsActivity,
     * one reduction has already succeeded.
     */
    protected int qty = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = BundleUtils.getExtra(getIntent(), "message", "");
        String reduce = BundleUtils.getExtra(getIntent(), "reduce", "");
        if (!TextUtils.isEmpty(reduce)) {
            item = GsonUtils.fromJson(reduce, StoreMemberComboReduce.class);
        }

        setContentView(R.layout.reduce_tips_activity);


        // 显示标题
        TitleBar titlebar = ViewFindUtils.findView(view, R.id.titlebar);
        titlebar.setTitle(cn.drabevex.android.R.string.tips_notice);
        titlebar.setFirstAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setTextFt(view, R.id.reduce_tips_message, this.message);
        // 显示信息
        if (item != null) {
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_goods_name, item.getGoodsName());
            // The count label is qty followed by the unit string, so on first display it reads "1"
            // plus the unit.
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_qty, qty + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_create_at, item.getCreateAt());
            // Visibility is decided here once, from the remaining combo uses of the passed result;
            // later successes update item but do not touch this button.
            ViewFindUtils.setVisible(view, R.id.reduce_tips_reduce, item.getComboTimesLeft() > 0);
        } else {
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_goods_name, "");
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_qty, "");
            ViewFindUtils.setTextFt(view, R.id.reduce_tips_create_at, "");
            ViewFindUtils.setVisible(view, R.id.reduce_tips_reduce, false);
        }

        // 扣减
        ViewFindUtils.setOnClickListener(view, R.id.reduce_tips_reduce, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_member_order_reduce_message)
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                    // The order id comes from item, which after a success holds
                                    // the newest returned result rather than the one passed in.
                                    StoreMemberComboReduceHttpClient.storeMemberComboReduce(activity, StoreUtils.getStoreId(activity), item.getOrderId())
                                            .observeToEasyObject(StoreMemberComboReduce.class)
                                            .subscribe(new Consumer<EasyObjectEvent<StoreMemberComboReduce>>() {
                                                @Override
                                                public void accept(EasyObjectEvent<StoreMemberComboReduce> event) throws Throwable {
                                                    LoadingDialogFragment.dismissCurrent(activity);
                                                    if (event.code == 0) {
                                                        // Taking the returned data and incrementing qty go
                                                        // together. For example, starting at 1, two
                                                        // confirmed successful reductions leave qty at 3 and
                                                        // the label reads 3 plus the unit.
                                                        item = event.data;
                                                        qty = qty + 1;
                                                        ViewFindUtils.setTextFt(view, R.id.reduce_tips_qty, qty + activity.getString(R.string.store_member_order_statistics_total_order_type_unit));
                                                    } else {
                                                        // A non-zero code leaves item and qty unchanged and
                                                        // shows the returned message as a toast.
                                                        ToastUtils.show(activity, event.message);
                                                        LogUtils.e(event.message);
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Throwable {
                                                    // Network or parse failures close the loading
                                                    // dialog, show the throwable's message and leave the
                                                    // count as it was.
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
        ViewFindUtils.setOnClickListener(view, R.id.reduce_tips_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackClick();
            }
        });
    }
}
