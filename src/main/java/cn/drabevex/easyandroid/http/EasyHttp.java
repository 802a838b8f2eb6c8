package cn.drabevex.easyandroid.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import cn.drabevex.easyandroid.EasyPreferences;
import okhttp3.OkHttpClient;

/**
 * Entry of the HTTP client: form POSTs and URLs relative to the server base URL.
 */
public final class EasyHttp {

    private static OkHttpClient client;

    private EasyHttp() {
    }

    public static EasyHttpPost post(Context context) {
        return new EasyHttpPost(context);
    }

    public static EasyHttpUrl url(Context context, String path) {
        return new EasyHttpUrl(context, path);
    }

    /**
     * The one OkHttp client of the app.
     */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Server base URL + path; a path that is already an absolute URL stays as it is.
     */
    static String absolute(Context context, String path) {
        if (path == null) {
            path = "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return EasyPreferences.getServerUrl(context) + (path.isEmpty() || path.startsWith("/") ? "" : "/") + path;
    }
}
