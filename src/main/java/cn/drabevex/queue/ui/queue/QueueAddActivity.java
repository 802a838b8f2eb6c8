/*
 * Hosts QueueAddFragment in a blank layout, but only when a user is logged in and a store id is
 * set. Otherwise it finishes at once without setting a layout.
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueAddActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard it and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blank_activity, new QueueAddFragment())
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        }
    }
}
