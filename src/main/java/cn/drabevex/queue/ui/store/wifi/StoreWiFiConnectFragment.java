/*
 * Loads one store by the id passed in its "storeId" argument and shows that store's Wi-Fi name and
 * password, each with a copy button. onViewCreated reads the id, binds the views and wires the
 * buttons. onInitData then requests the store detail. On success it keeps the result in the store
 * field, which the copy buttons read, and fills the two text views. An error code or a failed
 * request closes the hosting activity.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreWiFiConnectFragment extends EasyFragment {

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    protected TextView storeAddWifiSsidTextView;
    protected TextView storeAddWifiPwdTextView;

    protected String storeId;
    /**
     * Loaded store; it stays null until the detail request succeeds, which is why both copy
     * handlers check it first.
     */
    protected Store store;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_wifi_connect_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must pass the id as the "storeId" argument, as StoreWiFiConnectActivity does;
        // an empty value closes the screen.
        storeId = BundleUtils.getExtra(this.getArguments(), "storeId", "");
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_wifi_connect_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        storeAddWifiSsidTextView = ViewFindUtils.findView(view, R.id.store_wifi_connect_ssid);
        storeAddWifiPwdTextView = ViewFindUtils.findView(view, R.id.store_wifi_connect_pwd);

        ViewFindUtils.setOnClickListener(view, R.id.store_wifi_connect_ssid_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the detail request finishes are ignored, since there is nothing to
                // copy yet.
                if (store == null) {
                    return;
                }
                // Copies the loaded store's value rather than the text view contents; the toast is
                // shown only when the clipboard utility calls back.
                ClipboardUtils.copyToClipboard(activity, store.getWifiSsid(), new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int i, CharSequence o) {
                        ToastUtils.show(activity, cn.drabevex.android.R.string.social_copy_success);
                    }
                });
            }
        });


        ViewFindUtils.setOnClickListener(view, R.id.store_wifi_connect_pwd_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store == null) {
                    return;
                }
                ClipboardUtils.copyToClipboard(activity, store.getWifiPwd(), new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int i, CharSequence o) {
                        ToastUtils.show(activity, cn.drabevex.android.R.string.social_copy_success);
                    }
                });
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_wifi_connect_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom back button leaves the screen through the same back handling as the
                // title bar action.
                activity.onBackClick();
            }
        });
    }

    @Override
    public void onInitData() {
        super.onInitData();

        // The loading overlay covers the content until one of the two consumers hides it.
        mLoadingLayout.showLoadingText("");
        StoreHttpClient.storeDetail(activity, storeId, 100, 1).observeToEasyObject(Store.class)
                .subscribe(new Consumer<EasyObjectEvent<Store>>() {
                    @Override
                    public void accept(EasyObjectEvent<Store> event) throws Throwable {
                        mLoadingLayout.hide();
                        // Code 0 means the detail loaded; any other code closes the screen instead
                        // of showing empty fields.
                        if (event.code == 0) {
                            // The loaded store refreshes the saved store info only when it is the
                            // current store; a customer may be looking at any store.
                            if (TextUtils.equals(storeId, StoreUtils.getStoreId(activity))) {
                                StoreUtils.setStoreInfo(activity, event.data);
                            }
                            // Kept so the copy buttons have values to copy; the text views show
                            // the same values.
                            store = event.data;
                            ViewFindUtils.setText(view, R.id.store_wifi_connect_ssid, event.data.getWifiSsid());
                            ViewFindUtils.setText(view, R.id.store_wifi_connect_pwd, event.data.getWifiPwd());
                        } else {
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // A failed request also closes the screen, matching the non-zero code
                        // branch above.
                        mLoadingLayout.hide();
                        activity.finish();
                    }
                });
    }
}
