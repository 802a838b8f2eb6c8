/*
 * Fetches the shop's QR code content from ShopApi, renders it into a square bitmap shown on
 * screen, and lets the user save the whole QR layout as a PNG in the pictures directory.
 * onViewCreated reads the shop id and wires the title bar and save button. loadData uses that id
 * to request the content and draws it with createQrCodeBitmap. onClick saves a capture of the
 * displayed layout, not the raw bitmap.
 */
package cn.drabevex.queue.ui.shop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.queue.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.media.FileUtils;
import com.yuanhang.easyandroid.helper.storage.StorageUtils;
import com.yuanhang.easyandroid.helper.ui.ViewUtils;
import com.yuanhang.easyandroid.http.result.ApiResponse;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class ShopQrCodeFragment extends EasyFragment implements View.OnClickListener {
    protected String shopId;

    protected TitleBar titleBar;

    /**
     * Builds a size-by-size ARGB_8888 bitmap filled with outColor and draws the ZXing QR image
     * over it at the origin. The MARGIN hint asks the encoder for a one-module quiet zone. If
     * encoding throws WriterException, the caller still gets the filled bitmap with no code on it.
     */
    public static Bitmap createQrCodeBitmap(String content, int size, int outColor) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(outColor);

        try {
            Map<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.MARGIN, 1);

            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, size, size, hints);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
            // The canvas has already copied the encoder's bitmap onto out, so the temporary bitmap
            // is released right away.
            bitmap.recycle();
        } catch (WriterException e) {
        }
        return out;
    }

    @Override
    public void loadData() {
        super.loadData();
        ShopApi.getQrCode(activity, shopId).observeToEasyObject(String.class).subscribe(new Consumer<ApiResponse<String>>() {
            @Override
            public void accept(ApiResponse<String> res) throws Throwable {
                if (res.code == 0) {
                    // 1080 dp, converted to pixels by DisplayUtils, gives the side length of the
                    // square bitmap.
                    int size = DisplayUtils.dpToPx(activity, 1080.0F);
                    Bitmap map = ShopQrCodeFragment.createQrCodeBitmap(res.data, size, Color.WHITE);
                    ViewBinder.setImageBitmap(view, R.id.shop_qrcode_image, map);
                    ViewBinder.setVisible(view, R.id.shop_qrcode_logo, true);
                } else {
                    // Any non-zero code closes the host activity instead of leaving an empty
                    // screen.
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils treats as a rapid repeat are ignored, so one press writes one file.
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.shop_qrcode_save) {
            UmengAnalytics.onEvent(activity, "SHOP_QRCODE_CLICK", "SAVE_TO_PICTURE");
            // Captures the on-screen layout rather than regenerating the bitmap, so the saved
            // image also holds whatever else that layout shows, such as the logo made visible
            // after loading.
            Bitmap map = ViewUtils.captureView(ViewBinder.findView(view, R.id.shop_qrcode_layout), false);
            // Naming the file by the current milliseconds gives each save its own file.
            String file = System.currentTimeMillis() + ".png";
            File f = new File(StorageUtils.getPictureDir(activity), file);
            FileUtils.saveBitmap(map, f.getAbsolutePath(), 100);
            // Notifying the media scanner lets gallery apps see the new file.
            FileUtils.notifyMediaScanner(activity, f);
            ToastUtils.showRes(activity, R.string.shop_qrcode_save_success);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_qrcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // loadData reads this id. When it is empty, the activity is closed before any view is
        // wired.
        shopId = "" + ShopManager.getShopId(activity);
        if (TextUtils.isEmpty(shopId)) {
            activity.finish();
            return;
        }

        titleBar = (TitleBar) ViewBinder.findView(v, R.id.titlebar);
        titleBar.setTitle(R.string.shop_qrcode_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        ViewBinder.setOnClickListener(v, R.id.shop_qrcode_save, this);
    }
}
