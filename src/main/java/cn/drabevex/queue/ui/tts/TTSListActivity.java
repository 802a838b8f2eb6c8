/*
 * Hosts TTSListFragment in a blank container, but only for a logged-in user. It passes on the
 * intent's "type" extra, which defaults to "manage".
 */
package cn.drabevex.queue.ui.tts;

import android.os.Bundle;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class TTSListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String type = BundleUtils.getExtra(getIntent(), "type", "manage");
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        // The synchronous commit makes the fragment exist at once, and with no back stack, Back
        // closes the activity.
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new TTSListFragment().put("type", type)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
