package cn.drabevex.easyandroid.imageselector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.file.CacheUtils;
import cn.drabevex.easyandroid.util.file.FileUtils;

/**
 * Image picking through the system picker: create().start(activity) opens it for result with
 * request code 10041; getSelectFilePathList(context, data) gives the picked images as local files
 * (content is copied into the cache dir).
 * <p>
 * The system picker grants access to what the user picks, so no storage permission is asked and
 * the ask-alert settings are kept for callers only.
 */
public class ImageSelector {

    public static final int REQUEST_CODE = 10041;

    private ImageSelector() {
    }

    public static ImageSelector create() {
        return new ImageSelector();
    }

    public ImageSelector askAlertShowOnce(boolean showOnce) {
        return this;
    }

    public ImageSelector askAlertContentImage(String content) {
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static ArrayList<String> getSelectFilePathList(Context context, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                addPath(context, paths, clipData.getItemAt(i).getUri());
            }
        } else {
            addPath(context, paths, data.getData());
        }
        return paths;
    }

    private static void addPath(Context context, ArrayList<String> paths, Uri uri) {
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            paths.add(uri.getPath());
            return;
        }
        File file = new File(CacheUtils.getCacheTmpDir(context), "select_" + System.currentTimeMillis() + "_" + paths.size() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            FileUtils.copy(in, out);
            paths.add(file.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.e(e, "select " + uri);
        }
    }
}
