/*
 * Hosts QueueManageFragment in a blank container, but only when a user is signed in and a store id
 * is available; otherwise it finishes immediately. The optional "action" extra is forwarded to the
 * fragment and defaults to "".
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueManageActivity extends EasyActivity {
    public static final int REQUEST_CODE = 1203;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String storeId = StoreUtils.getStoreId(this);
        if(TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }

        String action = BundleUtils.getExtra(getIntent(), "action", "");
        action = TextUtils.isEmpty(action) ? "" : action;

        setContentView(R.layout.blank_activity);
        // Unlike QueueUpdateActivity, this replaces the fragment on every onCreate, including
        // after recreation. It commits synchronously and adds no back-stack entry.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.blank_activity, new QueueManageFragment().put("action", action))
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
