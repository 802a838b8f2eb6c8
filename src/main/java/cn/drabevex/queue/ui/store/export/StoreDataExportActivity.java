/*
 * Opens the store data export screen, closing at once unless a user is signed in and a store id is
 * set, then placing the export fragment in a blank layout.
 */
package cn.drabevex.queue.ui.store.export;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreDataExportActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(UserBaseUtils.getCurUser(this)==null){
            finish();
            return;
        }

        // TextUtils.isEmpty treats both null and "" as no store selected.
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))){
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);

        // Replace swaps out any fragment restored after recreation, and commitNow attaches it
        // before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDataExportFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
