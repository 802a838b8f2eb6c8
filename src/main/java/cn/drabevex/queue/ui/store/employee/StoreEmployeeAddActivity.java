/*
 * Hosts the screen for finding a user and adding them as a store employee. It closes itself before
 * showing anything unless a user is signed in and a store id is stored. Otherwise it places the
 * add fragment into a blank container.
 */
package cn.drabevex.queue.ui.store.employee;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreEmployeeAddActivity extends EasyActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBase curUser = UserBaseUtils.getCurUser(this);
        if (curUser == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, so replacing it again would throw away the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreEmployeeAddFragment()).disallowAddToBackStack().disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
