/*
 * Host screen for the flow status list of one receive within a queue. It closes itself unless
 * there is a logged-in user, a store id and non-empty "queueId" and "receiveId" extras. Otherwise
 * it mounts FlowStatusManageFragment into a blank layout, passing both ids as arguments.
 */
package cn.drabevex.queue.ui.queue.flow;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

/**
 * set flow status
 */
public class FlowStatusManageActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each guard below finishes and returns before any layout is set, so a failed check ends
        // the screen without showing anything.
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        String storeId = StoreUtils.getStoreId(this);
        if (TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }

        // BundleUtils falls back to "" when the extra is missing, so TextUtils.isEmpty covers both
        // an absent and an empty id.
        String QueueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if (TextUtils.isEmpty(QueueId)) {
            finish();
            return;
        }

        String receiveId = BundleUtils.getExtra(getIntent(), "receiveId", "");
        if (TextUtils.isEmpty(receiveId)) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);

        // commitNowAllowingStateLoss runs the replace at once and does not fail if state has
        // already been saved. The fragment reads the same two keys back from its arguments.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                (FlowStatusManageFragment) new FlowStatusManageFragment()
                        .put("queueId", QueueId)
                        .put("receiveId", receiveId))
                .disallowAddToBackStack().commitNowAllowingStateLoss();

    }

}
