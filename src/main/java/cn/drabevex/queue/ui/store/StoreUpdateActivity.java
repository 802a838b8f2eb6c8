/*
 * Hosts StoreUpdateFragment in a blank layout, and finishes at once when no user is signed in or
 * no current store id is stored.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class StoreUpdateActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null) {
            finish();
            // The return stops setContentView and the fragment commit from running on an activity
            // that is already finishing.
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // only on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreUpdateFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
