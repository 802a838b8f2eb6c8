/*
 * Shows the signed-in user's receive list and finishes at once when no user is present; it passes
 * the optional receiveState intent extra on to UserReceiveListFragment.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class UserReceiveListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this)==null){
            finish();
            return;
        }
        String receiveState = BundleUtils.getExtra(getIntent(), "receiveState", "");
        // Maps a null or empty result to "" so the fragment always receives a non-null string.
        if(TextUtils.isEmpty(receiveState)){
            receiveState = "";
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new UserReceiveListFragment().put("receiveState", receiveState))
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
