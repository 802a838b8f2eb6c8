package cn.drabevex.easyandroid.util.umeng;

import android.content.Context;

import cn.drabevex.easyandroid.util.system.PackageManagerUtils;

/**
 * Distribution channel from the application meta-data "UMENG_CHANNEL".
 */
public final class ChannelUtils {

    private ChannelUtils() {
    }

    public static boolean isChannelGoogle(Context context) {
        return "google".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(context, "UMENG_CHANNEL"));
    }

    public static boolean isChannelHuawei(Context context) {
        return "huawei".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(context, "UMENG_CHANNEL"));
    }
}
