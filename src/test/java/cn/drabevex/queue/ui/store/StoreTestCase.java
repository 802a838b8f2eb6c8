/*
 * Base class for the store screens' tests that adds QR code reading. The screen form copies the
 * bitmap from the screen's QR ImageView into an ARGB pixel array. It then passes that array to the
 * pixel form, which decodes it with ZXing's QR reader.
 */
package cn.drabevex.queue.ui.store;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;

/** The store screens' tests. */
public abstract class StoreTestCase extends AppTestCase {

    /** What the QR code that the screen shows reads. */
    protected static String qrText(Activity screen) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.store_qrcode_image)).getDrawable()).getBitmap();
        // One int per pixel, row after row, as getPixels fills it with a stride equal to the
        // width.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return qrText(qr.getWidth(), qr.getHeight(), pixels);
    }

    /** What a QR code in these ARGB pixels reads. */
    protected static String qrText(int width, int height, int[] pixels) throws Exception {
        // ZXing throws when no QR code is found, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
