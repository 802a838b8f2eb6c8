/*
 * Lets the user view and change a store's daping text and background colors. onViewCreated reads
 * storeId from StorePrefs and wires the click listeners, and loadData and submitUpdate both depend
 * on that storeId. loadData fetches the store, caches it and paints the two color swatches,
 * keeping each hex string as the swatch's tag. The color-pick dialogs rewrite the same swatch and
 * tag, and the confirm button sends both tags with storeId. The reply then goes to onSubmitResult,
 * which closes the activity with RESULT_OK on code 0 and otherwise leaves it open with the message
 * shown.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFinder;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyColorPickDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.net.result.EasyBaseResult;
import cn.drabevex.easyandroid.net.result.EasyObjectResult;
import cn.drabevex.easyandroid.tools.ClickUtils;
import cn.drabevex.easyandroid.tools.LogUtils;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.easyandroid.tools.activity.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.UmengAgent;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreDapingUpdateFragment extends EasyFragment implements View.OnClickListener {

    protected LoadingLayout loadingLayout;
    protected TitleBar titleBar;
    /**
     * Set in onViewCreated and passed to both the store fetch and the color update request.
     */
    private String storeId;

    /**
     * Both tags must already hold a hex string, set by loadData or a color pick, because getTag()
     * on a view with no tag returns null. The loading dialog shown here is dismissed in
     * onSubmitResult, and both the success and error callbacks lead there.
     */
    @SuppressLint("CheckResult")
    public void submitUpdate() {
        // The chosen colors are kept as tags on the color preview views
        String textColor = ViewFinder.getView(rootView, R.id.store_add_daping_text_color_tag).getTag().toString();
        String backgroundColor = ViewFinder.getView(rootView, R.id.store_add_daping_background_color_tag).getTag().toString();
        LoadingDialogFragment.newInstance().setMessage(R.string.tips_submitting).show(activity);
        StoreHttpClient.updateDapingColor(activity, storeId, textColor, backgroundColor)
                .observeToEasyBase()
                .subscribe(new Consumer<EasyBaseResult>() {
                    @Override
                    public void accept(@NonNull EasyBaseResult result) throws Throwable {
                        onSubmitResult(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        // A thrown error becomes a result with code -1 and the exception message,
                        // so a network failure gets the same toast and log as a rejected request.
                        onSubmitResult(new EasyBaseResult(-1, throwable.getMessage()));
                    }
                });
    }

    public void onSubmitResult(EasyBaseResult result) {
        // The reply is asynchronous and may arrive after the screen is gone, so UI work is skipped
        // when ActivityUtils reports the activity invalid.
        if(ActivityUtils.isInvalid(activity)) return;
        AppCompatBaseDialogFragment.dismissLoading(activity);
        // On code 0, RESULT_OK lets a caller that started this screen for a result know the colors
        // changed. Any other code keeps the screen open with the chosen colors, so the user can
        // submit again.
        if(result.code == 0){
            ToastUtils.show(activity, result.message);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }else{
            ToastUtils.show(activity, result.message);
            LogUtils.logError(result.message);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void loadData() {
        super.loadData();
        // The loading layout covers the screen while the store is fetched, and both callbacks hide
        // it before doing anything else.
        loadingLayout.showLoading("");
        StoreHttpClient.requestStoreInfo(activity, storeId, 100, 1)
                .observeToEasyObject(Store.class)
                .subscribe(new Consumer<EasyObjectResult<Store>>() {
                    @Override
                    public void accept(EasyObjectResult<Store> response) throws Throwable {
                        loadingLayout.hide();
                        if(response.code == 0){
                            // The fetched store is saved to prefs once the result code is 0.
                            StorePrefs.saveStore(activity, response.data);
                            // Color.parseColor turns a string such as "#FF0000" into the swatch
                            // color. The same string is stored as the tag, so an unchanged color
                            // is sent back exactly as loaded.
                            ViewFinder.setColor(rootView, R.id.store_add_daping_text_color_tag, Color.parseColor(response.data.getDapingTextColor()));
                            ViewFinder.setTag(rootView, R.id.store_add_daping_text_color_tag, response.data.getDapingTextColor());
                            ViewFinder.setColor(rootView, R.id.store_add_daping_background_color_tag, Color.parseColor(response.data.getDapingBackgroundColor()));
                            ViewFinder.setTag(rootView, R.id.store_add_daping_background_color_tag, response.data.getDapingBackgroundColor());
                        }else{
                            // Without the store data there are no colors to edit, so any non-zero
                            // code or error closes the screen.
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        loadingLayout.hide();
                        activity.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils reports as too quick are dropped, so a double tap cannot open two
        // dialogs or submit twice.
        if(ClickUtils.isFastClick()){
            return;
        }
        if(v.getId() == R.id.store_add_daping_text_color){
            UmengAgent.onEvent(activity, "STORE_ADD_CLICK", "STORE_ADD_DAPING_TEXT_COLOR");
            EasyColorPickDialogFragment.newInstance()
                    .positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorPickListener() {
                        @Override
                        public void onColorPick(EasyColorPickDialogFragment dialog, String hexColor, int color) {
                            // The swatch color and its tag are always updated together, so what
                            // the user sees is what submitUpdate sends. Cancelling leaves both as
                            // they were.
                            ViewFinder.setColor(rootView, R.id.store_add_daping_text_color_tag, Color.parseColor(hexColor));
                            ViewFinder.setTag(rootView, R.id.store_add_daping_text_color_tag, hexColor);
                        }
                    })
                    .negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                        @Override
                        public void onClick(EasyColorPickDialogFragment dialog, int which) {

                        }
                    })
                    .show(activity);
        }
        // Same flow as the text color branch, but it writes the background swatch and its tag.
        if(v.getId() == R.id.store_add_daping_background_color){
            UmengAgent.onEvent(activity, "STORE_ADD_CLICK", "STORE_ADD_DAPING_BACKGROUND_COLOR");
            EasyColorPickDialogFragment.newInstance()
                    .positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnColorPickListener() {
                        @Override
                        public void onColorPick(EasyColorPickDialogFragment dialog, String hexColor, int color) {
                            ViewFinder.setColor(rootView, R.id.store_add_daping_background_color_tag, Color.parseColor(hexColor));
                            ViewFinder.setTag(rootView, R.id.store_add_daping_background_color_tag, hexColor);
                        }
                    })
                    .negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
                        @Override
                        public void onClick(EasyColorPickDialogFragment dialog, int which) {

                        }
                    })
                    .show(activity);
        }
        // Submits whatever the two tags hold at this moment, whether loaded or picked.
        if(v.getId() == R.id.store_add_confirm){
            UmengAgent.onEvent(activity, "STORE_UPDATE_CLICK", "STORE_ADD_CONFIRM");
            submitUpdate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_daping_update_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeId = "" + StorePrefs.getStoreId(activity);
        // An empty id closes the activity before any listener is wired.
        if(TextUtils.isEmpty(storeId)){
            activity.finish();
            return;
        }
        loadingLayout = (LoadingLayout) ViewFinder.findView(view, R.id.loading_layout);
        titleBar = (TitleBar) ViewFinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_add_daping_color_update);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Only the two swatch rows and the confirm button are routed to onClick.
        ViewFinder.setOnClickListener(view, R.id.store_add_daping_text_color, this);
        ViewFinder.setOnClickListener(view, R.id.store_add_daping_background_color, this);
        ViewFinder.setOnClickListener(view, R.id.store_add_confirm, this);
    }
}
