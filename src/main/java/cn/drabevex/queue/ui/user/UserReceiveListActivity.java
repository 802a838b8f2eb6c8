/*
 * Hosts the receive-list fragment in a blank layout and passes the intent's receiveState extra
 * through as a fragment argument. It closes at once when no user is logged in.
 */
package cn.drabevex.queue.ui.user;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.helper.ArgumentUtils;
import cn.drabevex.queue.R;

public class UserReceiveListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getLoginUser(this) == null) {
            finish();
            return;
        }

        String receiveState = ArgumentUtils.getStringExtra(getIntent(), "receiveState", "");
        // A null or empty extra becomes the empty string, which the fragment maps to its first
        // tab.
        if(TextUtils.isEmpty(receiveState)) {
            receiveState = "";
        }

        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new UserReceiveListFragment().putArgument("receiveState", receiveState)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
