/*
 * Opens the Wi-Fi code screen only when UserBaseUtils.getCurUser returns a user and the store id
 * is non-empty. Otherwise it finishes before any layout is set. When both checks pass it fills a
 * blank container with StoreWiFiCodeFragment.
 */
package cn.drabevex.queue.ui.store.wifi;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreWiFiCodeActivity extends EasyActivity {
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
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The commit runs immediately and stays off the back stack. The fragment therefore exists
        // once onCreate returns, and back closes the activity instead of emptying the container.
        fragmentTransaction.replace(cn.drabevex.android.R.id.blank_activity, new StoreWiFiCodeFragment())
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
