/*
 * Hosts EmployeeListFragment under the same guards as the add screen: no signed-in user closes it
 * silently, and a missing cached store id shows the store_add_first prompt, opens StoreAddActivity
 * and closes this activity.
 */
package cn.drabevex.queue.ui.employee;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreCache;

public class EmployeeListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserUtils.getCurrentUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreCache.getStoreId(this))) {
            ToastUtils.toastRes(activity, R.string.store_add_first);
            startActivity(new Intent(activity, StoreAddActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);

        // The commit runs synchronously and stays off the back stack, so the list is attached when
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new EmployeeListFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
