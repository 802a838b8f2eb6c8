/*
 * Hosts the daping address screen: it closes at once when no user is signed in or no store id is
 * stored, and otherwise places StoreDapingAddressFragment into a blank container layout.
 */
package cn.drabevex.queue.ui.store.daping;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHelper;

public class StoreDapingAddressActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreHelper.getStoreId(this))){
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Committed immediately and without a back stack entry, so Back closes the activity
        // instead of removing the fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDapingAddressFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
