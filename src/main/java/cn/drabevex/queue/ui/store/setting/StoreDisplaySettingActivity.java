/*
 * Shows the store display-settings screen, but only when a user is signed in and a store id is
 * set; otherwise the activity finishes at once. It inflates a blank container and places the
 * settings fragment into it.
 */
package cn.drabevex.queue.ui.store.setting;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreDisplaySettingActivity extends EasyActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // The commit runs synchronously and skips the back stack, so pressing back leaves the
        // activity instead of emptying the container first.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDisplaySettingFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
