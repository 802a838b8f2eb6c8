/*
 * Opens the call flow for one queue. The screen closes at once if no user is signed in, no store
 * id is stored, or the intent carries no queueId. Otherwise CallFlowFragment is shown with that
 * queueId.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallFlowActivity extends EasyActivity {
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
        if(TextUtils.isEmpty(queueId)){
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        // The queueId is put into the fragment's arguments, where CallFlowFragment reads it in
        // onViewCreated. The commit runs synchronously, before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallFlowFragment().put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
