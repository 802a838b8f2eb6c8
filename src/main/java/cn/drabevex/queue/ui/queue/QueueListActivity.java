/*
 * Hosts the queue list screen. It finishes at once unless a user is signed in and a store id is
 * set. Otherwise it puts a QueueListFragment into a blank layout and passes on the intent's
 * "action" extra, which is empty when absent.
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueListActivity extends EasyActivity {

    public static final int REQUEST_CODE = 1101;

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
        String action = BundleUtils.getExtra(getIntent(), "action", "");
        action = !TextUtils.isEmpty(action) ? action : "";
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        // The replace is committed synchronously, so the fragment is attached before onCreate
        // returns, and the commit is allowed even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new QueueListFragment()
                .put("action", action)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
