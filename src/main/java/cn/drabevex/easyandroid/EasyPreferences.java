package cn.drabevex.easyandroid;

import android.content.Context;

public final class EasyPreferences {

    private EasyPreferences() {
    }

    public static String getServerUrl(Context context) {
        return System.getProperty("queue.server.url", "http://127.0.0.1:8080");
    }

    public static boolean isStoreVerify(Context context) {
        return false;
    }
}
