/*
 * Opens the queue edit screen. It finishes at once if no user is signed in, no store id is set, or
 * the "queueId" extra is empty. Otherwise it places a QueueUpdateFragment carrying that queueId in
 * the blank container.
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueUpdateActivity extends EasyActivity {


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

        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if(TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so a second copy is not placed on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.blank_activity, new QueueUpdateFragment().put("queueId", queueId))
                    .disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
