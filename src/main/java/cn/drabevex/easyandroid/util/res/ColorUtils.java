package cn.drabevex.easyandroid.util.res;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * "#RRGGBB" for an opaque colour, else "#AARRGGBB".
     */
    public static String colorToString(int color) {
        if (Color.alpha(color) == 0xFF) {
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format("#%08X", color);
    }
}
