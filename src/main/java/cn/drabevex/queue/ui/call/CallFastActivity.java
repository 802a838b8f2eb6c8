/*
 * Fast-call entry screen. It closes at once unless a user is signed in and a store id is stored.
 * Otherwise it shows CallFastFragment inside a blank container layout.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallFastActivity extends EasyActivity {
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

        setContentView(R.layout.blank_activity);
        // The commit runs synchronously, so the fragment is attached before onCreate returns. No
        // queueId argument is put here, so the fragment learns its queue from the server reply.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallFastFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
