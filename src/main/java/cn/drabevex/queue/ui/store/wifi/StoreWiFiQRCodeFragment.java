/*
 * Shows a store's Wi-Fi details as a QR code drawn on the device from the text the server returns.
 * The store logo sits alongside it, with actions to save a snapshot, open the update screen, or
 * switch back to the server-image variant. onViewCreated reads the store id and prepares the title
 * bar and theme. onInitData shows a loading dialog, requests the code text and then either renders
 * and wires everything or resets it. A RESULT_OK from a started activity repeats the request, so
 * both reply branches must set every view they touch.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.file.CacheUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.image.ImageUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ScreenShotUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.code.QRCodeUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;

public class StoreWiFiQRCodeFragment extends EasyFragment {
    /**
     * Holds whatever StoreUtils.getStoreId returned in onViewCreated and is sent with every
     * request made by onInitData.
     */
    protected String storeId;
    protected TitleBar mTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_qrcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeId = StoreUtils.getStoreId(activity);
        // The host activity checks this too. Repeating it here closes the screen before any view
        // is touched.
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.android.R.string.store_wifi_code_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The update button becomes visible now but does nothing until a successful reply attaches
        // its listener.
        ViewFindUtils.setVisible(view, R.id.store_qrcode_update, true);
        ViewFindUtils.setText(view, R.id.store_qrcode_update, cn.drabevex.android.R.string.store_wifi_code_update);
        // themeColor must be a string Color.parseColor accepts, such as "#FF5722", or this throws
        // IllegalArgumentException.
        activity.setNavigationBar(Color.parseColor(themeColor), null, null);
        setThemeColor(R.id.store_qrcode_fragment_layout);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        StoreHttpClient.storeWiFiQRCode(activity, storeId).observeToEasyObject(String.class).subscribe(new Consumer<EasyObjectEvent<String>>() {
            @Override
            public void accept(EasyObjectEvent<String> event) throws Throwable {
                // A code of 0 counts as success. Here event.data is treated as the text to encode,
                // not as an image source as in StoreWiFiCodeFragment.
                if (event.code == 0) {
                    // The size is given as 1080 dp converted to pixels, so the bitmap's pixel size
                    // varies with screen density. The white argument is passed to QRCodeUtils with
                    // the text.
                    Bitmap bitmap = QRCodeUtils.getShareQRCodeBitmap(event.data, DimenUtils.dp2px(activity, 1080), Color.WHITE);
                    ViewFindUtils.setImageBitmap(view, R.id.store_qrcode_image, bitmap);

                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, true);
                    // The logo view is shown even if nothing is loaded into it. The small logo is
                    // fetched with 5 dp rounded corners only when the full logo value is a
                    // non-empty http or https URL.
                    if (!TextUtils.isEmpty(StoreUtils.getStoreLogo(activity)) && URLUtil.isNetworkUrl(StoreUtils.getStoreLogo(activity))) {
                        GlideUtils.with(activity).load(StoreUtils.getStoreLogoSmall(activity)).roundedCorners(DimenUtils.dp2px(activity, 5)).into((ImageView) ViewFindUtils.findView(view, R.id.store_qrcode_logo));
                    }

                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The snapshot covers all of store_qrcode_layout, so the saved PNG
                            // contains the QR code, the logo and anything else in that layout.
                            Bitmap shareImageBitmap = ScreenShotUtils.viewShot(ViewFindUtils.findView(view, R.id.store_qrcode_layout), false);
                            // Naming by the current millisecond, for example 1234567890123.png,
                            // gives each save a new file unless two saves land in the same
                            // millisecond.
                            String fileName = System.currentTimeMillis() + ".png";
                            File shareImageFile = new File(CacheUtils.getCacheTmpDir(activity), fileName);
                            ImageUtils.saveToFile(shareImageBitmap, shareImageFile.getAbsolutePath(), 100);

                            ImageUtils.getUriForImage(activity, shareImageFile);
                            ToastUtils.show(activity, R.string.store_qrcode_save_success);
                        }
                    });
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_update, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreWiFiQRCodeFragment.this.startActivityForResult(new Intent(activity, StoreWiFiUpdateActivity.class), 123);
                        }
                    });
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starting the image variant and finishing this activity swaps the
                            // screens rather than stacking them, so back from the new screen does
                            // not return here.
                            activity.startActivity(new Intent(activity, StoreWiFiCodeActivity.class));
                            activity.finish();
                        }
                    });
                } else {
                    // On a non-zero code the placeholder is shown and every listener is cleared. A
                    // reload after an update may follow a successful run whose buttons still refer
                    // to the old code.
                    ViewFindUtils.setImageResource(view, R.id.store_qrcode_image, cn.drabevex.android.R.drawable.image_default);
                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, false);
                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, null);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_update, null);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, null);
                }
                LoadingDialogFragment.dismissCurrent(activity);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failed request only closes the dialog. The views keep what an earlier run set,
                // or their layout defaults on the first run.
                LoadingDialogFragment.dismissCurrent(activity);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any activity started from this fragment that returns
        // RESULT_OK triggers a new request and a new loading dialog.
        if (resultCode == Activity.RESULT_OK) {
            onInitData();
        }
    }
}
