package cn.drabevex.easyandroid.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.drabevex.easyandroid.EasyActivity;

import java.io.File;

import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.file.CacheUtils;
import cn.drabevex.easyandroid.util.image.ImageUtils;

/**
 * Crops the source image (to its centre square when asked), scaled down to at most 1024 px a side,
 * writes it as a JPEG cache file and returns RESULT_OK with its path; RESULT_CANCELED when the
 * source cannot be read.
 */
public class CropActivity extends EasyActivity {

    private static final int MAX_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(Crop.EXTRA_SOURCE);
        Bitmap bitmap = source == null ? null : decode(source);
        if (bitmap == null) {
            LogUtils.e("crop: cannot read " + source);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIZE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIZE / longest, bitmap.getHeight() * MAX_SIZE / longest, true);
        }
        File output = new File(CacheUtils.getCacheTmpDir(this), "crop_" + System.currentTimeMillis() + ".jpg");
        ImageUtils.saveToFile(bitmap, output.getAbsolutePath(), 90);
        setResult(RESULT_OK, new Intent().putExtra(Crop.EXTRA_OUTPUT, output.getAbsolutePath()));
        finish();
    }

    /** Decodes the file, sub-sampled so that neither side is far above MAX_SIZE. */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
