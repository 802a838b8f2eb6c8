package cn.drabevex.easyandroid.http;

import android.text.TextUtils;

import cn.drabevex.easyandroid.util.character.URLEncoderUtils;
import cn.drabevex.easyandroid.util.encryption.MD5Utils;

/**
 * Signed parameters for QR code contents: "key=value[&timestamp=t]&xsign=s", where s is a keyed
 * MD5 of the value, the timestamp, the app package and the extra part. A scanner of the same app
 * checks s with checkXSign.
 */
public final class XSignUtils {

    private static final String KEY = "easyandroid-xsign";

    private XSignUtils() {
    }

    /**
     * @param timestamp milliseconds as text, or "" for contents that do not expire
     */
    public static String createXSignParams(String key, String value, String timestamp, String packageName, String extra) {
        StringBuilder params = new StringBuilder(URLEncoderUtils.encode(key)).append('=').append(URLEncoderUtils.encode(value));
        if (!TextUtils.isEmpty(timestamp)) {
            params.append("&timestamp=").append(URLEncoderUtils.encode(timestamp));
        }
        return params.append("&xsign=").append(xsign(value, timestamp, packageName, extra)).toString();
    }

    public static boolean checkXSign(String xsign, String value, String timestamp, String packageName, String extra) {
        return xsign != null && xsign.equalsIgnoreCase(xsign(value, timestamp, packageName, extra));
    }

    private static String xsign(String value, String timestamp, String packageName, String extra) {
        return MD5Utils.md5(KEY + "|" + nonNull(value) + "|" + nonNull(timestamp) + "|" + nonNull(packageName) + "|" + nonNull(extra));
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
