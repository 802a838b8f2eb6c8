/*
 * Each helper looks up one view with findView. It acts only when the view is of the class it
 * needs, so a view of another class is skipped the same as a missing one. Getters return a
 * fallback in the same way: null, empty text or GONE. The Activity overloads search from the
 * window's decor view. setImageUrl loads images with Glide, tied to the activity passed in.
 */
package cn.drabevex.easyandroid.bind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;

/**
 * Finds a child view by id under a root and sets or reads one property of it; the id -1
 * (View.NO_ID) stands for the root itself. A missing view is skipped by the setters, so callers
 * need no null checks.
 */
public class ViewFindUtils {

    /**
     * T is inferred at the call site. If the view found is of another class, the
     * ClassCastException is thrown where the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        if (root == null) {
            return null;
        }
        // findViewById returns null when no view under root has the id. That null is what the
        // helpers skip.
        return (T) (id == View.NO_ID ? root : root.findViewById(id));
    }

    public static <T extends View> T getView(View root, int id) {
        // Same as findView.
        return findView(root, id);
    }

    /**
     * The window's root view, under which Activity.findViewById searches.
     */
    private static View root(Activity activity) {
        // A null activity gives a null root, which every helper treats as a missing view.
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    public static Object getTag(View root, int id) {
        View v = findView(root, id);
        // Null means either that no view was found or that the view has no tag; the caller cannot
        // tell which.
        return v == null ? null : v.getTag();
    }

    public static Object getTag(Activity activity, int id) {
        return getTag(root(activity), id);
    }

    public static void setTag(View root, int id, Object tag) {
        View v = findView(root, id);
        if (v != null) v.setTag(tag);
    }

    public static void setTag(Activity activity, int id, Object tag) {
        setTag(root(activity), id, tag);
    }

    public static CharSequence getText(View root, int id) {
        View v = findView(root, id);
        // A missing or non-text view gives "" rather than null, so the result can be used without
        // a null check.
        return v instanceof TextView ? ((TextView) v).getText() : "";
    }

    public static void setText(View root, int id, CharSequence text) {
        View v = findView(root, id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    public static void setText(View root, int id, int textRes) {
        View v = findView(root, id);
        if (v instanceof TextView) ((TextView) v).setText(textRes);
    }

    public static void setText(Activity activity, int id, CharSequence text) {
        setText(root(activity), id, text);
    }

    public static void setTextFt(View root, int id, CharSequence text) {
        // Passes straight through to setText with no change to the text.
        setText(root, id, text);
    }

    public static void append(View root, int id, CharSequence text) {
        View v = findView(root, id);
        if (v instanceof TextView) ((TextView) v).append(text);
    }

    public static void setHint(View root, int id, CharSequence hint) {
        View v = findView(root, id);
        if (v instanceof TextView) ((TextView) v).setHint(hint);
    }

    public static void setTextColorRes(View root, int id, int colorRes) {
        View v = findView(root, id);
        // The colour resource is resolved against the view's own context.
        if (v instanceof TextView) ((TextView) v).setTextColor(ContextCompat.getColor(v.getContext(), colorRes));
    }

    public static void setGravity(View root, int id, int gravity) {
        View v = findView(root, id);
        // Only these three classes take a gravity here; TextView covers its subclasses such as
        // Button and EditText. Any other view, such as a FrameLayout, is left unchanged.
        if (v instanceof TextView) ((TextView) v).setGravity(gravity);
        else if (v instanceof LinearLayout) ((LinearLayout) v).setGravity(gravity);
        else if (v instanceof RelativeLayout) ((RelativeLayout) v).setGravity(gravity);
    }

    public static void setVisible(View root, int id, boolean visible) {
        // false gives GONE, not INVISIBLE, so the view also gives up its space in the layout.
        setVisibility(root, id, visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisibility(View root, int id, int visibility) {
        View v = findView(root, id);
        if (v != null) v.setVisibility(visibility);
    }

    public static int getVisibility(View root, int id) {
        View v = findView(root, id);
        // A missing view reports GONE, the same as a hidden one.
        return v == null ? View.GONE : v.getVisibility();
    }

    public static void setSelected(View root, int id, boolean selected) {
        View v = findView(root, id);
        if (v != null) v.setSelected(selected);
    }

    public static void setChecked(View root, int id, boolean checked) {
        View v = findView(root, id);
        // Any Checkable works, so CheckBox, Switch and RadioButton are all covered.
        if (v instanceof Checkable) ((Checkable) v).setChecked(checked);
    }

    public static void setBackground(View root, int id, Drawable drawable) {
        View v = findView(root, id);
        if (v != null) v.setBackground(drawable);
    }

    public static void setBackgroundColor(View root, int id, int color) {
        View v = findView(root, id);
        if (v != null) v.setBackgroundColor(color);
    }

    public static void setBackgroundRes(View root, int id, int drawableRes) {
        View v = findView(root, id);
        if (v != null) v.setBackgroundResource(drawableRes);
    }

    public static void setImageResource(View root, int id, int drawableRes) {
        View v = findView(root, id);
        if (v instanceof ImageView) ((ImageView) v).setImageResource(drawableRes);
    }

    public static void setImageBitmap(View root, int id, Bitmap bitmap) {
        View v = findView(root, id);
        if (v instanceof ImageView) ((ImageView) v).setImageBitmap(bitmap);
    }

    public static void setImageUrl(View root, int id, Activity activity, String url) {
        // No placeholder, no circle and no rounded corners.
        setImageUrl(root, id, activity, url, 0, false, false, false, 0);
    }

    public static void setImageUrl(View root, int id, Activity activity, String url, int placeholder, boolean circle) {
        setImageUrl(root, id, activity, url, placeholder, circle, false, false, 0);
    }

    /**
     * Loads the URL into the ImageView with Glide: placeholder (0 = none) while loading and on
     * error, cropped to a circle or, with radiusDp > 0, to rounded corners. The two flags after
     * circle are not used.
     */
    public static void setImageUrl(View root, int id, Activity activity, String url, int placeholder, boolean circle, boolean unused1, boolean unused2, int radiusDp) {
        View v = findView(root, id);
        // Glide.with refuses a destroyed activity, so the load is skipped instead.
        if (!(v instanceof ImageView) || ActivityUtils.isDestroyed(activity)) {
            return;
        }
        RequestBuilder<Drawable> request = Glide.with(activity).load(url);
        if (placeholder != 0) {
            // The same drawable serves for the error case, so a URL that fails to load leaves the
            // placeholder showing.
            request = request.placeholder(placeholder).error(placeholder);
        }
        // circle wins over radiusDp. For example, circle true with radiusDp 8 gives a circle only.
        if (circle) {
            request = request.circleCrop();
        } else if (radiusDp > 0) {
            // CenterCrop first fills the view's box, then the corners are rounded. The radius is
            // turned into pixels by DimenUtils.dp2px.
            request = request.transform(new CenterCrop(), new RoundedCorners(DimenUtils.dp2px(activity, radiusDp)));
        }
        // into replaces any earlier Glide load into the same view, so a recycled view does not
        // show a stale image.
        request.into((ImageView) v);
    }

    /**
     * Max is set before progress because progress is clamped to the current max. In the other
     * order, 150 of 200 after an old max of 100 would show as full.
     */
    public static void setProgress(View root, int id, int progress, int max) {
        View v = findView(root, id);
        if (v instanceof ProgressBar) {
            ((ProgressBar) v).setMax(max);
            ((ProgressBar) v).setProgress(progress);
        }
    }

    public static void setOnClickListener(View root, int id, View.OnClickListener listener) {
        View v = findView(root, id);
        if (v != null) v.setOnClickListener(listener);
    }

    public static void setOnFocusChangeListener(View root, int id, View.OnFocusChangeListener listener) {
        View v = findView(root, id);
        if (v != null) v.setOnFocusChangeListener(listener);
    }

    public static void setOnCheckedChangeListener(View root, int id, CompoundButton.OnCheckedChangeListener listener) {
        View v = findView(root, id);
        // Only a CompoundButton has this listener, so a view that is just Checkable is skipped.
        if (v instanceof CompoundButton) ((CompoundButton) v).setOnCheckedChangeListener(listener);
    }
}
