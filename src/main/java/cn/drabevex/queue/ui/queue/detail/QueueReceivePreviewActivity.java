/*
 * Opens the receive preview for one queue. It closes at once if no user is signed in or if the
 * launching intent has no non-empty queueId. Otherwise it fills a blank layout with a
 * QueueReceivePreviewFragment and passes the queueId on to it.
 */
package cn.drabevex.queue.ui.queue.detail;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class QueueReceivePreviewActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if(TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }

        // The fragment is committed synchronously and kept off the back stack, so it is attached
        // before onCreate returns, and pressing back leaves the activity.
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.blank_activity, new QueueReceivePreviewFragment().putExtra("queueId", queueId))
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
