/*
 * Attaches a combo to an existing member, named by the "uid" extra, as an imported order with a
 * count of times left. The operator picks a combo in StoreMemberGoodsManageActivity, types the
 * times left, and may add a memo and one memo picture. Confirm sends these with the store id
 * through StoreMemberHttpClient.storeMemberComboImport. Two pieces of state carry across steps:
 * the goods field, filled from the picker's result, and the memo picture tag, which holds the
 * uploaded image URL or "". onActivityResult routes three results: the combo picker, the image
 * selector, and the crop that starts the upload.
 */
package cn.drabevex.queue.ui.store.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.crop.Crop;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoods;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsManageActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class StoreMemberComboImportActivity extends EasyActivity {
    /**
     * Request code for the combo picker, checked in onActivityResult alongside the selector and
     * crop codes.
     */
    public static final int REQUEST_CODE_CHOOSE_COMBO = 2001;

    protected TitleBar mTitleBar;

    /**
     * Member id from the launching Intent; it is required, because the screen closes without it.
     */
    protected String uid;
    /**
     * The chosen combo; it is null until the picker returns one, and confirm refuses to submit
     * while it is null.
     */
    protected StoreMemberGoods goods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uid = BundleUtils.getExtra(getIntent(), "uid", "");
        // With no uid the activity finishes before setContentView, so no views or listeners are
        // set up.
        if (TextUtils.isEmpty(uid)) {
            activity.finish();
            return;
        }

        setContentView(R.layout.store_member_order_import_activity);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);

        mTitleBar.setTitle(R.string.store_member_order_import);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Prefixes the titles of the two required fields with a red asterisk; these match the
        // combo and times-left checks made at confirm.
        ViewFindUtils.setText(view, R.id.store_member_order_import_choose_combo_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_member_order_import_choose_combo)));
        ViewFindUtils.setText(view, R.id.store_member_order_import_times_left_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_member_order_import_times_left)));

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_import_choose_combo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets "choose"="1" and "goodsfilter"="combo"; its result is read from
                // the "goods" extra in onActivityResult.
                activity.startActivityForResult(new Intent(activity, StoreMemberGoodsManageActivity.class)
                        .putExtra("choose", "1").putExtra("goodsfilter", "combo"), REQUEST_CODE_CHOOSE_COMBO);
            }
        });

        // Seeded with "" so the toString() in the confirm handler has a value; "" means no
        // picture.
        ViewFindUtils.setTag(view, R.id.store_member_order_import_memo_pic, "");
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_import_memo_pic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSelector.create()
                        .askAlertShowOnce(true).askAlertContentImage(activity.getString(R.string.queue_easypermission_media_image_to_store_logo))
                        .start(activity);
                activity.overridePendingTransition(cn.drabevex.android.R.anim.easy_fade_in, cn.drabevex.android.R.anim.easy_fade_out);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_import_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Times left is sent as raw text; it is only checked for emptiness and is not
                // parsed as a number.
                String timesLeft = ViewFindUtils.getText(view, R.id.store_member_order_import_times_left).toString();
                String remark = ViewFindUtils.getText(view, R.id.store_member_order_import_memo).toString();
                String picture = ViewFindUtils.getTag(view, R.id.store_member_order_import_memo_pic).toString();

                // The combo check runs before the times-left check, so when both are missing only
                // the combo hint is shown.
                if (goods == null) {
                    ToastUtils.show(activity, R.string.store_member_order_import_choose_combo_hint);
                    return;
                }

                if (TextUtils.isEmpty(timesLeft)) {
                    ToastUtils.show(activity, R.string.store_member_order_import_times_left_hint);
                    return;
                }

                // The dialog is dismissed in both callbacks below.
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                // The response is parsed as a StoreMemberOrder, but only its code and message are
                // used here.
                StoreMemberHttpClient.storeMemberComboImport(activity, StoreUtils.getStoreId(activity), uid, goods.getGoodsId(), timesLeft, remark, picture)
                        .observeToEasyObject(StoreMemberOrder.class)
                        .subscribe(new Consumer<EasyObjectEvent<StoreMemberOrder>>() {
                                       @Override
                                       public void accept(EasyObjectEvent<StoreMemberOrder> event) throws Throwable {
                                           LoadingDialogFragment.dismissCurrent(activity);
                                           // Code 0 is success: toast, RESULT_OK for the caller,
                                           // and close through onBackClick. Any other code toasts
                                           // and logs the message and keeps the form open.
                                           if (event.code == 0) {
                                               ToastUtils.show(activity, event.message);
                                               activity.setResult(Activity.RESULT_OK);
                                               activity.onBackClick();
                                           } else {
                                               ToastUtils.show(activity, event.message);
                                               LogUtils.e(event.message);
                                           }
                                       }
                                   }
                                , new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) throws Throwable {
                                        // A request error dismisses the dialog and only logs the
                                        // message; nothing is toasted.
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        LogUtils.e(e.getMessage());
                                    }
                                });
            }
        });
    }

    /**
     * Routes three results: the image selector starts a square crop of the first file, the crop
     * output is uploaded and its URL kept in the memo picture tag, and the combo picker's JSON
     * result becomes the goods field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10041: image selector result, 10021: crop result
        if (requestCode == ImageSelector.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pathList = ImageSelector.getSelectFilePathList(activity, data);
            Crop.of(activity, new File(pathList.get(0))).asSquare().start(activity);
        } else if (requestCode == 10021 && resultCode == RESULT_OK) {
            // A successful crop that returns no Intent data only shows the upload-failure toast.
            if (data != null) {
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_uploading).show(activity);
                String imagePath = Crop.getOutputFilePath(data);
                // The upload runs on IO and reports on the main thread so the callbacks can touch
                // views.
                OssHttpClient.uploadFile(activity, "image", imagePath)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                                       @Override
                                       public void accept(String imageUrl) throws Throwable {
                                           LoadingDialogFragment.dismissCurrent(activity);
                                           // An empty URL, like a failure below, clears the tag to
                                           // "" and shows the image_default placeholder, so
                                           // confirm then sends no picture.
                                           if (!TextUtils.isEmpty(imageUrl)) {
                                               ViewFindUtils.setTag(view, R.id.store_member_order_import_memo_pic, imageUrl);
                                               ViewFindUtils.setImageUrl(view, R.id.store_member_order_import_memo_pic, activity, imageUrl, cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                           } else {
                                               ViewFindUtils.setTag(view, R.id.store_member_order_import_memo_pic, "");
                                               ViewFindUtils.setImageUrl(view, R.id.store_member_order_import_memo_pic, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                           }
                                       }
                                   }
                                , new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        LogUtils.e(e, e.getMessage());
                                        ViewFindUtils.setTag(view, R.id.store_member_order_import_memo_pic, "");
                                        ViewFindUtils.setImageUrl(view, R.id.store_member_order_import_memo_pic, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                    }
                                });
            } else {
                ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_COMBO && resultCode == RESULT_OK) {
            // The selected combo arrives as a JSON string in the "goods" extra.
            String goodsString = BundleUtils.getExtra(data, "goods", "");
            // An empty extra leaves any earlier selection in place.
            if (!TextUtils.isEmpty(goodsString)) {
                goods = GsonUtils.fromJson(goodsString, StoreMemberGoods.class);
                // The combo's name replaces the text of the chooser row so the operator sees the
                // choice.
                ViewFindUtils.setText(view, R.id.store_member_order_import_choose_combo, goods.getGoodsName());
            }
        }
    }
}
