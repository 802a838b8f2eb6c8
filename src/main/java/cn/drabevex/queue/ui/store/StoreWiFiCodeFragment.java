/*
 * Shows the store's Wi-Fi QR code, lets the user save it as an image and opens
 * StoreWiFiUpdateActivity to change the Wi-Fi account. onViewCreated reads the store id and
 * reveals the update button in the shared QR layout. onInitData requests the code text, renders it
 * with createWiFiQrCodeBitmap and wires the save and update buttons. When the update screen
 * returns RESULT_OK, onActivityResult calls onInitData again, so the new code is fetched and
 * redrawn.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewBinder;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.easyandroid.common.image.BitmapUtils;
import cn.drabevex.easyandroid.common.image.ImageLoader;
import cn.drabevex.easyandroid.common.ui.ViewUtils;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.result.EasyObjectResult;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.Hashtable;

/**
 * 商户wifi二维码
 */

public class StoreWiFiCodeFragment extends EasyFragment {
    /**
     * Title bar looked up in onViewCreated and given the Wi-Fi title and back action.
     */
    protected TitleBar titleBar;
    /**
     * Store id as text, set in onViewCreated and sent with the Wi-Fi code request.
     */
    protected String storeId;

    /**
     * Draws the encoder's own QR bitmap onto a size-by-size canvas prefilled with bgColor, then
     * recycles the encoder's bitmap. Two full-size bitmaps therefore exist briefly, unlike the
     * row-by-row writing in createQrCodeBitmap. On WriterException the result is only the bgColor
     * fill.
     */
    public static Bitmap createWiFiQrCodeBitmap(String data, int size, int bgColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
            // A quiet zone of one module instead of the encoder's wider default.
            hst.put(EncodeHintType.MARGIN, 1);
            Bitmap bitmap2 = new BarcodeEncoder().createBitmap(data,
                    BarcodeFormat.QR_CODE, size, size, hst);
            // Drawn at the top-left with a default Paint; any area the encoder bitmap does not
            // cover keeps bgColor.
            canvas.drawBitmap(bitmap2, 0, 0, new Paint());
            // The pixels now live in bitmap, so the encoder's copy is released right away instead
            // of waiting for garbage collection.
            bitmap2.recycle();
        } catch (WriterException ignore) {
        }
        return bitmap;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onInitData() {
        super.onInitData();
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).showDialog(activity);
        StoreApi.getStoreWiFiCode(activity, storeId).observeToEasyObject(String.class).subscribe(new Consumer<EasyObjectResult<String>>() {
            @Override
            public void accept(EasyObjectResult<String> response) throws Throwable {
                if (response.code == 0) {
                    // 1080 dp in pixels: 3240 px at a density of 3, about 42 MB at 4 bytes per
                    // pixel.
                    Bitmap bitmap = createWiFiQrCodeBitmap(response.data, cn.drabevex.easyandroid.util.res.DimenUtils.dp2px(activity, 1080), Color.WHITE);
                    ViewBinder.setImageBitmap(rootView, R.id.store_qrcode_image, bitmap);
                    ViewBinder.setVisible(rootView, R.id.store_qrcode_logo, true);
                    // The logo is loaded only when the cached value is an http or https URL;
                    // otherwise the visible logo view keeps its layout content.
                    if (!TextUtils.isEmpty(StoreCache.getStoreLogo(activity)) && URLUtil.isNetworkUrl(StoreCache.getStoreLogo(activity))) {
                        ImageLoader.with(activity).load(StoreCache.getStoreLogo(activity)).into((ImageView) ViewBinder.findView(rootView, R.id.store_qrcode_logo));
                    }
                    ViewBinder.setTextResource(rootView, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cn.drabevex.easyandroid.util.umeng.UmengUtils.onEvent(activity, "STORE_QRCODE_CLICK", "SAVE_TO_PICTURE");
                            // Snapshots the whole QR layout, logo included, rather than the
                            // generated bitmap alone.
                            Bitmap bitmap = ViewUtils.getViewBitmap(ViewBinder.findView(rootView, R.id.store_qrcode_layout), false);
                            String fileName = System.currentTimeMillis() + ".png";
                            File saveFilePath = new File(cn.drabevex.easyandroid.common.storage.StorageUtils.getImageDir(activity), fileName);
                            BitmapUtils.saveBitmap(bitmap, saveFilePath.getAbsolutePath(), 100);
                            BitmapUtils.scanToGallery(activity, saveFilePath);
                            ToastUtils.show(activity, R.string.store_qrcode_save_success);
                        }
                    });
                    // The update listener is wired only after a successful load, so the update
                    // screen cannot be opened before a code is shown.
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_update, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // onActivityResult does not check request code 123; only the result
                            // code decides.
                            startActivityForResult(new Intent(activity, StoreWiFiUpdateActivity.class), 123);
                        }
                    });
                } else {
                    // On a non-zero code, the placeholder replaces the image and the logo is
                    // hidden. Both the save and the update listeners are cleared.
                    ViewBinder.setImageResource(rootView, R.id.store_qrcode_image, R.drawable.image_default);
                    ViewBinder.setVisible(rootView, R.id.store_qrcode_logo, false);
                    ViewBinder.setTextResource(rootView, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_save, null);
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_update, null);
                }
                // Runs for both codes. A request error never reaches this consumer, because
                // subscribe gets no error handler.
                AppCompatBaseDialogFragment.dismissDialog(activity);
            }
        });
    }

    /**
     * Any RESULT_OK, whatever the request code, triggers a fresh request and redraw. A cancelled
     * update leaves the current code on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 重新加载
            onInitData();
        }
    }

    /**
     * Uses the same layout as the store QR screen; the Wi-Fi-only update button is switched on in
     * onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_qrcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty id finishes the host activity before any view setup.
        storeId = "" + StoreCache.getStoreId(activity);
        if (TextUtils.isEmpty(storeId)) {
            activity.finish(); return;
        }

        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_wifi_code_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // The update button is made visible only here, because the layout is shared with the plain
        // store QR screen.
        ViewBinder.setVisible(view, R.id.store_qrcode_update, true);
        ViewBinder.setTextResource(view, R.id.store_qrcode_update, R.string.store_wifi_code_update);
    }

}
