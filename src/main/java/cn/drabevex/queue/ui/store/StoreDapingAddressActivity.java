/*
 * Hosts the store-level daping address screen once a user is signed in and a store id is cached.
 * With no user it just closes; with no store id it shows a toast, opens StoreAddActivity and
 * closes. No intent extras are read, because the fragment takes its store id from StoreCache.
 */
package cn.drabevex.queue.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.queue.R;

public class StoreDapingAddressActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserUtils.getCurrentUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreCache.getStoreId(this))) {
            ToastUtils.show(activity, R.string.store_add_first);
            startActivity(new Intent(activity, StoreAddActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDapingAddressFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
