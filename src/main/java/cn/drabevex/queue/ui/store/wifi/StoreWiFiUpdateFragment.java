/*
 * Lets the user edit the Wi-Fi name and password of the saved current store. onInitData fetches
 * the store detail, refreshes the saved store info and prefills the two fields. The confirm button
 * sends the field contents to the Wi-Fi update request while a loading dialog is shown. Both
 * outcomes of that request end in onEventMainThread. It dismisses the dialog and either leaves
 * with RESULT_OK or shows and logs the message.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreWiFiUpdateFragment extends EasyFragment {

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    protected TextView storeAddWifiSsidTextView;
    protected TextView storeAddWifiPwdTextView;

    protected Store store;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_wifi_update_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_wifi_update_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        storeAddWifiSsidTextView = ViewFindUtils.findView(view, R.id.store_wifi_update_ssid);
        storeAddWifiPwdTextView = ViewFindUtils.findView(view, R.id.store_wifi_update_pwd);
        ViewFindUtils.setOnClickListener(view, R.id.store_wifi_update_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field text is read at tap time, so the request sends whatever is in the fields
                // at that moment, even if the detail load has not filled them yet.
                final String wifiSsid = storeAddWifiSsidTextView.getText().toString();
                final String wifiPwd = storeAddWifiPwdTextView.getText().toString();
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);
                StoreHttpClient.storeWiFiUpdate(activity, StoreUtils.getStoreId(activity), wifiSsid, wifiPwd).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        onEventMainThread(event);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // A thrown error becomes an event with code -1 and the exception message,
                        // so one handler covers success, server errors and failures alike.
                        onEventMainThread(new EasyBaseEvent(-1, e.getMessage()));
                    }
                });
            }
        });
    }

    @Override
    public void onInitData() {
        super.onInitData();

        mLoadingLayout.showLoadingText("");
        // Uses the same saved store id as the update, so the result always overwrites the saved
        // store info, unlike the connect screen, which checks the id first.
        StoreHttpClient.storeDetail(activity, StoreUtils.getStoreId(activity), 100, 1).observeToEasyObject(Store.class)
                .subscribe(new Consumer<EasyObjectEvent<Store>>() {
                    @Override
                    public void accept(EasyObjectEvent<Store> event) throws Throwable {
                        mLoadingLayout.hide();
                        if (event.code == 0) {
                            StoreUtils.setStoreInfo(activity, event.data);
                            store = event.data;
                            ViewFindUtils.setText(view, R.id.store_wifi_update_ssid, event.data.getWifiSsid());
                            ViewFindUtils.setText(view, R.id.store_wifi_update_pwd, event.data.getWifiPwd());
                        } else {
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        mLoadingLayout.hide();
                        activity.finish();
                    }
                });
    }

    public void onEventMainThread(EasyBaseEvent event) {
        // The response can arrive after the activity is destroyed; returning here skips the dialog
        // and toast work on a dead activity.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        LoadingDialogFragment.dismissCurrent(activity);
        if(event.code == 0) {
            ToastUtils.show(activity, event.message);
            // The OK result is set before leaving, so an activity that started this screen for a
            // result sees that the update succeeded.
            activity.setResult(Activity.RESULT_OK);
            activity.onBackClick();
        } else {
            // On failure the form stays open with the typed values, and the message is both shown
            // and written to the error log.
            ToastUtils.show(activity, event.message);
            LogUtils.e(event.message);
        }
    }
}
