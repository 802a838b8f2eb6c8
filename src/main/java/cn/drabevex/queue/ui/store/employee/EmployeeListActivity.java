/*
 * Shows EmployeeListFragment in a blank layout. The activity finishes at once, without setting a
 * layout, when no user is logged in or no store id is saved.
 */
package cn.drabevex.queue.ui.store.employee;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class EmployeeListActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null){
            finish();
            return;
        }

        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))){
            finish();
            return;
        }

        setContentView(cn.drabevex.android.R.layout.blank_activity);
        // The fragment is committed immediately, with no back-stack entry, and the commit is
        // allowed even after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new EmployeeListFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
