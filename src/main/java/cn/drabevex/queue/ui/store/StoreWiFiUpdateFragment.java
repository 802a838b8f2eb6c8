/*
 * Edits the store's Wi-Fi network name and password. onViewCreated binds the loading overlay, both
 * inputs and the confirm button. onInitData then loads the store detail, caches it and prefills
 * the inputs, closing the screen if that load fails. A confirm click, ignored if too fast, sends
 * the typed values through submitWifiUpdate. onSubmitResult handles success and failure alike: on
 * code 0 it sets RESULT_OK and finishes, which makes StoreWiFiCodeFragment reload the code.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewBinder;
import cn.drabevex.easyandroid.common.ClickUtils;
import cn.drabevex.easyandroid.common.LogUtils;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.easyandroid.common.ui.ActivityUtils;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.result.EasyBaseResult;
import cn.drabevex.easyandroid.http.result.EasyObjectResult;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 更新商户wifi账号
 */

public class StoreWiFiUpdateFragment extends EasyFragment implements View.OnClickListener {
    /**
     * Overlay shown while the store detail is fetched and hidden on both success and error.
     */
    protected LoadingLayout loadingLayout;
    protected TitleBar titleBar;
    /**
     * Wi-Fi name input, prefilled from the store detail and read on submit.
     */
    protected TextView ssidInput;
    /**
     * Wi-Fi password input, prefilled from the store detail and read on submit.
     */
    protected TextView pwdInput;
    /**
     * Text form of the cached store id, sent with both the detail request and the update.
     */
    private String storeId;

    /**
     * Relies on loadingLayout and storeId, which onViewCreated sets.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onInitData() {
        super.onInitData();
        loadingLayout.showLoading("");
        StoreApi.getStoreDetail(activity, storeId, 100, 1).observeToEasyObject(Store.class).subscribe(new Consumer<EasyObjectResult<Store>>() {
            @Override
            public void accept(EasyObjectResult<Store> response) throws Throwable {
                loadingLayout.hideLoading();
                // On success, the store is saved and the inputs are prefilled with the current
                // values. A non-zero code or a request error closes the screen, since there is
                // nothing to edit.
                if (response.code == 0) {
                    // Refreshes the cached store with the fetched copy before the inputs are
                    // filled from it.
                    StoreCache.saveStore(activity, response.data);
                    ViewBinder.setText(rootView, R.id.store_wifi_update_ssid, response.data.getWifiSsid());
                    ViewBinder.setText(rootView, R.id.store_wifi_update_pwd, response.data.getWifiPwd());
                } else {
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failed request closes the screen the same way a non-zero code does.
                loadingLayout.hideLoading();
                activity.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // 避免快速点击
        if (ClickUtils.isFastClick()) {
            return;
        }

        // Only the confirm button is registered with this listener, in onViewCreated.
        if (v.getId() == R.id.store_add_confirm) {
            cn.drabevex.easyandroid.util.umeng.UmengUtils.onEvent(activity, "STORE_UPDATE_CLICK", "STORE_ADD_CONFIRM");

            submitWifiUpdate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_wifi_update_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        storeId = "" + StoreCache.getStoreId(activity);
        if (TextUtils.isEmpty(storeId)) {
            activity.finish(); return;
        }

        loadingLayout = (LoadingLayout) ViewBinder.findView(view, R.id.loading_layout);

        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_wifi_code_update);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        ssidInput = (TextView) ViewBinder.findView(view, R.id.store_wifi_update_ssid);
        pwdInput = (TextView) ViewBinder.findView(view, R.id.store_wifi_update_pwd);

        ViewBinder.setOnClickListener(view, R.id.store_add_confirm, this);
    }

    /**
     * Submits the current text of both inputs as typed and shows a submitting dialog, which
     * onSubmitResult dismisses.
     */
    @SuppressLint("CheckResult")
    public void submitWifiUpdate() {
        String ssid = ssidInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).showDialog(activity);
        StoreApi.updateStoreWiFi(activity, storeId, ssid, pwd).observeToEasyBase().subscribe(new Consumer<EasyBaseResult>() {
            @Override
            public void accept(@NonNull EasyBaseResult response) throws Throwable {
                onSubmitResult(response);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                // A request error becomes a result with code -1 and the error's message, so both
                // outcomes go through onSubmitResult.
                onSubmitResult(new EasyBaseResult(-1, throwable.getMessage()));
            }
        });
    }

    /**
     * Does nothing once the activity is finishing, so no dialog or toast is touched on a closing
     * screen.
     */
    public void onSubmitResult(EasyBaseResult result) {
        if (ActivityUtils.isFinishing(activity)) {
            return;
        }
        AppCompatBaseDialogFragment.dismissDialog(activity);

        // Code 0 shows the server message, sets RESULT_OK for the Wi-Fi code screen and closes.
        if (result.code == 0) {
            ToastUtils.showMessage(activity, result.message);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            // Any other code shows and logs the message and keeps the screen open with the inputs
            // for another try.
            ToastUtils.showMessage(activity, result.message);
            LogUtils.log(result.message);
        }
    }

}
