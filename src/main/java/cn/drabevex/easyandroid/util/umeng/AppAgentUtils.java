package cn.drabevex.easyandroid.util.umeng;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK (not served): events are only written to the log.
 */
public final class AppAgentUtils {

    private AppAgentUtils() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d("AppAgent", eventId + " " + label);
    }
}
