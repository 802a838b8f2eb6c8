/*
 * Entry screen for viewing one store's Wi-Fi details. It requires a signed-in user and a non-empty
 * "storeId" intent extra, finishing at once otherwise. It then hosts a StoreWiFiConnectFragment,
 * which receives the same id under the "storeId" argument key.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class StoreWiFiConnectActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(activity) == null) {
            activity.finish();
            return;
        }

        final String storeId = BundleUtils.getExtra(getIntent(), "storeId", "");
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }

        activity.setContentView(R.layout.blank_activity);
        // The fragment reads the id back from its arguments under this same key, so the two names
        // must stay in step.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreWiFiConnectFragment().put("storeId", storeId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
