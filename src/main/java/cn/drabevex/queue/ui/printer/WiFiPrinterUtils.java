package cn.drabevex.queue.ui.printer;

import android.app.Activity;

import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Per-store printer settings kept in preferences under the key paramName + "_" + type. For
 * example, name "printTimes" and store "12" give "printTimes_12". The int and boolean overloads
 * share that key space.
 */
public class WiFiPrinterUtils {

    public static void setWiFiConfig(Activity activity, String type, String paramName, int paramVal) {
        PreferencesUtils.set(activity, paramName + "_" + type, paramVal);
    }

    public static void setWiFiConfig(Activity activity, String type, String paramName, boolean paramVal) {
        PreferencesUtils.set(activity, paramName + "_" + type, paramVal);
    }

    public static int getWiFiConfig(Activity activity, String type, String paramName, int paramDefaultVal) {
        return PreferencesUtils.get(activity, paramName + "_" + type, paramDefaultVal);
    }

    public static boolean getWiFiConfig(Activity activity, String type, String paramName, boolean paramDefaultVal) {
        return PreferencesUtils.get(activity, paramName + "_" + type, paramDefaultVal);
    }
}
