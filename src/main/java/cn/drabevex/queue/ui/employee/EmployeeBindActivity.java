/*
 * Hosts EmployeeBindFragment for a signed-in user and closes at once otherwise; unlike the add and
 * list screens, it does not require a cached store id.
 */
package cn.drabevex.queue.ui.employee;

import android.os.Bundle;

import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.R;

public class EmployeeBindActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserUtils.getCurrentUser(this) == null) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);

        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new EmployeeBindFragment()).disallowAddToBackStack().disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
