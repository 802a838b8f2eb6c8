/*
 * Splits a query string on '&' and each pair at its first '=', URL-decoding the key and value into
 * an ArrayMap.
 */
package cn.drabevex.easyandroid.util;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Parses "k=v&k2=v2" (or the query part of a URL) into a map of decoded values.
 */
public final class ArgsParseUtils {

    private ArgsParseUtils() {
    }

    public static ArrayMap<String, String> parseArgs(String args) {
        ArrayMap<String, String> map = new ArrayMap<>();
        // Null or empty input gives an empty map.
        if (TextUtils.isEmpty(args)) {
            return map;
        }
        int query = args.indexOf('?');
        // Everything up to and including the first '?' is dropped, so a full URL and a bare query
        // parse the same.
        if (query >= 0) {
            args = args.substring(query + 1);
        }
        for (String pair : args.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair with no '=' maps to "", and only the first '=' splits: "a=b=c" gives a →
            // "b=c". A repeated key keeps its last value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
