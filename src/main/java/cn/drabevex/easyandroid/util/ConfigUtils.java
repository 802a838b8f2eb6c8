package cn.drabevex.easyandroid.util;

import android.content.Context;

import cn.drabevex.easyandroid.util.res.ResourceUtils;

/**
 * App configuration strings. Each key is the string resource "easy_config_" + key
 * (res/values/easy_config.xml); an unknown key reads as "".
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    public static String getConfig(Context context, String key) {
        int id = ResourceUtils.getStringId(context, "easy_config_" + key);
        return id == 0 ? "" : context.getString(id);
    }
}
