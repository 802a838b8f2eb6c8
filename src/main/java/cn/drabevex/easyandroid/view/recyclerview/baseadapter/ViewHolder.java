/*
 * Holds one inflated row and offers chainable setters. Each setter finds a view by id inside this
 * row, mostly through ViewFindUtils, applies one change and returns the holder, so convert can
 * write holder.setText(...).setVisible(...).
 */
package cn.drabevex.easyandroid.view.recyclerview.baseadapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.easyandroid.bind.ViewFindUtils;

/**
 * Row holder with the find-and-set helpers of ViewFindUtils, relative to the row's view.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * The view type is picked by the caller's variable, as in TextView tv = holder.getView(id).
     */
    public <T extends View> T getView(int id) {
        return ViewFindUtils.findView(itemView, id);
    }

    public ViewHolder append(int id, CharSequence text) {
        ViewFindUtils.append(itemView, id, text);
        return this;
    }

    public ViewHolder setBackground(int id, Drawable drawable) {
        ViewFindUtils.setBackground(itemView, id, drawable);
        return this;
    }

    /**
     * Resource-id counterpart of setBackground.
     */
    public ViewHolder setBackgroundRes(int id, int drawableRes) {
        ViewFindUtils.setBackgroundRes(itemView, id, drawableRes);
        return this;
    }

    public ViewHolder setImageResource(int id, int drawableRes) {
        ViewFindUtils.setImageResource(itemView, id, drawableRes);
        return this;
    }

    public ViewHolder setImageUrl(int id, Activity activity, String url, int placeholder, boolean circle) {
        ViewFindUtils.setImageUrl(itemView, id, activity, url, placeholder, circle);
        return this;
    }

    /**
     * Passes every argument, unused1 and unused2 included, to ViewFindUtils unchanged, together
     * with radiusDp.
     */
    public ViewHolder setImageUrl(int id, Activity activity, String url, int placeholder, boolean circle, boolean unused1, boolean unused2, int radiusDp) {
        ViewFindUtils.setImageUrl(itemView, id, activity, url, placeholder, circle, unused1, unused2, radiusDp);
        return this;
    }

    public ViewHolder setOnClickListener(int id, View.OnClickListener listener) {
        ViewFindUtils.setOnClickListener(itemView, id, listener);
        return this;
    }

    public ViewHolder setOnTouchListener(int id, View.OnTouchListener listener) {
        View view = getView(id);
        // A missing view is skipped, so chaining continues.
        if (view != null) view.setOnTouchListener(listener);
        return this;
    }

    public ViewHolder setSelected(int id, boolean selected) {
        ViewFindUtils.setSelected(itemView, id, selected);
        return this;
    }

    public ViewHolder setText(int id, int textRes) {
        ViewFindUtils.setText(itemView, id, textRes);
        return this;
    }

    public ViewHolder setText(int id, CharSequence text) {
        ViewFindUtils.setText(itemView, id, text);
        return this;
    }

    public ViewHolder setTextColor(int id, int color) {
        View view = getView(id);
        // Takes a color value, not a resource id (see setTextColorRes). Views that are missing or
        // are not TextViews are left as they are.
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
        return this;
    }

    public ViewHolder setTextColorRes(int id, int colorRes) {
        ViewFindUtils.setTextColorRes(itemView, id, colorRes);
        return this;
    }

    /**
     * Delegates to setText, so both setTextFt overloads behave exactly like their setText
     * counterparts.
     */
    public ViewHolder setTextFt(int id, int textRes) {
        return setText(id, textRes);
    }

    public ViewHolder setTextFt(int id, CharSequence text) {
        return setText(id, text);
    }

    public ViewHolder setVisible(int id, boolean visible) {
        ViewFindUtils.setVisible(itemView, id, visible);
        return this;
    }
}
