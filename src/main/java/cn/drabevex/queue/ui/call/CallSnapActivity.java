/*
 * Hosts CallSnapFragment, but only for a logged-in user; with no user it finishes at once.
 */
package cn.drabevex.queue.ui.call;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class CallSnapActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null){
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // Adds the fragment only on first creation, so after recreation the restored fragment is
        // kept and no second copy is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallSnapFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }

}
