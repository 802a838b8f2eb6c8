/*
 * Saves a bitmap as a PNG in the shared image collection through MediaStore and reports the
 * outcome with a toast. The short overload supplies the default success text and a Pictures
 * subfolder named after the app, then calls the full one. The full method inserts a row first and
 * streams the PNG into the uri it gets back. On Android Q and later it clears the pending flag
 * only after the bytes are written, and any exception deletes the row again.
 */
package cn.drabevex.queue.ui.store.code;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;

import java.io.OutputStream;

public class AlbumUtils {
    public static void saveBitmapToAlbum(Context context, Bitmap bitmap, String displayName) {
        saveBitmapToAlbum(context, bitmap, displayName, context.getString(R.string.social_save_image_success), "Pictures/" + context.getString(R.string.app_name));
    }

    public static void saveBitmapToAlbum(Context context, Bitmap bitmap, String displayName, String successMessage, String saveDirectory) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // DATE_ADDED is kept in seconds, so milliseconds are divided by 1000: 12345678 ms becomes
        // 12345.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, TextUtils.isEmpty(saveDirectory) ? ("Pictures/" + context.getString(R.string.app_name)) : saveDirectory);
            // A pending row can't be read by other apps while the file is still being written.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing first makes the update change only IS_PENDING, leaving name, type and
                // path as inserted.
                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, contentValues, null, null);
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            ToastUtils.show(context, TextUtils.isEmpty(successMessage) ? context.getString(R.string.social_save_image_success) : successMessage);
        } catch (Exception e) {
            LogUtils.e(e, e.getMessage());
            if (uri != null) {
                try {
                    // Deleting the inserted row keeps an empty or half-written entry out of the
                    // gallery.
                    resolver.delete(uri, null, null);
                } catch (Exception deleteException) {
                    LogUtils.e(deleteException, deleteException.getMessage());
                }
            }
            ToastUtils.show(context, "Failed to save image");
        }
    }
}
