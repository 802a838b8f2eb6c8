/*
 * Hosts StoreChangeFragment in a blank container layout once a current user is confirmed, using
 * the same pattern as the add screen.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class StoreChangeActivity extends EasyActivity {
    public static final int REQUEST_CODE = 1300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current user the activity finishes and returns before any layout is set.
        if (UserBaseUtils.getCurUser(this) == null) {
            this.finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blank_activity, new StoreChangeFragment())
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        }
    }
}
