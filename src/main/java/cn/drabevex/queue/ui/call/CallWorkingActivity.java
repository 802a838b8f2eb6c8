/*
 * Opens the working screen for one queue once a user is logged in, a store is chosen and a queueId
 * extra is present; if any of these is missing it closes at once. Otherwise it places a
 * CallWorkingFragment, given that queueId, into a blank container.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

/**
 * 叫号-工作页
 */
public class CallWorkingActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null){
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))){
            finish();
            return;
        }
        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        if(TextUtils.isEmpty(queueId)){
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // commitNow attaches the fragment synchronously, and leaving out the back stack means Back
        // closes the activity rather than just removing the fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallWorkingFragment().put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
