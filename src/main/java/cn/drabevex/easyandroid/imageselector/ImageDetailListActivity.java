/*
 * Builds its layout in code: a black vertical scroll list with one image per entry of the "image"
 * extra, each loaded by Glide and tied to this activity.
 */
package cn.drabevex.easyandroid.imageselector;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.drabevex.easyandroid.EasyActivity;

import com.bumptech.glide.Glide;

import cn.drabevex.easyandroid.util.BundleUtils;

/**
 * Full-screen viewer of the images in the extra "image" (one URL or path, or several separated by
 * commas), one under the other; a tap closes it.
 */
public class ImageDetailListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // A missing extra gives "" and no images. Entries are trimmed and blank ones skipped, so
        // "a.jpg, ,b.png" shows two images.
        for (String image : BundleUtils.getExtra(getIntent(), "image", "").split(",")) {
            if (TextUtils.isEmpty(image.trim())) {
                continue;
            }
            ImageView imageView = new ImageView(this);
            // Full width with wrap-content height. Adjusting bounds lets the height follow the
            // image's aspect ratio.
            imageView.setAdjustViewBounds(true);
            imageView.setOnClickListener(v -> finish());
            list.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(this).load(image.trim()).into(imageView);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.BLACK);
        // Stretches the list to the screen so the black background, and its tap-to-close, cover
        // the whole view even when the images are short.
        scrollView.setFillViewport(true);
        scrollView.setOnClickListener(v -> finish());
        scrollView.addView(list);
        setContentView(scrollView);
    }
}
