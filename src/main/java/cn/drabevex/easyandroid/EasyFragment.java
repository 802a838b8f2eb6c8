package cn.drabevex.easyandroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.res.ColorUtils;

/**
 * Base of the app's fragments. {@link #activity} is the host, {@link #view} the root view from
 * onCreateView. {@link #onInitData()} runs once, the first time the fragment is shown (resumed,
 * not hidden, visible to the user); {@link #hasInit} is set before it runs, so a subclass may
 * reset it to load again the next time it is shown.
 * The theme colours come from the String arguments of the same names and default to the host's.
 */
public class EasyFragment extends Fragment {
    public EasyActivity activity;
    public View view;
    public boolean hasInit = false;
    public String themeColor;
    public String buttonColor;
    public String viewBackground;
    public String viewTextColor;
    public String viewTextSecondColor;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof EasyActivity) {
            activity = (EasyActivity) context;
        }
        Bundle args = getArguments();
        themeColor = BundleUtils.getExtra(args, "themeColor", ColorUtils.colorToString(ContextCompat.getColor(context, R.color.titlebar_background)));
        buttonColor = BundleUtils.getExtra(args, "buttonColor", activity != null ? activity.buttonColor : ColorUtils.colorToString(ContextCompat.getColor(context, R.color.easy_action_color)));
        viewBackground = BundleUtils.getExtra(args, "viewBackground", activity != null ? activity.viewBackground : "#FFFFFF");
        viewTextColor = BundleUtils.getExtra(args, "viewTextColor", activity != null ? activity.viewTextColor : "#333333");
        viewTextSecondColor = BundleUtils.getExtra(args, "viewTextSecondColor", ColorUtils.colorToString(ContextCompat.getColor(context, R.color.easy_view_text_second_color)));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initWhenShown();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        initWhenShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        initWhenShown();
    }

    private void initWhenShown() {
        if (!hasInit && isResumed() && !isHidden() && getUserVisibleHint()) {
            hasInit = true;
            onInitData();
        }
    }

    /**
     * First load of the fragment; see the class comment for when it runs.
     */
    public void onInitData() {
    }

    /**
     * Puts a String argument (creating the arguments if needed) and returns this fragment, so a
     * host can write {@code new XFragment().put("k", v).put(..)}.
     */
    public EasyFragment put(String key, String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(key, value);
        return this;
    }

    public EasyFragment putExtra(String key, String value) {
        return put(key, value);
    }

    /**
     * Paints the view with the theme colour.
     */
    public void setThemeColor(int viewId) {
        ViewFindUtils.setBackgroundColor(view, viewId, Color.parseColor(themeColor));
    }

    /**
     * Gives each view a background of viewBackground, with corners of radius px when rounded.
     */
    public void setViewBackground(boolean rounded, int radius, int... viewIds) {
        for (int viewId : viewIds) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(viewBackground));
            drawable.setCornerRadius(rounded ? radius : 0);
            ViewFindUtils.setBackground(view, viewId, drawable);
        }
    }

    /**
     * Sets viewTextColor on each TextView.
     */
    public void setViewTextColor(int... viewIds) {
        for (int viewId : viewIds) {
            View textView = ViewFindUtils.findView(view, viewId);
            if (textView instanceof TextView) {
                ((TextView) textView).setTextColor(Color.parseColor(viewTextColor));
            }
        }
    }
}
