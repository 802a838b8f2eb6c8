package cn.drabevex.easyandroid.view.recyclerview.baseadapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public <T extends View> T getView(int id) {
        return null;
    }

    public <T extends View> T findView(int id) {
        return getView(id);
    }

    public ViewHolder append(int id, CharSequence text) { return this; }
    public ViewHolder setBackground(int id, Drawable drawable) { return this; }
    public ViewHolder setBackgroundRes(int id, int drawableRes) { return this; }
    public ViewHolder setImageResource(int id, int drawableRes) { return this; }
    public ViewHolder setImageUrl(int id, Activity activity, String url, int placeholder, boolean circle) { return this; }
    public ViewHolder setImageUrl(int id, Activity activity, String url, int placeholder, boolean circle, boolean unused1, boolean unused2, int radiusDp) { return this; }
    public ViewHolder setOnClickListener(int id, View.OnClickListener listener) { return this; }
    public ViewHolder setOnTouchListener(int id, View.OnTouchListener listener) { return this; }
    public ViewHolder setSelected(int id, boolean selected) { return this; }
    public ViewHolder setText(int id, int textRes) { return this; }
    public ViewHolder setText(int id, CharSequence text) { return this; }
    public ViewHolder setTextColor(int id, int color) { return this; }
    public ViewHolder setTextColorRes(int id, int colorRes) { return this; }
    public ViewHolder setTextFt(int id, int textRes) { return this; }
    public ViewHolder setTextFt(int id, CharSequence text) { return this; }
    public ViewHolder setVisible(int id, boolean visible) { return this; }
}
