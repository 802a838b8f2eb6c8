package cn.drabevex.easyandroid.view.loadinglayout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.R;

/**
 * Overlay over a screen's content, hidden until the code shows it: a spinner with a text, a
 * message that runs a listener on tap, or a button. hide() shows the content again.
 */
public class LoadingLayout extends FrameLayout {
    protected View progressView;
    protected TextView textView;
    protected TextView buttonView;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading_layout, this, true);
        progressView = findViewById(R.id.loading_layout_progress);
        textView = findViewById(R.id.loading_layout_text);
        buttonView = findViewById(R.id.loading_layout_button);
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.easy_view_background));
        }
        // Covers the content: touches do not reach the views below.
        setClickable(true);
        setVisibility(GONE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Spinner with the text ("" = spinner only).
     */
    public void showLoadingText(String text) {
        show(true, text, null, null);
    }

    /**
     * Message; the listener runs when the message (or the layout) is tapped.
     */
    public void showText(String text, View.OnClickListener listener) {
        show(false, text, null, listener);
    }

    /**
     * A button with the text; the listener runs when it is tapped.
     */
    public void showButton(String text, View.OnClickListener listener) {
        show(false, null, text, null);
        buttonView.setOnClickListener(listener);
    }

    protected void show(boolean progress, String text, String button, View.OnClickListener layoutListener) {
        progressView.setVisibility(progress ? VISIBLE : GONE);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        buttonView.setText(button);
        buttonView.setVisibility(button == null ? GONE : VISIBLE);
        setOnClickListener(layoutListener);
        // setOnClickListener(null) would make the overlay let touches through.
        setClickable(true);
        setVisibility(VISIBLE);
    }
}
