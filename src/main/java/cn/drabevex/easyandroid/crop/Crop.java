/*
 * Wraps one Intent aimed at CropActivity and fills it through the chained calls, so asSquare has
 * to be called before start to have any effect. The package-visible extra keys are the names
 * CropActivity uses to read the source path and square flag and to write the output path.
 */
package cn.drabevex.easyandroid.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Image crop: Crop.of(context, source).asSquare().start(activity) opens CropActivity for result
 * with request code 10021; getOutputFilePath(data) is the cropped image file.
 */
public class Crop {

    private static final int REQUEST_CODE = 10021;
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_SQUARE = "square";
    static final String EXTRA_OUTPUT = "output";

    private final Intent intent;

    private Crop(Context context, File source) {
        // getAbsolutePath is called right away, so a null source throws NullPointerException here
        // rather than later in CropActivity.
        intent = new Intent(context, CropActivity.class).putExtra(EXTRA_SOURCE, source.getAbsolutePath());
    }

    public static Crop of(Context context, File source) {
        return new Crop(context, source);
    }

    public Crop asSquare() {
        intent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static String getOutputFilePath(Intent data) {
        // Null data gives null, as does a result that carries no output extra.
        return data == null ? null : data.getStringExtra(EXTRA_OUTPUT);
    }
}
