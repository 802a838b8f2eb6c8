/*
 * Edit form for the current shop. loadData fills the fields from the shop detail request. onClick
 * and onActivityResult handle choosing the area and picking, cropping and uploading a logo.
 * submitForm validates the fields and sends the update. The view fields bound in onViewCreated are
 * shared by all these paths. The logo URL lives in the logo TextView's tag, not its text; the text
 * is a single space when a logo exists and empty otherwise. The area text is kept as three
 * space-separated parts, written by loadData and the area result and split again by submitForm.
 */
package cn.drabevex.queue.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.oss.OssUploader;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.crop.ImageCropper;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.media.ImageLoader;
import com.yuanhang.easyandroid.helper.ui.ActivityUtils;
import com.yuanhang.easyandroid.http.result.ApiResponse;
import com.yuanhang.easyandroid.http.result.ApiResult;
import com.yuanhang.easyandroid.imageselector.ImageSelector;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class ShopUpdateFragment extends EasyFragment implements View.OnClickListener {

    protected LoadingLayout loadingLayout;
    protected TitleBar titleBar;

    protected TextView nameView;
    protected TextView phoneView;
    protected TextView areaView;
    protected TextView addressView;
    protected TextView logoView;
    protected TextView descView;

    /**
     * Set in onViewCreated from ShopManager and used by both the detail request and the update
     * request.
     */
    private String shopId;

    /**
     * Checks name, phone, address and then area, stopping at the first problem with a toast and
     * focus on that field. Only when all pass does it show the loading dialog and send the update.
     * Success and failure both end in handleSubmitResult, which dismisses that dialog.
     */
    public void submitForm() {
        String name = nameView.getText().toString();
        String phone = phoneView.getText().toString();
        String area = areaView.getText().toString();
        String address = addressView.getText().toString();
        // The logo is read from the view tag, which holds the loaded or uploaded URL, or is empty
        // when there is none.
        String logo = logoView.getTag() != null ? logoView.getTag().toString() : "";
        String desc = descView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showRes(activity, R.string.shop_add_name_hint);
            nameView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showRes(activity, R.string.address_edit_tips_input_phone_match);
            phoneView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(address)) {
            ToastUtils.showRes(activity, R.string.shop_add_address_detail_hint);
            addressView.requestFocus();
            return;
        }
        // area text is "province city district"
        String[] areas = area.split(" ");
        if (areas.length < 3) {
            ToastUtils.showText(activity, String.valueOf(areaView.getHint()));
            areaView.requestFocus();
            return;
        }
        LoadingDialogFragment.newInstance().setText(R.string.tips_submitting).show(activity);
        ShopApi.updateShop(activity, shopId, name, logo, desc, phone, "", areas[0], areas[1], areas[2], address).observeToEasyBase().subscribe(new Consumer<ApiResult>() {
            @Override
            public void accept(@NonNull ApiResult apiResult) throws Throwable {
                handleSubmitResult(apiResult);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                // A thrown error is wrapped as an ApiResult with code -1, so the same handler
                // dismisses the dialog and shows the message.
                handleSubmitResult(new ApiResult(-1, throwable.getMessage()));
            }
        });
    }

    public void handleSubmitResult(ApiResult apiResult) {
        // Skips all UI work when the activity has already finished, because the response may
        // arrive after the user left.
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        LoadingDialogFragment.dismissLoading(activity);
        if (apiResult.code == 0) {
            ToastUtils.showTextInFragment(this, "" + apiResult.message);
            // Reports RESULT_OK to whatever started this activity, then closes the screen.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            ToastUtils.showText(activity, apiResult.message);
            LogUtils.logMessage("" + apiResult.message);
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The loading layout covers the form until the detail response or an error arrives, and
        // both callbacks hide it first.
        loadingLayout.showLoading("");
        ShopApi.shopDetailRequest(activity, shopId, 100, 1).observeToEasyObject(Shop.class).subscribe(new Consumer<ApiResponse<Shop>>() {
            @Override
            public void accept(ApiResponse<Shop> res) throws Throwable {
                loadingLayout.hideLoading();
                // The cached shop is replaced with the response data only when the code is 0.
                if (res.code == 0) {
                    ShopManager.saveShop(activity, res.data);
                    ViewBinder.setText(view, R.id.shop_add_name, res.data.getShopName());

                    // Only an http or https URL counts as a logo. It is kept in the tag, and the
                    // text becomes a single space so the field is not empty. Anything else clears
                    // both and loads resource 0 into the preview.
                    if (URLUtil.isNetworkUrl(res.data.getShopLogo())) {
                        ViewBinder.setTag(view, R.id.shop_add_logo, res.data.getShopLogo());
                        ViewBinder.setText(view, R.id.shop_add_logo, " ");
                        ImageLoader.with(ShopUpdateFragment.this).loadUrl(res.data.getShopLogo())
                                .transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(activity, 5.0F), 0))
                                .into((ImageView) ViewBinder.findView(view, R.id.shop_add_logo_image));
                    } else {
                        ViewBinder.setTag(view, R.id.shop_add_logo, "");
                        ViewBinder.setText(view, R.id.shop_add_logo, "");
                        ImageLoader.with(ShopUpdateFragment.this).loadResource(0)
                                .into((ImageView) ViewBinder.findView(view, R.id.shop_add_logo_image));
                    }
                    ViewBinder.setText(view, R.id.shop_add_desc, res.data.getShopDesc());
                    ViewBinder.setText(view, R.id.shop_add_phone, res.data.getPhone());
                    // The area is filled only when province, city and district are all present,
                    // which keeps it in the three-part form that submitForm splits. Otherwise the
                    // field keeps whatever it showed before.
                    if (!TextUtils.isEmpty(res.data.getProvince())
                            && !TextUtils.isEmpty(res.data.getCity())
                            && !TextUtils.isEmpty(res.data.getDistrict())) {
                        ViewBinder.setText(view, R.id.shop_add_choose_area, res.data.getProvince()
                                + " " + res.data.getCity() + " " + res.data.getDistrict());
                    }

                    ViewBinder.setText(view, R.id.shop_add_address_detail, res.data.getAddress());
                } else {
                    // A non-zero code, like a failed request below, closes the screen, so the form
                    // is never edited without current data.
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                loadingLayout.hideLoading();
                activity.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first selected path is opened in a square cropper. onClick asks the selector for a
        // single image.
        if (requestCode == 10041 && resultCode == Activity.RESULT_OK && data != null) {
            // picked image goes on to cropping
            ArrayList<String> medias = ImageSelector.getResult(data);
            ImageCropper.of(activity, new File(medias.get(0))).asSquare().start(activity);
        } else if (requestCode == 10021 && resultCode == Activity.RESULT_OK) {
            // cropped image is uploaded and used as the shop logo
            if (data != null) {
                LoadingDialogFragment.newInstance().setText(R.string.tips_uploading).show(activity);
                final String url = ImageCropper.getOutputPath(data);
                // The upload runs on the io scheduler, and its result is handled on the main
                // thread, where the views are touched.
                OssUploader.upload(activity, "pics", url)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String res) throws Throwable {
                                LoadingDialogFragment.dismissLoading(activity);
                                // An empty returned URL is handled like a failure: the tag and
                                // text are cleared and resource 0 replaces the preview, so
                                // submitForm sends an empty logo.
                                if (!TextUtils.isEmpty(res)) {
                                    ViewBinder.setTag(view, R.id.shop_add_logo, res);
                                    ViewBinder.setText(view, R.id.shop_add_logo, " ");
                                    ImageLoader.with(ShopUpdateFragment.this).loadUrl(res)
                                            .transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(activity, 5.0F), 0))
                                            .into((ImageView) ViewBinder.findView(view, R.id.shop_add_logo_image));
                                } else {
                                    ViewBinder.setTag(view, R.id.shop_add_logo, "");
                                    ViewBinder.setText(view, R.id.shop_add_logo, "");
                                    ImageLoader.with(ShopUpdateFragment.this).loadResource(0)
                                            .into((ImageView) ViewBinder.findView(view, R.id.shop_add_logo_image));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismissLoading(activity);
                                LogUtils.logError(throwable, throwable.getMessage());
                                ViewBinder.setTag(view, R.id.shop_add_logo, "");
                                ViewBinder.setText(view, R.id.shop_add_logo, "");
                                ImageLoader.with(ShopUpdateFragment.this).loadResource(0)
                                        .into((ImageView) ViewBinder.findView(view, R.id.shop_add_logo_image));
                            }
                        });
            } else {
                // With no result data there is nothing to upload, so only a failure toast is
                // shown.
                ToastUtils.showResInFragment(this, R.string.tips_upload_fail);
            }
        } else if (requestCode == 20022 && resultCode == Activity.RESULT_OK) {
            // area chosen in ChooseAreaActivity
            ViewBinder.setText(view, R.id.shop_add_choose_area, data.getStringExtra("province") + " "
                    + data.getStringExtra("city") + " " + data.getStringExtra("district"));
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }

        // These are separate ifs, but the three ids differ, so each click runs at most one branch.
        if (v.getId() == R.id.shop_add_logo) {
            UmengAnalytics.onEvent(activity, "SHOP_UPDATE_CLICK", "ADD_LOGO");
            ImageSelector.create().single(true).start(activity);
            activity.overridePendingTransition(R.anim.easy_fade_in, R.anim.easy_fade_out);
        }
        if (v.getId() == R.id.shop_add_choose_area) {
            UmengAnalytics.onEvent(activity, "SHOP_UPDATE_CLICK", "SHOP_ADD_CHOOSE_AREA");
            // Starts ChooseAreaActivity by class name with request code 20022, and
            // onActivityResult turns its result into the area text.
            EasyTypeAction.startAction(activity, "", "class",
                    "cn.drabevex.android.choosearea.ChooseAreaActivity", "", 20022);
        }
        if (v.getId() == R.id.shop_add_confirm) {
            UmengAnalytics.onEvent(activity, "SHOP_UPDATE_CLICK", "SHOP_ADD_CONFIRM");
            submitForm();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // An empty id closes the activity before any field is bound, because loadData and
        // submitForm both use it.
        shopId = "" + ShopManager.getShopId(activity);
        if (TextUtils.isEmpty(shopId)) {
            activity.finish();
            return;
        }

        loadingLayout = (LoadingLayout) ViewBinder.findView(v, R.id.loading_layout);
        titleBar = (TitleBar) ViewBinder.findView(v, R.id.titlebar);
        titleBar.setTitle(R.string.shop_update_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        nameView = (TextView) ViewBinder.findView(v, R.id.shop_add_name);
        phoneView = (TextView) ViewBinder.findView(v, R.id.shop_add_phone);
        areaView = (TextView) ViewBinder.findView(v, R.id.shop_add_choose_area);
        addressView = (TextView) ViewBinder.findView(v, R.id.shop_add_address_detail);
        logoView = (TextView) ViewBinder.findView(v, R.id.shop_add_logo);
        descView = (TextView) ViewBinder.findView(v, R.id.shop_add_desc);
        // Only the logo field, the area field and the confirm button get this listener.
        ViewBinder.setOnClickListener(v, R.id.shop_add_logo, this);
        ViewBinder.setOnClickListener(v, R.id.shop_add_choose_area, this);
        ViewBinder.setOnClickListener(v, R.id.shop_add_confirm, this);
    }
}
