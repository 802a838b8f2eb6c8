/*
 * Hosts StoreTransferFragment in a blank container, closing at once when no user is signed in or
 * no store id is stored.
 */
package cn.drabevex.queue.ui.store.transfer;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreTransferActivity extends EasyActivity {
    public static final int REQUEST_CODE = 1308;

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
        // Adds the fragment only on first creation; after recreation the restored fragment is kept
        // rather than replaced by a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreTransferFragment()).disallowAddToBackStack().disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
