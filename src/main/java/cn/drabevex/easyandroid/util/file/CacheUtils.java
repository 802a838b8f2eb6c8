package cn.drabevex.easyandroid.util.file;

import android.content.Context;

import java.io.File;

/**
 * Directories under the app's cache dir: "files" for downloads, "tmp" for exports and screenshots.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    public static String getCacheFileDir(Context context) {
        return dir(context, "files");
    }

    public static String getCacheTmpDir(Context context) {
        return dir(context, "tmp");
    }

    private static String dir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        FileUtils.mkDirs(context, dir);
        return dir.getAbsolutePath();
    }
}
