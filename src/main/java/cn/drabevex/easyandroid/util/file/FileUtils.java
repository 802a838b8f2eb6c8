package cn.drabevex.easyandroid.util.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import cn.drabevex.easyandroid.util.LogUtils;

public final class FileUtils {

    private FileUtils() {
    }

    public static void copyFile(File source, File target) throws IOException {
        mkDirs(null, target.getParentFile());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * ACTION_VIEW Intent for the file, typed by its extension. The Uri comes from the FileProvider
     * with authority packageName + ".fileprovider" when the app declares one, else a file Uri.
     */
    public static Intent getFileIntent(Context context, File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void mkDirs(Context context, File dir) {
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtils.e("mkDirs failed: " + dir);
        }
    }

    /**
     * Whole asset file as UTF-8 text, "" when it cannot be read.
     */
    public static String readAssetsFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.e(e, "readAssetsFile " + name);
            return "";
        }
    }

    public static void writeTextFile(Context context, String text, File file) throws IOException {
        mkDirs(context, file.getParentFile());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
