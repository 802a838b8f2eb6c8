package cn.drabevex.easyandroid.util.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.ToastUtils;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Opens a map app at the point (a "geo:" Intent), or tells that none is installed. The type
     * (which map app) is not used: the system chooser picks the app.
     */
    public static void goToMapApp(Context context, String address, double latitude, double longitude, int type) {
        String label = address == null ? "" : "(" + Uri.encode(address) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label));
        if (ActivityUtils.hasIntentActivity(context, intent)) {
            context.startActivity(intent);
        } else {
            ToastUtils.show(context, R.string.easy_map_not_install);
        }
    }
}
