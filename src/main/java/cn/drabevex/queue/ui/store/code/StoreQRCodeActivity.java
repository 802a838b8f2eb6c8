/*
 * Hosts StoreQRCodeFragment in a blank layout. It first requires a logged-in user and a non-empty
 * stored store id, and finishes before any layout is set if either is missing, so the fragment's
 * request always has a store id.
 */
package cn.drabevex.queue.ui.store.code;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreQRCodeActivity extends EasyActivity {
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

        // Committing now attaches the fragment before onCreate returns, and with no back-stack
        // entry Back closes the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.blank_activity, new StoreQRCodeFragment())
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
