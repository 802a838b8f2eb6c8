package cn.drabevex.easyandroid.view.loadinglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LoadingLayout extends FrameLayout {

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showLoadingText(String text) {
        setVisibility(VISIBLE);
    }

    public void showText(String text, View.OnClickListener listener) {
        setVisibility(VISIBLE);
    }

    public void showButton(String text, View.OnClickListener listener) {
        setVisibility(VISIBLE);
    }
}
