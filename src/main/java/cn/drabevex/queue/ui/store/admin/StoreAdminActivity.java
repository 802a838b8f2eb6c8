/*
 * Hosts the store admin screen. It closes at once when no user is signed in or no store id is
 * saved; otherwise it puts a StoreAdminFragment into a blank container layout.
 */
package cn.drabevex.queue.ui.store.admin;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreAdminActivity extends EasyActivity {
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
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        // commitNow runs the transaction before onCreate returns. Nothing is added to the back
        // stack, and the commit is allowed even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new StoreAdminFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
