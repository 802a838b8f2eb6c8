/*
 * Shows the current store's QR code and lets the user save it as an image. onViewCreated reads the
 * store id from StoreCache and sets up the title bar, and onInitData relies on that id. onInitData
 * shows a loading dialog and requests the code text from StoreApi. On code 0 it draws the text
 * with createQrCodeBitmap, overlays the cached store logo and wires the save button. The save
 * handler snapshots the whole QR layout, writes it as a PNG into the app's image directory and
 * asks the gallery to scan it.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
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
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.Hashtable;

/**
 * 商户二维码
 */

public class StoreQrCodeFragment extends EasyFragment {
    /**
     * Title bar looked up in onViewCreated and given the title and back action there.
     */
    protected TitleBar titleBar;
    /**
     * Store id as text, set in onViewCreated and sent with the QR request in onInitData.
     */
    protected String storeId;

    /**
     * Returns a size-by-size ARGB_8888 bitmap filled with bgColor, then overwrites it with the QR
     * modules as black and white pixels. If encoding throws WriterException, the bitmap comes back
     * filled only with bgColor. Memory is 4 bytes per pixel, so a 3240 px square takes about 42
     * MB.
     */
    public static Bitmap createQrCodeBitmap(String url, int size, int bgColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
            // Asks for a quiet zone of one module around the code, so the modules fill more of the
            // square.
            hst.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new BarcodeEncoder().encode(url,
                    BarcodeFormat.QR_CODE, size, size, hst);
            // The modules are written row by row into the one bitmap, so no second full-size
            // bitmap is held at the same time.
            int width = Math.min(size, matrix.getWidth());
            // Clamping to size keeps setPixels inside the bitmap if the matrix is larger than
            // requested. Any area the matrix does not cover keeps bgColor.
            int height = Math.min(size, matrix.getHeight());
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become black and unset ones white, whatever bgColor is.
                    row[x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
                // Writes one row at column 0 and row y: offset 0, stride width, width pixels wide
                // and one pixel high.
                bitmap.setPixels(row, 0, width, 0, y, width, 1);
            }
        } catch (WriterException ignore) {
        }
        return bitmap;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onInitData() {
        super.onInitData();
        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).showDialog(activity);
        // Only a success consumer is passed to subscribe. The loading dialog is dismissed at the
        // end of that consumer for both success and failure codes.
        StoreApi.getStoreQrCode(activity, storeId).observeToEasyObject(String.class).subscribe(new Consumer<EasyObjectResult<String>>() {
            @Override
            public void accept(EasyObjectResult<String> response) throws Throwable {
                if (response.code == 0) {
                    // The side is 1080 dp converted to pixels, so it scales with screen density:
                    // at a density of 3 it is 3240 px.
                    Bitmap bitmap = createQrCodeBitmap(response.data, cn.drabevex.easyandroid.util.res.DimenUtils.dp2px(activity, 1080), Color.WHITE);
                    ViewBinder.setImageBitmap(rootView, R.id.store_qrcode_image, bitmap);
                    // The logo view is shown on success even when no URL is loaded into it; it
                    // then keeps whatever the layout gives it.
                    ViewBinder.setVisible(rootView, R.id.store_qrcode_logo, true);
                    // The cached logo is loaded only when it is non-empty and an http or https
                    // URL.
                    if (!TextUtils.isEmpty(StoreCache.getStoreLogo(activity)) && URLUtil.isNetworkUrl(StoreCache.getStoreLogo(activity))) {
                        ImageLoader.with(activity).load(StoreCache.getStoreLogo(activity)).into((ImageView) ViewBinder.findView(rootView, R.id.store_qrcode_logo));
                    }
                    ViewBinder.setTextResource(rootView, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cn.drabevex.easyandroid.util.umeng.UmengUtils.onEvent(activity, "STORE_QRCODE_CLICK", "SAVE_TO_PICTURE");
                            // Captures the whole QR layout, so the saved image includes the logo
                            // over the code and not just the generated bitmap.
                            Bitmap bitmap = ViewUtils.getViewBitmap(ViewBinder.findView(rootView, R.id.store_qrcode_layout), false);
                            // A millisecond timestamp name, so later saves do not overwrite
                            // earlier ones unless two land in the same millisecond.
                            String fileName = System.currentTimeMillis() + ".png";
                            File saveFilePath = new File(cn.drabevex.easyandroid.common.storage.StorageUtils.getImageDir(activity), fileName);
                            BitmapUtils.saveBitmap(bitmap, saveFilePath.getAbsolutePath(), 100);
                            // Asks the media scanner to index the new file so it appears in the
                            // gallery.
                            BitmapUtils.scanToGallery(activity, saveFilePath);
                            ToastUtils.show(activity, R.string.store_qrcode_save_success);
                        }
                    });
                } else {
                    // On a non-zero code, the placeholder image replaces the code and the logo is
                    // hidden. The save button's listener is removed, so nothing can be saved.
                    ViewBinder.setImageResource(rootView, R.id.store_qrcode_image, R.drawable.image_default);
                    ViewBinder.setVisible(rootView, R.id.store_qrcode_logo, false);
                    ViewBinder.setTextResource(rootView, R.id.store_qrcode_save, R.string.store_qrcode_save);
                    ViewBinder.setOnClickListener(rootView, R.id.store_qrcode_save, null);
                }
                AppCompatBaseDialogFragment.dismissDialog(activity);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_qrcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty id finishes the host activity and skips the title bar and layout setup below.
        storeId = "" + StoreCache.getStoreId(activity);
        if (TextUtils.isEmpty(storeId)) {
            activity.finish(); return;
        }

        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_qrcode_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        setupLayout(R.id.store_qrcode_fragment_layout);
    }

}
