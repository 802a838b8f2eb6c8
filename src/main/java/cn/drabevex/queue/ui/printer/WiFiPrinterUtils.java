package cn.drabevex.queue.ui.printer;

import android.app.Activity;

import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Per-store printer settings kept in preferences under the key paramName + "_" + storeId. For
 * example, name "printTimes" and store "12" give "printTimes_12". The int and boolean overloads
 * share that key space.
 */
public class WiFiPrinterUtils {

    public static void setWiFiConfig(Activity activity, String storeId, String paramName, int paramVal) {
        PreferencesUtils.set(activity, paramName + "_" + storeId, paramVal);
    }

    public static void setWiFiConfig(Activity activity, String storeId, String paramName, boolean paramVal) {
        PreferencesUtils.set(activity, paramName + "_" + storeId, paramVal);
    }

    public static int getWiFiConfig(Activity activity, String storeId, String paramName, int paramDefaultVal) {
        return PreferencesUtils.get(activity, paramName + "_" + storeId, paramDefaultVal);
    }

    public static boolean getWiFiConfig(Activity activity, String storeId, String paramName, boolean paramDefaultVal) {
        return PreferencesUtils.get(activity, paramName + "_" + storeId, paramDefaultVal);
    }
}
