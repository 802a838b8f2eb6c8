/*
 * Opens the store QR code screen by hosting StoreQrCodeFragment, but only once a user is signed in
 * and a store id is cached. Without a user it just closes; without a store it shows a toast, opens
 * StoreAddActivity and closes.
 */
package cn.drabevex.queue.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.queue.R;

public class StoreQrCodeActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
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
        // commitNowAllowingStateLoss runs the replace at once and does not throw if state was
        // already saved; no back stack entry is added.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreQrCodeFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
