/*
 * Downloads a URL in one blocking call to a named file, writing through a temporary ".part" file
 * that is renamed into place once the copy is complete.
 */
package cn.drabevex.easyandroid.http.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.file.FileUtils;
import okhttp3.Request;
import okhttp3.Response;

public final class FileDownloadUtils {

    private FileDownloadUtils() {
    }

    /**
     * Downloads the URL (blocking) to dir/fileName and returns the file, or null on failure (a
     * partly written file is removed).
     */
    public static File saveFile(Context context, String url, String dir, String fileName) {
        File file = new File(dir, fileName);
        // Bytes go to this name first, so the final name appears only after the copy has finished.
        File part = new File(dir, fileName + ".part");
        FileUtils.mkDirs(context, file.getParentFile());
        try (Response response = EasyHttp.client().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                LogUtils.e("download HTTP " + response.code() + " " + url);
                return null;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                FileUtils.copy(in, out);
            }
            // Since && binds before ||, an existing target that cannot be deleted fails here.
            // Otherwise the rename decides.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                LogUtils.e("download rename failed " + file);
                return null;
            }
            return file;
        } catch (Exception e) {
            LogUtils.e(e, "download " + url);
            // Removes the partial file after any exception. The returned null tells the caller not
            // to use dir/fileName.
            part.delete();
            return null;
        }
    }
}
