/*
 * Hosts the text-to-speech add screen. It closes at once when no user is signed in; otherwise it
 * shows a blank container and puts a TTSAddFragment in it.
 */
package cn.drabevex.queue.ui.tts;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;

public class TTSAddActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // After a restore the fragment manager brings back the earlier fragment, so only a fresh
        // start adds one and two copies never stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new TTSAddFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
