package cn.drabevex.easyandroid.util.system;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class ScreenShotUtils {

    private ScreenShotUtils() {
    }

    /**
     * Draws the view into a new bitmap of its size (RGB_565 when rgb565, else ARGB_8888). A view
     * not laid out yet is measured and laid out at its wrap size first.
     */
    public static Bitmap viewShot(View view, boolean rgb565) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
