/*
 * Host screen for setting up the flow steps of one queue. It closes itself unless there is a
 * logged-in user, a store id and a non-empty "queueId" extra. Otherwise it mounts
 * FlowStepSettingFragment into a blank layout with that queue id as its only argument.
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
 * 流程进度设置
 */
public class FlowStepSettingActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        String storeId = StoreUtils.getStoreId(this);
        if (TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }

        // Unlike the status screen, no receive id is needed here, because steps belong to the
        // queue as a whole.
        String QueueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if (TextUtils.isEmpty(QueueId)) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);

        // The replace commits at once and does not fail if state has already been saved. It is not
        // added to the back stack, so back closes the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                (FlowStepSettingFragment) new FlowStepSettingFragment().put("queueId", QueueId))
                .disallowAddToBackStack().commitNowAllowingStateLoss();

    }

}
