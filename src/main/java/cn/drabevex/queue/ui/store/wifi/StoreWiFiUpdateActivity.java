/*
 * Entry screen for editing the current store's Wi-Fi. It requires a signed-in user and a saved
 * store id, finishing otherwise, and then hosts StoreWiFiUpdateFragment.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreWiFiUpdateActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(activity) == null) {
            activity.finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(activity))) {
            activity.finish();
            return;
        }

        activity.setContentView(R.layout.blank_activity);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding it again would create a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreWiFiUpdateFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
