/*
 * Opens the store-choosing screen for a logged-in user and forwards the "single" intent extra to
 * StoreChooseFragment inside a blank container layout.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class StoreChooseActivity extends EasyActivity {
    public static final int REQUEST_CODE = 1301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            this.finish();
            return;
        }

        // Read with "1" passed as the fallback argument; an empty value finishes the activity
        // before any layout is set, so the fragment never receives it.
        String single = BundleUtils.getExtra(getIntent(), "single", "1");
        if (TextUtils.isEmpty(single)) {
            this.finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // Skipped on recreation, where the fragment manager restores the existing fragment
        // instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blank_activity, new StoreChooseFragment().put("single", single))
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        }
    }
}
