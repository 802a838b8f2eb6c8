package cn.drabevex.easyandroid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.res.ColorUtils;


/**
 * Base of the app's screens. After setContentView, {@link #view} is the content root that the
 * screens search with ViewFindUtils. {@link #onInitData()} runs once, the first time the screen
 * resumes; {@link #hasInit} is set before it runs, so a subclass may reset it to load again on
 * the next resume.
 * The theme colours come from the launch extras of the same names, as colour strings.
 */
public class EasyActivity extends AppCompatActivity {
    public EasyActivity activity = this;
    public View view;
    public boolean hasInit = false;
    public String buttonColor;
    public String viewBackground;
    public String viewTextColor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The "button_color" preference wins over the theme's action colour.
        String defButtonColor = PreferencesUtils.get(this, "button_color", "");
        if (defButtonColor.isEmpty()) {
            defButtonColor = ColorUtils.colorToString(ContextCompat.getColor(this, R.color.easy_action_color));
        }
        buttonColor = BundleUtils.getExtra(intent, "buttonColor", defButtonColor);
        viewBackground = BundleUtils.getExtra(intent, "viewBackground", "#FFFFFF");
        viewTextColor = BundleUtils.getExtra(intent, "viewTextColor", "#333333");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        view = findViewById(android.R.id.content);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        view = findViewById(android.R.id.content);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        super.setContentView(contentView, params);
        view = findViewById(android.R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasInit) {
            hasInit = true;
            onInitData();
        }
    }

    /**
     * First load of the screen; see the class comment for when it runs.
     */
    public void onInitData() {
    }

    /**
     * Results of activities started with activity.startActivityForResult are handed on to the
     * fragments of this screen too, which check the request code themselves.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Closes the screen as the title bar's back button does.
     */
    public void onBackClick() {
        finish(R.anim.easy_hold, R.anim.easy_fade_out);
    }

    public void finish(int enterAnim, int exitAnim) {
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Colours the system navigation bar (callers pass Color.WHITE, also written -1, or the theme
     * colour); on a light colour the bar's buttons are drawn dark. The bottom bar of the screen
     * (bottomView) already sits above the navigation bar, so it needs no change.
     */
    public void setNavigationBar(int color, View bottomView, View unused) {
        getWindow().setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
