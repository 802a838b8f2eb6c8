/*
 * Shows a share-token prompt 500 ms after each resume, but only when a subclass overrides
 * isShareTokenEnabled to return true and the saved share_token_flag preference, defaulting to 1,
 * is nonzero.
 */
package cn.drabevex.android.sharetoken;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;

public class ShareTokenActivity extends EasyActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (isShareTokenEnabled() && PreferencesUtils.get(this, "share_token_flag", 1) != 0) {
            // Delay the share token check until the window is shown
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may be destroyed during the delay, so the prompt is skipped in
                    // that case.
                    if (ActivityUtils.isDestroyed(ShareTokenActivity.this)) {
                        return;
                    }
                    ShareTokenPrompt.show(ShareTokenActivity.this);
                }
            }, 500);
        }
    }

    public boolean isShareTokenEnabled() {
        return false;
    }
}
