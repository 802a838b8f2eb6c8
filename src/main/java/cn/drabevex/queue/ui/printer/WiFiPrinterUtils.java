package cn.drabevex.queue.ui.printer;

import android.app.Activity;

import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Settings of one printer type kept in preferences under the key paramName + "_" + type. For
 * example, name "printTimes" and type "wifi_ticket" give "printTimes_wifi_ticket". The int and
 * boolean overloads share that key space.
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
