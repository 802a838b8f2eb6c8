package cn.drabevex.easyandroid.util.system;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.drabevex.easyandroid.util.LogUtils;

public final class ClipboardUtils {

    private ClipboardUtils() {
    }

    public interface ClipboardListener<T> {
        /**
         * @param code 1 = copied, 0 = failed
         */
        void onClipboard(int code, T text);
    }

    /**
     * Puts the text on the clipboard, then tells the listener (on the main thread).
     */
    public static void copyToClipboard(Context context, CharSequence text, ClipboardListener<CharSequence> listener) {
        int code = 0;
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
            code = 1;
        } catch (RuntimeException e) {
            LogUtils.e(e, "copyToClipboard");
        }
        if (listener == null) {
            return;
        }
        final int result = code;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onClipboard(result, text);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onClipboard(result, text));
        }
    }
}
