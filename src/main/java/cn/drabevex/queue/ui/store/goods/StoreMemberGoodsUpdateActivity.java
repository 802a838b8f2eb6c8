/*
 * Shows the member-goods edit screen for an existing goods record, reusing the add screen's layout
 * and fields from StoreMemberGoodsAddActivity. The "goodsId" extra names the record, and an empty
 * value closes the screen before anything is built. onInitData fetches that record, shows only the
 * fields that fit its goods type and fills them in. confirm then sends the edited values as an
 * update for the same id and returns RESULT_OK when the server reports code 0.
 */
package cn.drabevex.queue.ui.store.goods;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberGoodsUpdateActivity extends StoreMemberGoodsAddActivity {

    /**
     * Id of the record being edited, taken from the launching intent; onInitData loads it and
     * confirm sends it as the record to update.
     */
    protected String goodsId;

    /**
     * The id is read before super.onCreate so that an empty id stops the screen before the parent
     * builds any views or starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        goodsId = BundleUtils.getExtra(getIntent(), "goodsId", "");
        if (TextUtils.isEmpty(goodsId)) {
            activity.finish();
            return;
        }
        super.onCreate(savedInstanceState);
        mTitleBar.setTitle(R.string.store_member_goods_update);
    }

    /**
     * The parameter goodsId shadows the field: the field is sent first as the record to update,
     * and the parameter is passed on unchanged after the store id.
     */
    @Override
    public void confirm(EasyActivity activity, String goodsId, String goodsType, String goodsName, String goodsLogo, String originalPrice, String salePrice, String giveMoney, String comboTimes, String comboValidDay, String comboValidUnit, String stores, String goodsDesc, String buyNotice, String renewNotice) {
        // The loading dialog stays open until one of the two callbacks below closes it, so both
        // branches must dismiss it.
        LoadingDialogFragment.newInstance().show(activity);
        StoreMemberGoodsHttpClient.storeGoodsUpdate(activity, this.goodsId, StoreUtils.getStoreId(activity), goodsId, goodsType, goodsName, goodsLogo, originalPrice, salePrice, giveMoney, comboTimes, comboValidDay, comboValidUnit, stores, goodsDesc, buyNotice, renewNotice)
                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 means success: the server message is shown, the caller gets
                        // RESULT_OK and the screen closes; any other code keeps the form open for
                        // correction.
                        if (event.code == 0) {
                            ToastUtils.show(activity, event.message);
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        } else {
                            ToastUtils.show(activity, event.message);
                            LogUtils.e(event.message);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Network or parse failures show only the exception message and leave the
                        // form as it was.
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }


    /**
     * Fills the form from the server copy of the record; any failure or non-zero code closes the
     * screen, because an edit form without data has nothing to submit.
     */
    @Override
    public void onInitData() {
        mLoadingLayout.showLoadingText("");
        StoreMemberGoodsHttpClient.goodsDetail(activity, goodsId)
                .observeToEasyObject(StoreMemberGoods.class).subscribe(new Consumer<EasyObjectEvent<StoreMemberGoods>>() {
                    @Override
                    public void accept(EasyObjectEvent<StoreMemberGoods> easyObjectEvent) throws Throwable {
                        mLoadingLayout.hide();
                        if (easyObjectEvent.code == 0) {
                            // goodsType is stored in the parent's field so later logic in the
                            // shared add screen sees the loaded type.
                            goodsType = easyObjectEvent.data.getGoodsType();
                            goodsTypeName = easyObjectEvent.data.getGoodsTypeName();
                            // Visibility rules by type: "recharge" hides name, original price,
                            // description and both notices; combo times shows only for "combo";
                            // give money only for "recharge"; the validity unit only for "combo"
                            // or "single". For example, "single" hides combo times and give money
                            // but keeps the validity unit.
                            if (TextUtils.equals(goodsType, "recharge")) {
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_goods_name_layout, false);
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_original_price_layout, false);
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_goods_desc_layout, false);
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_buy_notice_layout, false);
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_renew_notice_layout, false);
                            }
                            if (!TextUtils.equals(goodsType, "combo")) {
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_combo_times_layout, false);
                            }
                            if (!TextUtils.equals(goodsType, "recharge")) {
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_give_money_layout, false);
                            }
                            if (!TextUtils.equals(goodsType, "combo") && !TextUtils.equals(goodsType, "single")) {
                                ViewFindUtils.setVisible(view, R.id.store_member_goods_add_combo_valid_unit_layout, false);
                            }
                            // The view shows the small logo, while the tag on the next line keeps
                            // the full logo value that is sent back on save.
                            ViewFindUtils.setImageUrl(view, R.id.store_member_goods_add_logo_image, activity, easyObjectEvent.data.getGoodsLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_logo_image, easyObjectEvent.data.getGoodsLogo());
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_goods_name, easyObjectEvent.data.getGoodsName());
                            // Numeric values are turned into text by appending "", so each field
                            // shows the number as the server returned it.
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_times, easyObjectEvent.data.getComboTimes() + "");
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_give_money, easyObjectEvent.data.getGiveMoney() + "");
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_original_price, easyObjectEvent.data.getOriginalPrice() + "");
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_sale_price, easyObjectEvent.data.getSalePrice() + "");
                            // For the validity unit, stores and state, the text holds the readable
                            // label and the tag holds the raw value, so saving sends the code and
                            // not the label.
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, easyObjectEvent.data.getComboValidUnitDesc());
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, easyObjectEvent.data.getComboValidUnit());
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_stores, easyObjectEvent.data.getStoreNames());
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_stores, easyObjectEvent.data.getStoreIds());
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_goods_desc, easyObjectEvent.data.getGoodsDesc());
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_buy_notice, easyObjectEvent.data.getBuyNotice());
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_renew_notice, easyObjectEvent.data.getRenewNotice());
                            // The state label is found by resource name, so state "1" reads the
                            // string named store_member_goods_state_1.
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_state, ResourceUtils.getStringId(activity, "store_member_goods_state_" + easyObjectEvent.data.getState()));
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_state, easyObjectEvent.data.getState());
                        } else {
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        mLoadingLayout.hide();
                        activity.finish();
                    }
                });
    }

}
