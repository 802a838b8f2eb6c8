/*
 * Opens a screen for one queue's large-screen settings. It closes at once when there is no current
 * user, no selected store id or no queueId extra. Otherwise it puts the settings fragment in a
 * blank layout and passes the queueId on to it.
 */
package cn.drabevex.queue.ui.queue.daping;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueDapingActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each check finishes and returns, so setContentView and the fragment transaction run only
        // when all three pass.
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Committing now places the fragment before onCreate returns, and with no back-stack
        // entry, Back closes the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new QueueDapingFragment().put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
