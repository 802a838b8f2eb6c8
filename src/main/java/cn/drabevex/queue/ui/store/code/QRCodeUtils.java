/*
 * Draws a square QR code for a string onto a bitmap of the given pixel width filled with the
 * background color, with the quiet-zone margin set to one module. If encoding throws
 * WriterException, the caller gets the bitmap with only the background color.
 */
package cn.drabevex.queue.ui.store.code;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Hashtable;

public class QRCodeUtils {
    public static Bitmap getShareQRCodeBitmap(String qrCodeUrl, int width, int backgroundColor) {
        // ARGB_8888 takes four bytes a pixel, so width 1000 costs 1000 × 1000 × 4 = 4,000,000
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        try {
            Hashtable<EncodeHintType, Object> map = new Hashtable<>();
            map.put(EncodeHintType.MARGIN, 1);
            Bitmap qrBitmap = new BarcodeEncoder().encodeBitmap(qrCodeUrl, BarcodeFormat.QR_CODE, width, width, map);
            canvas.drawBitmap(qrBitmap, 0, 0, new Paint());
            qrBitmap.recycle();
        } catch (WriterException e) {
        }
        return bitmap;
    }
}
