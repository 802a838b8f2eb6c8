/*
 * Shows a web page in a screen. onCreate reads each launch extra with its own default and sets a
 * layout with a single container. On the first resume (see EasyActivity) onInitData fills that
 * container with an EasyWebFragment built from the fields. The Back key asks the fragment found in
 * that container to step back before the screen closes.
 */
package cn.drabevex.easyandroid;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.BundleUtils;

/**
 * Screen holding an EasyWebFragment. The extras of the same names fill the fields ("1"/"0"
 * switches), which onInitData hands to the fragment; subclasses may set them and build their own
 * fragment there instead. Back goes back in the page history first when canGoBack is "1".
 */
public class EasyWebActivity extends EasyActivity {
    public String title;
    public String url;
    public String showTitleBar;
    public String showBackAction;
    public String showBottomBar;
    public String secondAction;
    public String canChangeTitle;
    public String canGoBack;
    public String openClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        title = BundleUtils.getExtra(intent, "title", "");
        url = BundleUtils.getExtra(intent, "url", "");
        // Unless the launcher says otherwise, the title bar, back action, title change, page
        // history and outside links are on, and the bottom bar is off.
        showTitleBar = BundleUtils.getExtra(intent, "showTitleBar", "1");
        showBackAction = BundleUtils.getExtra(intent, "showBackAction", "1");
        showBottomBar = BundleUtils.getExtra(intent, "showBottomBar", "0");
        secondAction = BundleUtils.getExtra(intent, "secondAction", "");
        canChangeTitle = BundleUtils.getExtra(intent, "canChangeTitle", "1");
        canGoBack = BundleUtils.getExtra(intent, "canGoBack", "1");
        openClient = BundleUtils.getExtra(intent, "openClient", "1");
        // Comes after the fields are set, and also sets the inherited view field to the content
        // root.
        setContentView(R.layout.blank_activity);
    }

    @Override
    public void onInitData() {
        // replace swaps out any fragment already in the container, so a recreated screen does not
        // end up with two pages. commitNow runs the transaction at once, so the fragment exists
        // before a Back press looks it up. commitNow refuses a back-stack entry, which is why
        // disallowAddToBackStack is needed.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new EasyWebFragment()
                .put("title", title).put("url", url).put("showTitleBar", showTitleBar).put("showBackAction", showBackAction).put("showBottomBar", showBottomBar)
                .put("secondAction", secondAction).put("canChangeTitle", canChangeTitle).put("canGoBack", canGoBack).put("openClient", openClient)
        ).disallowAddToBackStack().commitNowAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.blank_activity);
        // goBack is false when canGoBack is not "1", when the page has no earlier entry, or when
        // the web view is missing. Only then does Back fall through.
        if (fragment instanceof EasyWebFragment && ((EasyWebFragment) fragment).goBack()) {
            return;
        }
        // The default behaviour closes the screen.
        super.onBackPressed();
    }
}
