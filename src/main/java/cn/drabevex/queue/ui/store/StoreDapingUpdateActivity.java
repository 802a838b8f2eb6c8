/*
 * Opens the screen for changing a store's daping colors. It checks that a user is logged in and
 * that a store id is saved, then hosts StoreDapingUpdateFragment in a blank layout; failing either
 * check closes it, and a missing store id sends the user to StoreAddActivity.
 */
package cn.drabevex.queue.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserHelper;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.queue.R;

public class StoreDapingUpdateActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserHelper.getLoginUser(this) == null){
            finish();
            return;
        }
        // A store has to exist before its display colors can be changed
        if(TextUtils.isEmpty(StorePrefs.getStoreId(this))){
            ToastUtils.showRes(activity, R.string.store_add_first);
            startActivity(new Intent(activity, StoreAddActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);

        // commitNow runs the transaction synchronously, so the fragment is attached before
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreDapingUpdateFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
