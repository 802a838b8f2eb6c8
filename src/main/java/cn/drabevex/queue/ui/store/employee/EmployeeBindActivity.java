/*
 * Closes at once when no user is signed in; otherwise shows EmployeeBindFragment in a blank
 * container, committed immediately with no back stack entry.
 */
package cn.drabevex.queue.ui.store.employee;

import android.os.Bundle;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.R;

public class EmployeeBindActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new EmployeeBindFragment()).disallowAddToBackStack().disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
