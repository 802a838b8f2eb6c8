/*
 * Form screen for creating a shop: the user types name, phone, address detail and description,
 * picks an area in a separate activity, and picks, crops and uploads a logo. Results from the
 * picker, cropper and area chooser come back through onActivityResult. The uploaded logo URL is
 * kept as the logo view's tag, and the chosen area as space-separated text. submitShop checks the
 * required fields in order, sends them with ShopApi.addShop and passes the outcome to
 * onSubmitResult, which closes the activity with RESULT_OK on success.
 */
package cn.drabevex.queue.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.yuanhang.easyandroid.entity.result.ApiResult;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.system.ActivityUtils;
import com.yuanhang.easyandroid.imageselector.ImageSelector;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class ShopAddFragment extends EasyFragment implements View.OnClickListener {

    protected TitleBar titleBar;
    protected TextView nameView;
    protected TextView phoneView;
    protected TextView areaView;
    protected TextView addressDetailView;
    protected TextView logoView;
    protected TextView descView;

    /**
     * Holds the latest logo upload subscription so onDestroy can stop it; starting another upload
     * replaces this reference.
     */
    private Disposable uploadDisposable;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择图片后进入裁剪
        if(requestCode == 10041 && resultCode == Activity.RESULT_OK){
            // A null intent skips cropping without a message; otherwise the first selected path is
            // cropped to a square, and onClick starts the selector in single mode.
            if(data != null){
                ArrayList<String> pathList = ImageSelector.getSelectedPaths(data);
                ImageCropper.of(activity, new File(pathList.get(0))).asSquare().start(activity);
            }
        // 裁剪完成后上传LOGO
        }else if(requestCode == 10021 && resultCode == Activity.RESULT_OK){
            if(data != null) {
                // This loading dialog is closed in both callbacks below, or in onDestroy if the
                // upload is still running.
                LoadingDialogFragment.newInstance().setMessage(R.string.tips_uploading).show(activity);
                String path = ImageCropper.getOutputPath(data);
                // The upload runs on the IO scheduler, while both callbacks run on the main thread
                // because they touch views and dialogs.
                uploadDisposable = OssUploader.upload(activity, "pics", path).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String url) throws Throwable {
                        LoadingDialogFragment.dismissLoading(activity);
                        // With a non-empty URL, the URL goes into the logo view's tag, which
                        // submitShop later reads as the logo, and the view's text becomes a single
                        // space so it is no longer empty; the preview is drawn with corners
                        // rounded by 5 dp converted to pixels.
                        if(!TextUtils.isEmpty(url)) {
                            ViewBinder.setTag(rootView, R.id.shop_add_logo, url);
                            ViewBinder.setText(rootView, R.id.shop_add_logo, " ");
                            ImageLoader.withFragment(ShopAddFragment.this).loadUrl(url).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 5.0f), 0)).into((ImageView) ViewBinder.findView(rootView, R.id.shop_add_logo_image));
                        }else{
                            // An empty URL clears both tag and text, so submitShop asks for a logo
                            // again, and the preview is reset by loading resource id 0.
                            ViewBinder.setTag(rootView, R.id.shop_add_logo, "");
                            ViewBinder.setText(rootView, R.id.shop_add_logo, "");
                            ImageLoader.withFragment(ShopAddFragment.this).loadResource(0).into((ImageView) ViewBinder.findView(rootView, R.id.shop_add_logo_image));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed upload is logged and then resets the logo in the same way as an
                        // empty URL.
                        LoadingDialogFragment.dismissLoading(activity);
                        LogUtils.error(throwable, throwable.getMessage());
                        ViewBinder.setTag(rootView, R.id.shop_add_logo, "");
                        ViewBinder.setText(rootView, R.id.shop_add_logo, "");
                        ImageLoader.withFragment(ShopAddFragment.this).loadResource(0).into((ImageView) ViewBinder.findView(rootView, R.id.shop_add_logo_image));
                    }
                });
            }else{
                // A crop result without data shows an upload failure toast and starts no upload.
                ToastUtils.showFromFragment(this, R.string.tips_upload_fail);
            }
        // 选择地区返回
        }else if(requestCode == 20022 && resultCode == Activity.RESULT_OK){
            // Joins the three extras with single spaces; submitShop splits this text on spaces
            // into province, city and district, so "A B C" gives A, B and C.
            ViewBinder.setText(rootView, R.id.shop_add_choose_area, data.getStringExtra("province") + " " + data.getStringExtra("city") + " " + data.getStringExtra("district"));
        }
    }

    @Override
    public void onClick(View view) {
        // When ClickUtils.isFastClick reports the tap as a fast click, the tap is ignored and none
        // of the branches below run.
        if(ClickUtils.isFastClick()){
            return;
        }
        // These are separate ifs, but a view has only one id, so at most one branch runs per tap.
        if(view.getId() == R.id.shop_add_logo){
            UmengAnalytics.onEvent(activity, "SHOP_ADD_CLICK", "ADD_LOGO");
            ImageSelector.create().single(true).start(activity);
            activity.overridePendingTransition(R.anim.easy_fade_in, R.anim.easy_fade_out);
        }
        if(view.getId() == R.id.shop_add_choose_area){
            UmengAnalytics.onEvent(activity, "SHOP_ADD_CLICK", "SHOP_ADD_CHOOSE_AREA");
            // Starts the area chooser by class name with request code 20022, which
            // onActivityResult matches to fill the area text.
            EasyTypeAction.startForResult(activity, "", "class", "cn.drabevex.android.choosearea.ChooseAreaActivity", "", 20022);
        }
        if(view.getId() == R.id.shop_add_confirm){
            UmengAnalytics.onEvent(activity, "SHOP_ADD_CLICK", "SHOP_ADD_CONFIRM");
            submitShop();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar = ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.shop_add_title);
        titleBar.addLeftAction(new TitleBar.BackAction(activity));

        nameView = ViewBinder.findView(view, R.id.shop_add_name);
        phoneView = ViewBinder.findView(view, R.id.shop_add_phone);
        areaView = ViewBinder.findView(view, R.id.shop_add_choose_area);
        addressDetailView = ViewBinder.findView(view, R.id.shop_add_address_detail);
        logoView = ViewBinder.findView(view, R.id.shop_add_logo);
        descView = ViewBinder.findView(view, R.id.shop_add_desc);

        // All three clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        ViewBinder.setOnClickListener(view, R.id.shop_add_logo, ShopAddFragment.this);
        ViewBinder.setOnClickListener(view, R.id.shop_add_choose_area, ShopAddFragment.this);
        ViewBinder.setOnClickListener(view, R.id.shop_add_confirm, ShopAddFragment.this);
    }

    @Override
    public void onDestroy() {
        // Disposing stops the upload callbacks from running on a destroyed fragment, so the
        // loading dialog they would have closed is dismissed here.
        if(uploadDisposable != null && !uploadDisposable.isDisposed()){
            uploadDisposable.dispose();
            LoadingDialogFragment.dismissLoading(activity);
        }
        super.onDestroy();
    }

    public void submitShop(){
        String name = nameView.getText().toString();
        String phone = phoneView.getText().toString();
        String area = areaView.getText().toString();
        String addressDetail = addressDetailView.getText().toString();
        // The logo comes from the tag set after a successful upload, not from the view text, and
        // is empty when there is no tag.
        String logo = logoView.getTag() != null ? logoView.getTag().toString() : "";
        String desc = descView.getText().toString();
        // Checks run in form order and stop at the first empty field, showing its hint and moving
        // focus to it; the description is never checked and may be empty.
        if(TextUtils.isEmpty(name)){
            ToastUtils.show(activity, R.string.shop_add_name_hint);
            nameView.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(phone)){
            ToastUtils.show(activity, R.string.address_edit_tips_input_phone_match);
            phoneView.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(area)){
            ToastUtils.show(activity, R.string.shop_add_choose_area_hint);
            areaView.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(addressDetail)){
            ToastUtils.show(activity, R.string.shop_add_address_detail_hint);
            addressDetailView.requestFocus();
            return;
        }
        if(TextUtils.isEmpty(logo)){
            ToastUtils.show(activity, R.string.shop_add_logo_hint);
            logoView.requestFocus();
            return;
        }

        // 地区格式为 "省 市 区"
        String areaSp[] = area.split(" ");
        LoadingDialogFragment.newInstance().setMessage(R.string.tips_submitting).show(activity);
        // Arguments go as name, logo, description, phone, an empty string, the three area parts
        // and the address detail; success and error both end in onSubmitResult, with an error
        // wrapped as code -1 carrying the exception message.
        ShopApi.addShop(activity, name, logo, desc, phone, "", areaSp[0], areaSp[1], areaSp[2], addressDetail).observeToEasyBase().subscribe(new Consumer<ApiResult>() {
            @Override
            public void accept(@NonNull ApiResult apiResult) throws Throwable {
                onSubmitResult(apiResult);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                onSubmitResult(new ApiResult(-1, throwable.getMessage()));
            }
        });
    }

    public void onSubmitResult(ApiResult apiResult){
        // Returns before the dialog is dismissed or any toast shown when the activity is already
        // finishing.
        if(ActivityUtils.isFinishing(activity)){
            return;
        }

        LoadingDialogFragment.dismissLoading(activity);
        // Code 0 shows the server message, sets RESULT_OK for the caller and closes the screen;
        // any other code, including -1 from a failed request, shows and logs the message and
        // leaves the form open.
        if(apiResult.code == 0){
            ToastUtils.showTextFromFragment(this, "" + apiResult.message);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }else{
            ToastUtils.showText(activity, apiResult.message);
            LogUtils.debug("" + apiResult.message);
        }
    }
}
