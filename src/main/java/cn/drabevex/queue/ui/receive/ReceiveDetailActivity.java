/*
 * Opens the detail screen for one received entry. It closes at once when no user is logged in or
 * the "receiveId" extra is missing or empty, and otherwise hosts a ReceiveDetailFragment given
 * that id.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class ReceiveDetailActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            this.finish();
            return;
        }

        final String receiveId = BundleUtils.getExtra(getIntent(), "receiveId", "");
        if (TextUtils.isEmpty(receiveId)) {
            this.finish();
            return;
        }

        this.setContentView(R.layout.blank_activity);
        // The synchronous replace puts the fragment in place before onCreate returns, and because
        // the transaction is kept off the back stack, a back press leaves the activity.
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.blank_activity, new ReceiveDetailFragment().put("receiveId", receiveId))
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
