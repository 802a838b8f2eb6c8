/*
 * Hosts the employee application screen. It closes when no user is signed in; otherwise it commits
 * an EmployeeApplyFragment into a blank container. Unlike the other store screens, it needs no
 * saved store id.
 */
package cn.drabevex.queue.ui.store.employee;

import android.os.Bundle;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class EmployeeApplyActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new EmployeeApplyFragment()).disallowAddToBackStack().disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
