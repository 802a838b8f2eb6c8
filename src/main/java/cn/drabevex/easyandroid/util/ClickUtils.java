package cn.drabevex.easyandroid.util;

import android.os.SystemClock;

/**
 * Debounce for click handlers.
 */
public final class ClickUtils {

    private static final long FAST_CLICK_INTERVAL = 500;
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    private ClickUtils() {
    }

    /**
     * True when called again within half a second of the last accepted click.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
