/*
 * Hosts CallMixedFragment in a blank layout. It closes at once when there is no logged-in user or
 * no current store id.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallMixedActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未登录时
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        // 无商家时
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // commitNow attaches the fragment synchronously inside onCreate, allows state loss and
        // adds nothing to the back stack, so back closes the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallMixedFragment()
        ).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
