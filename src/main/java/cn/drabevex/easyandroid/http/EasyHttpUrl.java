/*
 * Builds a GET address by appending encoded query parameters to the absolute form of a path and
 * gives it back as a string.
 */
package cn.drabevex.easyandroid.http;

import android.content.Context;

import cn.drabevex.easyandroid.util.character.URLEncoderUtils;

/**
 * Absolute GET URL of a server path with encoded query parameters.
 */
public class EasyHttpUrl {

    private final StringBuilder url;

    public EasyHttpUrl(Context context, String path) {
        url = new StringBuilder(EasyHttp.absolute(context, path));
    }

    public EasyHttpUrl param(String key, String value) {
        // The first parameter adds '?' and later ones add '&', so param("a","1").param("b","2")
        // appends "?a=1&b=2". If the path already contains '?', the first parameter uses '&'.
        url.append(url.indexOf("?") < 0 ? '?' : '&')
                .append(URLEncoderUtils.encode(key)).append('=').append(URLEncoderUtils.encode(value));
        return this;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
