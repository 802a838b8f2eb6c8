/*
 * Hosts the store block-list screen with the same entry checks as the web-admin host. Without a
 * current user or with an empty store id, the activity finishes before any layout is set;
 * otherwise a StoreBlockListFragment fills the blank container.
 */
package cn.drabevex.queue.ui.store.block;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreBlockListActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreBlockListFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
