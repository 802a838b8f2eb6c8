package cn.drabevex.easyandroid;

import android.content.Context;

import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * App-level settings.
 */
public final class EasyPreferences {

    private EasyPreferences() {
    }

    /**
     * Base URL of the server, without a trailing slash: the "server_url" preference, else the
     * system property queue.server.url, else this machine.
     */
    public static String getServerUrl(Context context) {
        String url = PreferencesUtils.get(context, "server_url", System.getProperty("queue.server.url", "http://127.0.0.1:8080"));
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The app-store review mode, which hides the VIP offers and lifts the VIP gating. Nothing in
     * this build switches it on: the server never sends it and there is no setting for it.
     */
    public static boolean isStoreVerify(Context context) {
        return false;
    }
}
