/*
 * Form for creating a member goods item for the current store, with the goods type ("single",
 * "combo" or "recharge") taken from the "goodsType" extra. onCreate wires the pickers, and
 * onInitData hides fields that do not apply to the type and fills in defaults. onActivityResult
 * feeds back the logo (select, crop, upload) and the chosen stores. Picked values are kept in view
 * tags, separate from the label text shown to the user. The confirm button reads texts and tags,
 * adjusts them for the type, and passes them to confirm, which posts them through
 * StoreMemberGoodsHttpClient.storeGoodsAdd.
 */
package cn.drabevex.queue.ui.store.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.crop.Crop;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreChooseActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreMemberGoodsAddActivity extends EasyActivity {
    /**
     * Request code for the store chooser, matched in onActivityResult to read back store names and
     * ids.
     */
    public final static int REQUEST_CODE_CHOOSE_STORE = 1303;

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    /**
     * Decides which fields onInitData hides and how the confirm button rewrites values; defaults
     * to "single" when the extra is missing.
     */
    protected String goodsType;
    /**
     * Localized type label shown in the title, for example "combo" looks up the string resource
     * named store_member_goods_type_combo.
     */
    protected String goodsTypeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goodsType = BundleUtils.getExtra(getIntent(), "goodsType", "single");
        // The resource is found by a composed name, so every goodsType value a caller passes needs
        // a matching string resource.
        goodsTypeName = activity.getString(ResourceUtils.getStringId(activity, "store_member_goods_type_" + goodsType));
        setContentView(R.layout.store_member_goods_add_activity);
        // The loading layout id comes from the library's R class, while the other views use this
        // app's R.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(activity.getString(R.string.store_member_goods_add2) + " " + goodsTypeName);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The selected image comes back through onActivityResult with ImageSelector.REQUEST_CODE
        // and is then cropped and uploaded there.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_add_logo_image, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageSelector.create().askAlertShowOnce(true)
                        .askAlertContentImage(activity.getString(R.string.queue_easypermission_media_image_to_store_logo))
                        .start(activity);
                activity.overridePendingTransition(cn.drabevex.android.R.anim.easy_fade_in, cn.drabevex.android.R.anim.easy_fade_out);
            }
        });
        // The validity picker shows a localized label but stores a fixed value in the tag, which
        // is what confirm submits; for example, choosing the second entry shows the 2-year label
        // and stores "2 year".
        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_add_combo_valid_unit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CharSequence> labels = new ArrayList<>();
                labels.add(activity.getString(R.string.store_member_goods_add_combo_valid_unit_1_year));
                labels.add(activity.getString(R.string.store_member_goods_add_combo_valid_unit_2_year));
                labels.add(activity.getString(R.string.store_member_goods_add_combo_valid_unit_3_year));
                labels.add(activity.getString(R.string.store_member_goods_add_combo_valid_unit_100_year));
                // The field label is reused as the dialog title with its full-width colon removed.
                EasyAlertDialogFragment.newInstance().center(true).title(activity.getString(R.string.store_member_goods_add_combo_valid_unit).replace("：", "")).items(labels, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        // The index checks follow the order in which labels were added above, so
                        // reordering the list means changing these branches too.
                        if (which == 0) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, R.string.store_member_goods_add_combo_valid_unit_1_year);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, "1 year");
                        }
                        if (which == 1) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, R.string.store_member_goods_add_combo_valid_unit_2_year);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, "2 year");
                        }
                        if (which == 2) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, R.string.store_member_goods_add_combo_valid_unit_3_year);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, "3 year");
                        }
                        if (which == 3) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, R.string.store_member_goods_add_combo_valid_unit_100_year);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, "100 year");
                        }
                    }
                }).show(activity);
            }
        });
        // The chooser is opened with "single" set to "0", and its "storeNames" and "storeIds"
        // extras replace this field in onActivityResult.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_add_stores, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(activity, StoreChooseActivity.class).putExtra("single", "0"), REQUEST_CODE_CHOOSE_STORE);
            }
        });
        // The labels are added in the order state 1, state 2, state 0, so index 0 stores "1" and
        // index 2 stores "0"; the mapping is by position, not by number.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_add_state, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CharSequence> labels = new ArrayList<>();
                labels.add(activity.getString(R.string.store_member_goods_state_1));
                labels.add(activity.getString(R.string.store_member_goods_state_2));
                labels.add(activity.getString(R.string.store_member_goods_state_0));
                EasyAlertDialogFragment.newInstance().center(true).title(activity.getString(R.string.store_member_goods_add_state).replace("：", "")).items(labels, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        if (which == 0) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_state, R.string.store_member_goods_state_1);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_state, "1");
                        }
                        if (which == 1) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_state, R.string.store_member_goods_state_2);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_state, "2");
                        }
                        if (which == 2) {
                            ViewFindUtils.setText(view, R.id.store_member_goods_add_state, R.string.store_member_goods_state_0);
                            ViewFindUtils.setTag(view, R.id.store_member_goods_add_state, "0");
                        }
                    }
                }).show(activity);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_goods_add_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed fields are read from their text, while the logo, validity, stores and
                // state are read from tags, which onInitData and the pickers fill with strings.
                String logoUrl = ViewFindUtils.getTag(view, R.id.store_member_goods_add_logo_image).toString();
                String goodsName = ViewFindUtils.getText(view, R.id.store_member_goods_add_goods_name).toString();
                String goodsSubname = ViewFindUtils.getText(view, R.id.store_member_goods_add_goods_subname).toString();
                String goodsDesc = ViewFindUtils.getText(view, R.id.store_member_goods_add_goods_desc).toString();
                String comboTimes = ViewFindUtils.getText(view, R.id.store_member_goods_add_combo_times).toString();
                String validUnit = ViewFindUtils.getTag(view, R.id.store_member_goods_add_combo_valid_unit).toString();
                String giveMoney = ViewFindUtils.getText(view, R.id.store_member_goods_add_give_money).toString();
                String originalPrice = ViewFindUtils.getText(view, R.id.store_member_goods_add_original_price).toString();
                String salePrice = ViewFindUtils.getText(view, R.id.store_member_goods_add_sale_price).toString();
                String buyNotice = ViewFindUtils.getText(view, R.id.store_member_goods_add_buy_notice).toString();
                String renewNotice = ViewFindUtils.getText(view, R.id.store_member_goods_add_renew_notice).toString();
                String stores = ViewFindUtils.getTag(view, R.id.store_member_goods_add_stores).toString();
                String state = ViewFindUtils.getTag(view, R.id.store_member_goods_add_state).toString();

                // Recharge items have no editable name, so one is built from the prices; for
                // example, sale price 100 with give money 20 gives "充值100元送20元", and an empty give
                // money gives "充值100元".
                if (TextUtils.equals(StoreMemberGoodsAddActivity.this.goodsType, "recharge")) {
                    goodsName = "充值" + (!TextUtils.isEmpty(giveMoney) ? salePrice + "元送" + giveMoney + "元" : salePrice + "元");
                }
                // A single item always counts as one use, since its times field is hidden.
                if (TextUtils.equals(StoreMemberGoodsAddActivity.this.goodsType, "single")) {
                    comboTimes = "1";
                }
                // This runs after the recharge name is built, so an empty subname becomes that
                // generated name as well.
                if (TextUtils.isEmpty(goodsSubname)) {
                    goodsSubname = goodsName;
                }

                // The activity's own goodsType is passed, not a value read from the form.
                confirm(activity, logoUrl, goodsName, goodsSubname, StoreMemberGoodsAddActivity.this.goodsType, goodsDesc, comboTimes, validUnit, giveMoney, originalPrice, salePrice, buyNotice, renewNotice, stores, state);
            }
        });
    }

    /**
     * Shows a loading dialog, posts all values with the current store id, and dismisses the dialog
     * on both the response and the error path. A code of 0 shows the server message, sets
     * RESULT_OK and leaves the screen. Any other code shows and logs the message and keeps the
     * form open. A thrown error shows its message.
     */
    public void confirm(EasyActivity activity, String logoUrl, String goodsName, String goodsSubname, String goodsType, String goodsDesc, String comboTimes, String validUnit, String giveMoney, String originalPrice, String salePrice, String buyNotice, String renewNotice, String stores, String state) {
        LoadingDialogFragment.newInstance().show(activity);
        StoreMemberGoodsHttpClient.storeGoodsAdd(activity, StoreUtils.getStoreId(activity), logoUrl, goodsName, goodsSubname, goodsType, goodsDesc, comboTimes, validUnit, giveMoney, originalPrice, salePrice, buyNotice, renewNotice, stores, state)
                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent easyBase) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        if (easyBase.code == 0) {
                            ToastUtils.show(activity, easyBase.message);
                            // The result is set before leaving, so the calling screen can tell a
                            // goods item was added.
                            activity.setResult(RESULT_OK);
                            activity.onBackClick();
                        } else {
                            ToastUtils.show(activity, easyBase.message);
                            LogUtils.e(easyBase.message);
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

    @Override
    public void onInitData() {
        // Recharge hides the name, original price, description and both notices, because the name
        // is generated and the other fields are not used for that type.
        if (TextUtils.equals(goodsType, "recharge")) {
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_goods_name_layout, false);
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_original_price_layout, false);
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_goods_desc_layout, false);
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_buy_notice_layout, false);
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_renew_notice_layout, false);
        }
        // The times field applies only to combo, give money only to recharge, and the validity
        // field only to combo and single.
        if (!TextUtils.equals(goodsType, "combo")) {
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_combo_times_layout, false);
        }
        if (!TextUtils.equals(goodsType, "recharge")) {
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_give_money_layout, false);
        }
        if (!(TextUtils.equals(goodsType, "combo") || TextUtils.equals(goodsType, "single"))) {
            ViewFindUtils.setVisible(view, R.id.store_member_goods_add_combo_valid_unit_layout, false);
        }

        // The validity tag is always set to a string, "100 year" for combo and single and empty
        // otherwise, so confirm can read it for every type.
        String defaultValidUnit = "";
        String defaultValidUnitName = "";
        if (TextUtils.equals(goodsType, "combo") || TextUtils.equals(goodsType, "single")) {
            defaultValidUnit = "100 year";
            defaultValidUnitName = activity.getString(R.string.store_member_goods_add_combo_valid_unit_100_year);
        }

        // Stores are kept as a semicolon-terminated list; a store id of 12 gives "12;". The
        // chooser's result replaces the whole string.
        String defaultStoreId = StoreUtils.getStoreId(activity) + ";";
        String defaultStoreName = StoreUtils.getStoreName(activity) + ";";

        // The logo starts as the default drawable with an empty tag, so an item can be submitted
        // without uploading a logo.
        ViewFindUtils.setImageUrl(view, R.id.store_member_goods_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
        ViewFindUtils.setTag(view, R.id.store_member_goods_add_logo_image, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_goods_name, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_times, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_give_money, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_original_price, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_sale_price, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_combo_valid_unit, defaultValidUnitName);
        ViewFindUtils.setTag(view, R.id.store_member_goods_add_combo_valid_unit, defaultValidUnit);
        ViewFindUtils.setText(view, R.id.store_member_goods_add_stores, defaultStoreName);
        ViewFindUtils.setTag(view, R.id.store_member_goods_add_stores, defaultStoreId);
        ViewFindUtils.setText(view, R.id.store_member_goods_add_goods_desc, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_buy_notice, "");
        ViewFindUtils.setText(view, R.id.store_member_goods_add_renew_notice, "");
        // The default state is "1", matching the first entry of the state picker.
        ViewFindUtils.setText(view, R.id.store_member_goods_add_state, R.string.store_member_goods_state_1);
        ViewFindUtils.setTag(view, R.id.store_member_goods_add_state, "1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10041: image selector result, 10021: crop result
        if (requestCode == ImageSelector.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> filePathList = ImageSelector.getSelectFilePathList(activity, data);
            Crop.of(activity, new File(filePathList.get(0))).asSquare().start(activity);
        } else if (requestCode == 10021 && resultCode == RESULT_OK) {
            if (data != null) {
                // The upload runs on the io scheduler and the result is observed on the main
                // thread, because the callbacks touch views and dialogs.
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_uploading).show(activity);
                String outputFilePath = Crop.getOutputFilePath(data);
                OssHttpClient.uploadFile(activity, "pics", outputFilePath).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                // The returned string is the uploaded file's URL, stored in the
                                // tag that confirm submits. An empty URL resets the logo like a
                                // failure, but without a toast.
                                if (!TextUtils.isEmpty(s)) {
                                    ViewFindUtils.setTag(view, R.id.store_member_goods_add_logo_image, s);
                                    ViewFindUtils.setImageUrl(view, R.id.store_member_goods_add_logo_image, activity, s, cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                } else {
                                    ViewFindUtils.setTag(view, R.id.store_member_goods_add_logo_image, "");
                                    ViewFindUtils.setImageUrl(view, R.id.store_member_goods_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                // On failure the logo goes back to the default with an empty tag,
                                // so no stale URL is submitted, and the error is shown and logged.
                                LoadingDialogFragment.dismissCurrent(activity);
                                ViewFindUtils.setTag(view, R.id.store_member_goods_add_logo_image, "");
                                ViewFindUtils.setImageUrl(view, R.id.store_member_goods_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
                                LogUtils.e(throwable.getMessage());
                            }
                        });
            } else {
                // A crop result without an intent is reported as an upload failure.
                ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_STORE && resultCode == RESULT_OK) {
            // Both the shown names and the submitted ids are replaced together, so text and tag
            // stay in step.
            ViewFindUtils.setText(view, R.id.store_member_goods_add_stores, BundleUtils.getExtra(data, "storeNames", ""));
            ViewFindUtils.setTag(view, R.id.store_member_goods_add_stores, BundleUtils.getExtra(data, "storeIds", ""));
        }
    }
}
