package cn.drabevex.easyandroid.util.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True when some installed app can handle the Intent.
     */
    public static boolean hasIntentActivity(Context context, Intent intent) {
        return intent != null && !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * True when the activity is null, finishing or destroyed: its views must not be touched.
     */
    public static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
