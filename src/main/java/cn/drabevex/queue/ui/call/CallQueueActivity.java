/*
 * Hosts CallQueueFragment for one queue. It finishes at once when there is no logged-in user, no
 * store id, or no "queueId" extra; otherwise it passes the id to the fragment as an argument.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallQueueActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null){
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if(TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Commits at once with commitNow, so the fragment is attached before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallQueueFragment().put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
