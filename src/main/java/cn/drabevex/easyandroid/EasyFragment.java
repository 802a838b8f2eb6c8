package cn.drabevex.easyandroid;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class EasyFragment extends Fragment {
    public EasyActivity activity;
    public View view;
    public boolean hasInit = false;
    public String themeColor;
    public String buttonColor;
    public String viewBackground;
    public String viewTextColor;
    public String viewTextSecondColor;

    public void onInitData() {
    }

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

    public void setThemeColor(int viewId) {
    }

    public void setViewBackground(boolean rounded, int radius, int... viewIds) {
    }

    public void setViewTextColor(int... viewIds) {
    }
}
