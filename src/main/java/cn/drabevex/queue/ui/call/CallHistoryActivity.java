/*
 * Opens the call history for a queue after checking that a user is signed in and a store id is
 * stored, closing otherwise. Unlike the flow screen, an empty queueId is passed on rather than
 * rejected.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallHistoryActivity extends EasyActivity {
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

        final String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");

        setContentView(R.layout.blank_activity);
        // Adds the fragment only on first creation. After recreation the FragmentManager restores
        // it, and replacing again would swap the restored fragment for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallHistoryFragment().put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
