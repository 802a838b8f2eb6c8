/*
 * Hosts StoreAddFragment in a blank container layout, but only when a current user exists;
 * otherwise the activity closes at once.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class StoreAddActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            this.finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // A restored activity already has its fragment re-added by the fragment manager, so adding
        // it again here would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blank_activity, new StoreAddFragment())
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        }
    }
}
