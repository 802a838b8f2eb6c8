/*
 * Opens only for a signed-in user with a non-empty store ID and finishes at once otherwise; when
 * both are present, it hosts ReceiveSelfFragment in the blank_activity container.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class ReceiveSelfActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this)==null){
            finish();
            return;
        }
        if(TextUtils.isEmpty(StoreUtils.getStoreId(this))){
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // commitNowAllowingStateLoss runs the replace synchronously, which requires the
        // transaction to stay off the back stack, as disallowAddToBackStack ensures.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ReceiveSelfFragment())
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
