/*
 * Hosts ReceiveEditFragment for one ticket, and closes at once when no user is signed in or no
 * "receiveId" extra is given.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class ReceiveEditActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String receiveId = BundleUtils.getExtra(this.getIntent(), "receiveId", "");
        // An absent extra defaults to the empty string, so this single check covers both a missing
        // and an empty id.
        if(TextUtils.isEmpty(receiveId)) {
            finish();
            return;
        }
        this.setContentView(R.layout.blank_activity);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new ReceiveEditFragment().put("receiveId", receiveId)).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
