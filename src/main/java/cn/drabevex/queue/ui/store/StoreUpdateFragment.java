/*
 * Reuses the store-creation form as an edit form for the current store. On view creation it
 * retitles the page, shows the remove section and hides the default-queue option. onInitData loads
 * the store detail, caches it through StoreUtils and fills the fields and their tags. confirm
 * posts the edited values through storeUpdate, caches any returned storeInfo and closes with
 * RESULT_OK. The store id is read from StoreUtils on each call, and StoreUpdateActivity requires
 * it before this screen opens. A RESULT_OK from StoreTransferActivity also closes the screen.
 */
package cn.drabevex.queue.ui.store;

import android.app.Activity;
import cn.drabevex.queue.ui.store.transfer.StoreTransferActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.queue.R;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreUpdateFragment extends StoreAddFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar.setTitle(R.string.store_update_title);
        // The OK label comes from the cn.drabevex.android resources, while the view ids come from
        // the queue module's R.
        ViewFindUtils.setText(view, R.id.store_add_confirm, cn.drabevex.android.R.string.button_ok);
        ViewFindUtils.setVisible(view, R.id.store_add_remove_layout, true);
        // Hidden because storeUpdate takes no createDefaultQueue value, so that choice would have
        // no effect when editing.
        ViewFindUtils.setVisible(view, R.id.store_add_create_default_queue_layout, false);
    }

    @Override
    public void confirm(EasyActivity activity, String storeName, String storeLogo, String storeDesc, String phone, String queueScene, String queueStyle, String queueReceiveCross, String category, String province, String city, String district, String address, String latitude, String longitude) {
        // The loading dialog opened here is dismissed in both the result consumer and the error
        // consumer, so it closes on every outcome.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        StoreHttpClient.storeUpdate(activity, StoreUtils.getStoreId(activity), storeName, storeLogo, storeDesc, phone, queueScene, queueStyle, queueReceiveCross, "", province, city, district, address, latitude, longitude)
                .observeToEasyObject(JsonObject.class)
                .subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
                    @Override
                    public void accept(EasyObjectEvent<JsonObject> result) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, result.message);
                        // A code of 0 marks success. The message toast above is shown before this
                        // check, for every outcome.
                        if(result.code == 0) {
                            // storeInfo is optional in the response, so the cached store is
                            // replaced only when the key is present and parses to a non-null
                            // Store.
                            if(GsonUtils.hasJsonObject(result.data, "storeInfo")) {
                                Store store = GsonUtils.fromJson(GsonUtils.getJsonObject(result.data, "storeInfo"), Store.class);
                                if(store != null) {
                                    StoreUtils.setStoreInfo(activity, store);
                                }
                            }
                            // The result is set before onBackClick so that the calling screen
                            // receives RESULT_OK when this one closes.
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        } else {
                            ToastUtils.show(activity, result.message);
                            LogUtils.e(result.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, error.getMessage());
                    }
                });
    }

    @Override
    public void onInitData() {
        mLoadingLayout.showLoadingText("");
        // 100 and 1 pass storeDetail's fallback checks unchanged and are sent as count "100" and
        // page "1".
        StoreHttpClient.storeDetail(activity, StoreUtils.getStoreId(activity), 100, 1).observeToEasyObject(Store.class)
                .subscribe(new Consumer<EasyObjectEvent<Store>>() {
                    @Override
                    public void accept(EasyObjectEvent<Store> result) throws Throwable {
                        mLoadingLayout.hide();
                        if(result.code == 0) {
                            // The fresh detail is cached before the form is filled, so StoreUtils
                            // holds the same store that the fields show.
                            StoreUtils.setStoreInfo(activity, result.data);
                            // The tag keeps the full storeLogo value, while the image itself loads
                            // the small logo URL.
                            ViewFindUtils.setTag(view, R.id.store_add_logo_image, result.data.getStoreLogo());
                            ViewFindUtils.setImageUrl(view, R.id.store_add_logo_image, activity, result.data.getStoreLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                            ViewFindUtils.setText(view, R.id.store_add_name, result.data.getStoreName());
                            ViewFindUtils.setText(view, R.id.store_add_desc, result.data.getStoreDesc());
                            ViewFindUtils.setText(view, R.id.store_add_phone, result.data.getPhone());
                            // The area line is written only when province, city and district are
                            // all non-empty; otherwise the field keeps its existing text.
                            if(!TextUtils.isEmpty(result.data.getProvince()) && !TextUtils.isEmpty(result.data.getCity()) && !TextUtils.isEmpty(result.data.getDistrict())) {
                                ViewFindUtils.setText(view, R.id.store_add_choose_area, result.data.getProvince() + " " + result.data.getCity() + " " + result.data.getDistrict());
                            }
                            ViewFindUtils.setText(view, R.id.store_add_queue_scene, StoreUtils.getQueueSceneString(activity, "queue_scene_name", result.data.getQueueScene()));
                            // Each tag holds the raw value next to the readable label set just
                            // above it.
                            ViewFindUtils.setTag(view, R.id.store_add_queue_scene, result.data.getQueueScene());
                            ViewFindUtils.setText(view, R.id.store_add_queue_style, StoreUtils.getDapingStyleDesc(activity, result.data.getQueueStyle()));
                            ViewFindUtils.setTag(view, R.id.store_add_queue_style, result.data.getQueueStyle());
                            // The label is looked up by a built resource name. For example, a
                            // queueReceiveCross value of 1 looks up
                            // "store_add_queue_receive_cross_1".
                            ViewFindUtils.setText(view, R.id.store_add_queue_receive_cross, ResourceUtils.getStringId(activity, "store_add_queue_receive_cross_"+result.data.getQueueReceiveCross()));
                            // Concatenating with "" stores the value as a String tag.
                            ViewFindUtils.setTag(view, R.id.store_add_queue_receive_cross, ""+result.data.getQueueReceiveCross());
                            ViewFindUtils.setText(view, R.id.store_add_address_detail, result.data.getAddress());
                            ViewFindUtils.setText(view, R.id.store_add_location, result.data.getLatitude() + "," + result.data.getLongitude());
                        } else {
                            // Any non-zero code closes the screen instead of showing an empty
                            // form.
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Throwable {
                        mLoadingLayout.hide();
                        // A failed request also closes the screen after hiding the loading layout.
                        activity.finish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen as well when the store transfer screen returns RESULT_OK under its
        // request code.
        if(requestCode == StoreTransferActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            activity.onBackClick();
        }
    }
}
