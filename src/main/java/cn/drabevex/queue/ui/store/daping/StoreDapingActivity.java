/*
 * Hosts the store daping settings screen. It closes at once if no user is logged in or no store id
 * is stored. Otherwise it fills a blank layout with StoreDapingFragment, and REQUEST_CODE tags the
 * style chooser's result.
 */
package cn.drabevex.queue.ui.store.daping;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreDapingActivity extends EasyActivity {
    public static final int REQUEST_CODE = 1302;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null){
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))){
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Because the fragment is committed synchronously and not added to the back stack, Back
        // closes the activity directly.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDapingFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
