package cn.drabevex.easyandroid.util.system;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * Language tag of the app's current locale, e.g. "zh-CN" or "en-US".
     */
    public static String getLanguage(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).toLanguageTag();
    }
}
