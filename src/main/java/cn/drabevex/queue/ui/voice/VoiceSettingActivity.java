/*
 * Hosts the voice-text editor. It finishes at once when no user is signed in, or when no store id
 * is saved and the intent has no call_snap extra. Otherwise it passes the call_snap, voice and
 * queueId extras, each defaulting to an empty string, to a VoiceSettingFragment in a blank layout.
 */
package cn.drabevex.queue.ui.voice;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.queue.ui.store.StoreUtils;

public class VoiceSettingActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(this)) && !BundleUtils.hasExtra(getIntent(), "call_snap")) {
            finish();
            return;
        }

        String callSnap = BundleUtils.getExtra(getIntent(), "call_snap", "");
        String voice = BundleUtils.getExtra(getIntent(), "voice", "");
        String queueId = BundleUtils.getExtra(getIntent(), "queueId", "");
        setContentView(R.layout.blank_activity);
        // Only on first creation; after recreation the restored fragment keeps its arguments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new VoiceSettingFragment().put("call_snap", callSnap).put("voice", voice).put("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }
}
