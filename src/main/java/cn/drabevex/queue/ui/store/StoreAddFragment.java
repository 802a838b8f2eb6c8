/*
 * Drives a form for creating a store: it labels the fields, wires pickers, checks the input and
 * submits it through StoreHttpClient.storeAdd. The view tree is the only form state. Each picker
 * writes a label into a view's text and a machine value into the same view's tag, and confirm
 * reads both back when the user submits. onInitData seeds every tag that confirm converts with
 * toString. Pickers that open another screen pass a request code, and onActivityResult matches
 * that code to write the returned value into the right field. The same screen also wires store
 * removal and transfer, and both return early unless StoreUtils.isStoreAdmin passes.
 */
package cn.drabevex.queue.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.crop.Crop;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.map.StoreMapNearSearchActivity;
import cn.drabevex.queue.ui.store.style.StoreQueueStyleChooseActivity;
import cn.drabevex.queue.ui.store.transfer.StoreTransferActivity;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加店铺
 */
public class StoreAddFragment extends EasyFragment {
    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        return inflater.inflate(R.layout.store_add_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listeners below use this view parameter. confirm, onInitData and onActivityResult
        // read an inherited view field instead.
        super.onViewCreated(view, savedInstanceState);

        // 加载布局
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);

        // 初始化标题
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_add_title);
        // BackAction is built from the host activity, so the left title button leaves that
        // activity rather than only this fragment.
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // 确认按钮
        ViewFindUtils.setText(view, R.id.store_add_confirm, R.string.store_add_confirm);

        // The remove layout is hidden on this screen, although the click handlers for remove and
        // transfer are still wired further down.
        ViewFindUtils.setVisible(view, R.id.store_add_remove_layout, false);

        // 标题
        String requiredStarPrefix = "*";
        // Each required label is a Spanny that colours only the leading star and then appends the
        // plain label text. Scene and style carry the star but confirm never checks them. Their
        // tags start from the defaults set in onInitData, so they always hold a value.
        ViewFindUtils.setText(view, R.id.store_add_logo_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_logo)));
        ViewFindUtils.setText(view, R.id.store_add_name_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_name)));
        ViewFindUtils.setText(view, R.id.store_add_queue_scene_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_queue_scene)));
        ViewFindUtils.setText(view, R.id.store_add_queue_style_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_queue_style)));
        ViewFindUtils.setText(view, R.id.store_add_phone_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_phone)));
        ViewFindUtils.setText(view, R.id.store_add_choose_area_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_choose_area)));
        ViewFindUtils.setText(view, R.id.store_add_address_detail_title, new Spanny(requiredStarPrefix, new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.store_add_address_detail)));

        // 设置列表是否可见
        ViewFindUtils.setVisible(view, R.id.store_add_create_default_queue_layout, true);
        // 设置创建默认排队列表
        ViewFindUtils.setOnClickListener(view, R.id.store_add_create_default_queue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of these items matters. Index 0 means yes and index 1 means no, and
                // the click handler maps the index straight to a tag.
                List<CharSequence> items = new ArrayList<>();
                items.add(activity.getString(R.string.store_add_create_default_queue_yes));
                items.add(activity.getString(R.string.store_add_create_default_queue_no));
                EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                        .center(true)
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // The chosen label is shown, and the tag records the choice as a
                                // string. Picking the second item (which == 1, "no") stores "0",
                                // and any other index stores "1".
                                ViewFindUtils.setText(view, R.id.store_add_create_default_queue, items.get(which));
                                ViewFindUtils.setTag(view, R.id.store_add_create_default_queue, which == 1 ? "0" : "1");
                            }
                        }).show(activity);
            }
        });

        // 店铺logo
        ViewFindUtils.setOnClickListener(view, R.id.store_add_logo_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector is started from the host activity, so its result arrives in
                // onActivityResult under ImageSelector.REQUEST_CODE. That branch crops the first
                // picked file.
                ImageSelector.create()
                        .askAlertShowOnce(true)
                        .askAlertContentImage(activity.getString(R.string.queue_easypermission_media_image_to_store_logo))
                        .start(activity);
                // The fade transition is set right after start so that it applies to the selector
                // screen that was just launched.
                activity.overridePendingTransition(cn.drabevex.android.R.anim.easy_fade_in, cn.drabevex.android.R.anim.easy_fade_out);
            }
        });

        // 排队场景
        ViewFindUtils.setOnClickListener(view, R.id.store_add_queue_scene, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index into this list selects the scene. Index 0 is the neutral scene name,
                // and 1 to 4 are the named scenes handled below.
                List<CharSequence> items = new ArrayList<>();
                items.add(activity.getString(R.string.queue_scene_name));
                items.add(activity.getString(R.string.queue_scene_name_food));
                items.add(activity.getString(R.string.queue_scene_name_car));
                items.add(activity.getString(R.string.queue_scene_name_medical));
                items.add(activity.getString(R.string.queue_scene_name_beauty));
                EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                        .center(true)
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // These are separate if blocks, and only one can match a given
                                // index. An index outside 0 to 4 leaves the text and tag as they
                                // were. Index 0 stores an empty tag, so confirm sends an empty
                                // scene code.
                                if (which == 0) {
                                    ViewFindUtils.setText(view, R.id.store_add_queue_scene, R.string.queue_scene_name);
                                    ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "");
                                }
                                if (which == 1) {
                                    ViewFindUtils.setText(view, R.id.store_add_queue_scene, R.string.queue_scene_name_food);
                                    ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "food");
                                }
                                if (which == 2) {
                                    ViewFindUtils.setText(view, R.id.store_add_queue_scene, R.string.queue_scene_name_car);
                                    ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "car");
                                }
                                if (which == 3) {
                                    ViewFindUtils.setText(view, R.id.store_add_queue_scene, R.string.queue_scene_name_medical);
                                    ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "medical");
                                }
                                if (which == 4) {
                                    ViewFindUtils.setText(view, R.id.store_add_queue_scene, R.string.queue_scene_name_beauty);
                                    ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "beauty");
                                }
                            }
                        }).show(activity);
            }
        });

        // 排队风格
        ViewFindUtils.setOnClickListener(view, R.id.store_add_queue_style, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The style picker returns queueStyleName and queueStyle. onActivityResult writes
                // them into the text and tag of store_add_queue_style.
                activity.startActivityForResult(new Intent(activity, StoreQueueStyleChooseActivity.class), StoreQueueStyleChooseActivity.REQUEST_CODE);
            }
        });

        // 接收设置
        ViewFindUtils.setOnClickListener(view, R.id.store_add_queue_receive_cross, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CharSequence> items = new ArrayList<>();
                // The items are listed in reverse numeric order. Index 0 shows the _1 string and
                // index 1 shows the _0 string.
                items.add(activity.getString(R.string.store_add_queue_receive_cross_1));
                items.add(activity.getString(R.string.store_add_queue_receive_cross_0));
                EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                        .center(true)
                        .title(activity.getString(R.string.store_add_queue_receive_cross).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // The label is looked up by resource name. which == 1 builds
                                // "store_add_queue_receive_cross_0" and stores tag "0", and which
                                // == 0 builds the _1 name and stores tag "1". The tag always
                                // matches the suffix of the label that is shown.
                                ViewFindUtils.setText(view, R.id.store_add_queue_receive_cross, ResourceUtils.getStringId(activity, "store_add_queue_receive_cross_" + (which == 1 ? "0" : "1")));
                                ViewFindUtils.setTag(view, R.id.store_add_queue_receive_cross, which != 1 ? "1" : "0");
                            }
                        }).show(activity);
            }
        });

        // 地址
        ViewFindUtils.setOnClickListener(view, R.id.store_add_choose_area, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area picker is started by class name with request code 20082.
                // onActivityResult matches the same number and writes back "province city
                // district".
                EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.choosearea.ChooseAreaActivity", "", "", "", 20082);
            }
        });

        // 打开地图
        ViewFindUtils.setOnClickListener(view, R.id.store_add_location, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map search needs the store name as its search keyword and a picked area to
                // get the city, so both are checked before it opens. If either is empty, a notice
                // is shown and the field is focused.
                if (TextUtils.isEmpty(ViewFindUtils.getText(view, R.id.store_add_name))) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_name_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_name).requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(ViewFindUtils.getText(view, R.id.store_add_choose_area))) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_choose_area_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_choose_area).requestFocus();
                    return;
                }

                // This relies on the area text having the "province city district" form that
                // onActivityResult builds. Token [1] is the city, so "P C D" gives "C".
                String city = ViewFindUtils.getText(view, R.id.store_add_choose_area).toString().split(" ")[1];
                String keyword = ViewFindUtils.getText(view, R.id.store_add_name).toString();

                String latitude = "";
                String longitude = "";
                // The location text is "latitude,longitude", as written by onActivityResult.
                // Without a comma, both extras are sent as empty strings, so the map has no
                // starting point.
                if (ViewFindUtils.getText(view, R.id.store_add_location).toString().contains(",")) {
                    latitude = ViewFindUtils.getText(view, R.id.store_add_location).toString().split(",")[0];
                    longitude = ViewFindUtils.getText(view, R.id.store_add_location).toString().split(",")[1];
                }
                activity.startActivityForResult(new Intent(activity, StoreMapNearSearchActivity.class)
                        .putExtra("city", city)
                        .putExtra("latitude", latitude)
                        .putExtra("longitude", longitude)
                        .putExtra("keyword", keyword), StoreMapNearSearchActivity.REQUEST_CODE);
            }
        });

        // 确认创建按钮
        ViewFindUtils.setOnClickListener(view, R.id.store_add_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is read before any check runs. Three of the values come from tags
                // rather than text because they hold codes, not labels.
                String storeName = ViewFindUtils.getText(view, R.id.store_add_name).toString();
                String queueScene = ViewFindUtils.getTag(view, R.id.store_add_queue_scene).toString();
                String queueStyle = ViewFindUtils.getTag(view, R.id.store_add_queue_style).toString();
                String storeReceiveCross = ViewFindUtils.getTag(view, R.id.store_add_queue_receive_cross).toString();
                String storePhoneNumber = ViewFindUtils.getText(view, R.id.store_add_phone).toString();
                String location = ViewFindUtils.getText(view, R.id.store_add_location).toString();
                String area = ViewFindUtils.getText(view, R.id.store_add_choose_area).toString();
                String addressDetail = ViewFindUtils.getText(view, R.id.store_add_address_detail).toString();
                String storeImage = ViewFindUtils.getTag(view, R.id.store_add_logo_image).toString();
                String storeDesc = ViewFindUtils.getText(view, R.id.store_add_desc).toString();
                // When no location has been picked, both coordinates are sent as "-1". A picked
                // "31.2,121.5" splits into latitude "31.2" and longitude "121.5".
                String storeLatitude = "-1";
                String storeLongitude = "-1";
                if (location.contains(",")) {
                    storeLatitude = location.split(",")[0];
                    storeLongitude = location.split(",")[1];
                }

                // The checks run in this order: name, phone, area, address detail, logo. The first
                // one that fails shows a notice, focuses its field and returns, so at most one
                // notice is shown per tap.
                if (TextUtils.isEmpty(storeName)) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_name_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_name).requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(storePhoneNumber)) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(cn.drabevex.android.R.string.address_edit_tips_input_phone_match)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_phone).requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(area)) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_choose_area_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_choose_area).requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(addressDetail)) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_address_detail_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.store_add_address_detail).requestFocus();
                    return;
                }

                // The logo tag stays empty until an upload returns a URL, and a failed upload
                // resets it to empty. So this check passes only after a successful upload. There
                // is no focusable field here, so it only shows the notice.
                if (TextUtils.isEmpty(storeImage)) {
                    EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                            .center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.store_add_logo_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    return;
                }

                // The area text splits on single spaces into province, city and district. These
                // are passed as storeState, storeCity and storeArea.
                String[] provinceCitySplit = area.split(" ");
                confirm(
                        activity,
                        storeName,
                        storeImage,
                        storeDesc,
                        storePhoneNumber,
                        queueScene,
                        queueStyle,
                        storeReceiveCross,
                        "",
                        provinceCitySplit[0],
                        provinceCitySplit[1],
                        provinceCitySplit[2],
                        addressDetail,
                        storeLatitude,
                        storeLongitude);
            }
        });

        // 删除店铺
        ViewFindUtils.setOnClickListener(view, R.id.store_add_remove, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not admins get no feedback. The tap simply does nothing.
                if (!StoreUtils.isStoreAdmin(activity)) {
                    return;
                }

                // The request is sent only from the positive button. Cancel passes a null listener
                // and just closes the dialog.
                EasyAlertDialogFragment.<EasyAlertDialogFragment>newInstance()
                        .center(true)
                        .title(cn.drabevex.android.R.string.dialog_notice)
                        .content(R.string.store_add_remove)
                        .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // A loading dialog opens before the request, and each callback
                                // dismisses it first. Both the success path and the error path
                                // close it.
                                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                                StoreHttpClient.storeRemove(
                                        activity, StoreUtils.getStoreId(activity))
                                        .observeToEasyObject(JsonObject.class)
                                        .subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
                                            @Override
                                            public void accept(EasyObjectEvent<JsonObject> jsonObjectEasyObjectEvent) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                // The server message is shown whatever the code is.
                                                // Only code 0 counts as success.
                                                ToastUtils.show(activity, jsonObjectEasyObjectEvent.message);
                                                if (jsonObjectEasyObjectEvent.code == 0) {
                                                    // Passing null clears the cached store info, so
                                                    // later StoreUtils lookups no longer see the removed
                                                    // store.
                                                    StoreUtils.setStoreInfo(activity, null);

                                                    // The result is set before going back so the calling
                                                    // screen receives RESULT_OK when this one closes.
                                                    activity.setResult(Activity.RESULT_OK);
                                                    activity.onBackClick();
                                                } else {
                                                    LogUtils.e(jsonObjectEasyObjectEvent.message);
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
                        })
                        .negativeButton(android.R.string.cancel, null)
                        .show(activity);
            }
        });

        // 转让店铺
        ViewFindUtils.setOnClickListener(view, R.id.store_add_transfer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StoreUtils.isStoreAdmin(activity)) {
                    return;
                }

                // The transfer screen is opened for a result under its own request code.
                // onActivityResult has no branch for that code.
                activity.startActivityForResult(new Intent(activity, StoreTransferActivity.class), StoreTransferActivity.REQUEST_CODE);
            }
        });
    }


    /**
     * Sends the checked form to storeAdd and handles the reply. The host activity is passed in and
     * used for dialogs, toasts and the result. The default-queue flag is read from the view rather
     * than taken as a parameter, so the view must still exist when this runs.
     */
    public void confirm(EasyActivity activity, String storeName, String storeImage, String storeDesc, String storePhoneNumber, String queueScene, String queueStyle, String storeReceiveCross, String storeReceiveType, String storeState, String storeCity, String storeArea, String storeAddressDetail, String latitude, String longitude) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        // The last argument is the default-queue tag: "1" for yes and "0" for no, as set by the
        // picker or by onInitData.
        StoreHttpClient.storeAdd(
                activity,
                storeName,
                storeImage,
                storeDesc,
                storePhoneNumber,
                queueScene,
                queueStyle,
                storeReceiveCross,
                "",
                storeState,
                storeCity,
                storeArea,
                storeAddressDetail,
                latitude,
                longitude,
                ViewFindUtils.getTag(view, R.id.store_add_create_default_queue).toString()).observeToEasyObject(JsonObject.class).subscribe(new Consumer<EasyObjectEvent<JsonObject>>() {
            @Override
            public void accept(EasyObjectEvent<JsonObject> jsonObjectEasyObjectEvent) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, jsonObjectEasyObjectEvent.message);
                // Code 0 is success. Any other code keeps the screen open with the input intact,
                // shows the server message and logs it.
                if (jsonObjectEasyObjectEvent.code == 0) {
                    // 保存商家信息
                    if (GsonUtils.hasJsonObject(jsonObjectEasyObjectEvent.data, "storeInfo")) {
                        Store storeInfo = GsonUtils.fromJson(GsonUtils.getJsonObject(jsonObjectEasyObjectEvent.data, "storeInfo"), Store.class);
                        if (storeInfo != null) {
                            StoreUtils.setStoreInfo(activity, storeInfo);
                        }
                    }
                    // On success the activity returns RESULT_OK and goes back, so the caller can
                    // reload its store data.
                    activity.setResult(Activity.RESULT_OK);
                    activity.onBackClick();
                } else {
                    LogUtils.e(jsonObjectEasyObjectEvent.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // When the request fails, the loading dialog is closed and the error message is
                // shown. The form keeps its input so the user can submit again.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Resets the form and gives each tag its starting value. confirm calls toString on the scene,
     * style, receive-cross, logo and default-queue tags, so they must be set before a submit.
     */
    @Override
    public void onInitData() {
        // 清空输入框内容
        ViewFindUtils.setTag(view, R.id.store_add_logo_image, "");
        // The logo tag is cleared along with the image, which brings back the placeholder
        // drawable. That keeps the confirm logo check failing until a new upload succeeds.
        ViewFindUtils.setImageUrl(view, R.id.store_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);

        ViewFindUtils.setText(view, R.id.store_add_name, "");
        ViewFindUtils.setText(view, R.id.store_add_desc, "");
        ViewFindUtils.setText(view, R.id.store_add_phone, "");
        ViewFindUtils.setText(view, R.id.store_add_choose_area, "");
        // The scene starts as the neutral name with an empty tag, which is the same state as
        // picking index 0 in the scene dialog.
        ViewFindUtils.setText(view, R.id.store_add_queue_scene, StoreUtils.getQueueSceneString(activity, "queue_scene_name", ""));
        ViewFindUtils.setTag(view, R.id.store_add_queue_scene, "");
        // The style starts as "general1". Its label is looked up from that code so that the text
        // and the tag agree.
        ViewFindUtils.setText(view, R.id.store_add_queue_style, StoreUtils.getDapingStyleDesc(activity, "general1"));
        ViewFindUtils.setTag(view, R.id.store_add_queue_style, "general1");
        // The receive-cross setting starts at "0", with the _0 label, matching what picking index
        // 1 in its dialog produces.
        ViewFindUtils.setText(view, R.id.store_add_queue_receive_cross, ResourceUtils.getStringId(activity, "store_add_queue_receive_cross_0"));
        ViewFindUtils.setTag(view, R.id.store_add_queue_receive_cross, "0");

        // The default-queue choice starts as yes with tag "1", the same as picking index 0 in its
        // dialog.
        ViewFindUtils.setText(view, R.id.store_add_create_default_queue, R.string.store_add_create_default_queue_yes);
        ViewFindUtils.setTag(view, R.id.store_add_create_default_queue, "1");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches below form one else-if chain keyed by request code. Each one acts only when
        // the result is RESULT_OK, and a cancelled result falls through every branch and changes
        // nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // 选择logo图片后开始裁剪
        if (requestCode == ImageSelector.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only the first picked path is used. It is cropped to a square, and the crop
                // result comes back through this same method.
                ArrayList<String> mSelectFiles = ImageSelector.getSelectFilePathList(activity, data);
                Crop.of(activity, new File(mSelectFiles.get(0))).asSquare().start(activity);
            }
        } else
            // 裁剪后图片上传
            if (requestCode == 10021 && resultCode == Activity.RESULT_OK) {
                // The branch for 10021 treats data as the crop output. If data is null, it shows
                // an upload-failed toast and does not upload.
                if (data != null) {
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_uploading).show(activity);
                    final String uploadFile = Crop.getOutputFilePath(data);
                    // The upload runs on an io scheduler and its result is observed on the main
                    // thread, so the view updates in both callbacks run on the UI thread.
                    OssHttpClient.uploadFile(activity, "pics", uploadFile)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String uploadedUrl) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // The returned URL is stored as the logo tag, and that tag is
                                    // what confirm sends as storeImage. An empty URL resets the
                                    // tag and image, as a failed upload does.
                                    if (!TextUtils.isEmpty(uploadedUrl)) {
                                        ViewFindUtils.setTag(view, R.id.store_add_logo_image, uploadedUrl);
                                        ViewFindUtils.setImageUrl(view, R.id.store_add_logo_image, activity, uploadedUrl, cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                    } else {
                                        ViewFindUtils.setTag(view, R.id.store_add_logo_image, "");
                                        ViewFindUtils.setImageUrl(view, R.id.store_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // After an upload error the logo is reset to empty and the
                                    // placeholder, so the form cannot submit a stale or partial
                                    // logo.
                                    LogUtils.e(throwable, throwable.getMessage());
                                    ViewFindUtils.setTag(view, R.id.store_add_logo_image, "");
                                    ViewFindUtils.setImageUrl(view, R.id.store_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                                }
                            });
                } else {
                    ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
                }
            } else
                // 选择地址
                if (requestCode == 20082 && resultCode == Activity.RESULT_OK) {
                    // The three extras are joined with single spaces, for example "P C D". The map
                    // button and confirm both split this text on spaces, so it has to keep exactly
                    // this form.
                    ViewFindUtils.setText(view, R.id.store_add_choose_area, data.getStringExtra("province") + " " + data.getStringExtra("city") + " " + data.getStringExtra("district"));
                } else
                    // 选择排队样式
                    if (requestCode == StoreQueueStyleChooseActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                        // The style name goes to the visible text and the style code goes to the
                        // tag that confirm sends.
                        ViewFindUtils.setText(view, R.id.store_add_queue_style, data.getStringExtra("queueStyleName"));
                        ViewFindUtils.setTag(view, R.id.store_add_queue_style, data.getStringExtra("queueStyle"));
                    } else
                        // 选择地点
                        if (requestCode == StoreMapNearSearchActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                            // A null intent here is ignored, and the location keeps its previous
                            // value.
                            if (data == null) {
                                return;
                            }

                            // A missing extra leaves the value as an empty string rather than
                            // null, so the check below can treat it the same as a blank one.
                            String latitude = "";
                            if (data.hasExtra("latitude")) {
                                latitude = data.getStringExtra("latitude");
                            }
                            String longitude = "";
                            if (data.hasExtra("longitude")) {
                                longitude = data.getStringExtra("longitude");
                            }

                            // The location text is written only when both coordinates are present,
                            // in the form "latitude,longitude" that the map button and confirm
                            // split on the comma. If either is blank, the earlier location is
                            // kept.
                            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                                ViewFindUtils.setText(view, R.id.store_add_location, latitude + "," + longitude);
                            }
                        }
    }
}
