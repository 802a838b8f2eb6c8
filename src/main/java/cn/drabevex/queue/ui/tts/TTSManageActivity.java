/*
 * Hosts the voice-text list for a signed-in user and finishes at once when there is none. It
 * passes the intent's "type" extra, or "manage" when it is absent, to a TTSManageFragment placed
 * in a blank container.
 */
package cn.drabevex.queue.ui.tts;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class TTSManageActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String type = BundleUtils.getExtra(getIntent(), "type", "manage");
        setContentView(R.layout.blank_activity);
        // This runs on every onCreate, restores included, and commits at once so the fragment is
        // attached before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new TTSManageFragment().put("type", type)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
