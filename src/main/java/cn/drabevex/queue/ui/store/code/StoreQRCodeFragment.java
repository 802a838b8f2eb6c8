/*
 * Builds the store's QR code on the device from a string the server returns, overlays the store
 * logo, and lets the user save a screenshot or switch to the server-hosted code screen.
 * onViewCreated sets up the title bar, back action and theme colors. onInitData shows a loading
 * dialog and requests the string using the stored store id, and both callbacks dismiss the dialog.
 * A reply with code 0 draws the QR bitmap and attaches the button listeners, and any other code
 * shows a placeholder and removes them.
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
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ScreenShotUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class StoreQRCodeFragment extends EasyFragment {
    protected TitleBar mTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_qrcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_qrcode_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        activity.setNavigationBar(Color.parseColor(themeColor), null, null);
        setThemeColor(R.id.store_qrcode_fragment_layout);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
        StoreHttpClient.storeQRCode(activity, StoreUtils.getStoreId(activity)).<String>observeToEasyObject(String.class).subscribe(new Consumer<EasyObjectEvent<String>>() {
            @Override
            public void accept(EasyObjectEvent<String> easyObjectEvent) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (easyObjectEvent.code == 0) {
                    // Here data is the QR content rather than an image URL, and it is drawn at
                    // 1080dp converted to pixels on a white background.
                    Bitmap qrBitmap = QRCodeUtils.getShareQRCodeBitmap(easyObjectEvent.data, DimenUtils.dp2px(activity, 1080.0F), Color.WHITE);
                    ViewFindUtils.setImageBitmap(view, R.id.store_qrcode_image, qrBitmap);
                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, true);
                    // The logo overlay is shown on every success, but a new image is loaded into
                    // it only when the stored logo is a non-empty http or https URL, and the small
                    // variant is the one loaded.
                    if (!TextUtils.isEmpty(StoreUtils.getStoreLogo(activity)) && URLUtil.isNetworkUrl(StoreUtils.getStoreLogo(activity))) {
                        ViewFindUtils.setImageUrl(view, R.id.store_qrcode_logo, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                    }
                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    // Saving on this screen has no VIP check, unlike the other code screen.
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The screenshot covers the whole store_qrcode_layout, so the logo
                            // overlay is saved with the QR code.
                            Bitmap screenShotBitmap = ScreenShotUtils.viewShot(ViewFindUtils.findView(view, R.id.store_qrcode_layout), false);
                            // The name is the current time in milliseconds, for example
                            // 12345678.png.
                            final String displayName = System.currentTimeMillis() + ".png";
                            AlbumUtils.saveBitmapToAlbum(activity, screenShotBitmap, displayName);
                        }
                    });
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switching needs a stored expire time in the form yyyy-MM-dd HH:mm:ss
                            // that is not earlier than the current local time. If it is empty or
                            // already past, the user sees a toast and stays on this screen.
                            if (TextUtils.isEmpty(StoreUtils.getStoreExpireTime(activity)) || LocalDateTime.parse(StoreUtils.getStoreExpireTime(activity), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isBefore(LocalDateTime.now())) {
                                ToastUtils.show(activity, R.string.store_tips_not_vip20);
                                return;
                            }
                            activity.startActivity(new Intent(activity, StoreCodeActivity.class));
                            // Finishing here keeps the back stack from growing when the user
                            // switches back and forth between the two screens.
                            activity.finish();
                        }
                    });
                } else {
                    ViewFindUtils.setImageResource(view, R.id.store_qrcode_image, cn.drabevex.android.R.drawable.image_default);
                    ViewFindUtils.setVisible(view, R.id.store_qrcode_logo, false);
                    ViewFindUtils.setText(view, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_save, null);
                    // Removing both listeners leaves the buttons inert when the server reports a
                    // nonzero code.
                    ViewFindUtils.setOnClickListener(view, R.id.store_qrcode_switch, null);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // On a request error only the dialog is dismissed, and the image, logo and buttons
                // keep their layout defaults.
                LoadingDialogFragment.dismissCurrent(activity);
            }
        });
    }
}
