/*
 * Shows a store code image whose address comes from the server, and lets the user save a
 * screenshot of it or switch to the locally generated QR screen. onViewCreated sets up the title
 * bar, back action and theme colors. onInitData then shows a loading dialog and asks
 * StoreHttpClient for the code using the stored store id. Both callbacks dismiss the dialog, and
 * the buttons get working listeners only after a reply with code 0.
 */
package cn.drabevex.queue.ui.store.code;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.system.ScreenShotUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreCodeFragment extends EasyFragment {
    protected TitleBar mTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_code_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_code_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Color.parseColor throws on strings it can't read, so themeColor must be in a form such
        // as "#RRGGBB".
        activity.setNavigationBar(Color.parseColor(themeColor), null, null);
        setThemeColor(R.id.store_qrcode_fragment_layout);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        // The reply's data is read as a String and is used below as the URL of the code image.
        StoreHttpClient.storeCode(activity, StoreUtils.getStoreId(activity)).<String>observeToEasyObject(String.class).subscribe(new Consumer<EasyObjectEvent<String>>() {
            @Override
            public void accept(EasyObjectEvent<String> easyObjectEvent) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (easyObjectEvent.code == 0) {
                    ViewFindUtils.setImageUrl(view, R.id.store_qrcode_image, activity, easyObjectEvent.data, cn.drabevex.android.R.drawable.image_default_circle, true, false, false, 0);
                    // The logo overlay is shown on every success, but a new image is loaded into
                    // it only when the stored logo is a non-empty http or https URL, and the small
                    // variant is the one loaded.
                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, true);
                    if (!TextUtils.isEmpty(StoreUtils.getStoreLogo(activity)) && URLUtil.isNetworkUrl(StoreUtils.getStoreLogo(activity))) {
                        ViewFindUtils.setImageUrl(view, R.id.store_qrcode_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true, false, false, 0);
                    }
                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only VIP store owners can save; for anyone else the tap silently
                            // does nothing.
                            if (!StoreUtils.isStoreOwnerVip(activity)) {
                                return;
                            }
                            // The screenshot covers the whole store_qrcode_layout, so the logo
                            // overlay is saved along with the code.
                            Bitmap screenShotBitmap = ScreenShotUtils.viewShot(ViewFindUtils.findView(view, R.id.store_qrcode_layout), false);
                            // The name is the current time in milliseconds, for example
                            // 12345678.png, so saves made in different milliseconds get different
                            // names.
                            final String displayName = System.currentTimeMillis() + ".png";
                            AlbumUtils.saveBitmapToAlbum(activity, screenShotBitmap, displayName);
                        }
                    });
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent(activity, StoreQRCodeActivity.class));
                            // Finishing here means switching back and forth between the two code
                            // screens doesn't pile them up on the back stack.
                            activity.finish();
                        }
                    });
                } else {
                    ViewFindUtils.setImageResource(view, R.id.store_qrcode_image, cn.drabevex.android.R.drawable.image_default);
                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, false);
                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    // Removing both listeners leaves the buttons inert when the server reports a
                    // nonzero code.
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, null);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, null);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // On a request error only the dialog is dismissed, and the views keep their layout
                // defaults with no listeners.
                LoadingDialogFragment.dismissCurrent(activity);
            }
        });
    }
}
