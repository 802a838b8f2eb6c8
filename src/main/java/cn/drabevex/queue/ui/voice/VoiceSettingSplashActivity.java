/*
 * Voice-settings menu that needs a signed-in user and a stored store id, and finishes otherwise.
 * It opens four screens: the store-wide text editor seeded with StoreUtils.getVoice, the call-snap
 * editor seeded with the call_snap_voice preference, the queue manager with action "voice", and
 * the speaker settings. The editors are started without a result, so onResume rereads both saved
 * texts to show edits on return.
 */
package cn.drabevex.queue.ui.voice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class VoiceSettingSplashActivity extends EasyActivity {
    TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        // Checked here as well, although VoiceSettingActivity would let call-snap mode through
        // without a store id.
        if (TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
            finish();
            return;
        }

        setContentView(R.layout.voice_setting_splash_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.voice_setting_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_splash_item_setting_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, VoiceSettingActivity.class).putExtra("voice", StoreUtils.getVoice(activity)));
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_splash_item_snap_setting_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty call_snap puts VoiceSettingFragment in local-only mode; "1" serves
                // only as a marker.
                activity.startActivity(new Intent(activity, VoiceSettingActivity.class).putExtra("voice", PreferencesUtils.get(activity, "call_snap_voice", "")).putExtra("call_snap", "1"));
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_splash_item_queue_voice_setting, v -> {
            activity.startActivity(new Intent(activity, QueueManageActivity.class).putExtra("action", "voice"));
        });
        // The label is built in code as the speaker-settings title followed by ">".
        ViewFindUtils.setText(view, R.id.voice_setting_splash_item_speaker_setting, activity.getString(R.string.speaker_setting_title) + ">");
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_splash_item_speaker_setting, v -> {
            activity.startActivity(new Intent(activity, SpeakerSettingActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen. An empty saved text shows the R.string.empty
        // placeholder instead of a blank line. Each value is read twice, once for the test and
        // once for display.
        ViewFindUtils.setText(view, R.id.voice_setting_splash_item_setting_voice, TextUtils.isEmpty(StoreUtils.getVoice(activity)) ? activity.getString(R.string.empty) : StoreUtils.getVoice(activity));
        ViewFindUtils.setText(view, R.id.voice_setting_splash_item_snap_setting_voice, TextUtils.isEmpty(PreferencesUtils.get(activity, "call_snap_voice", "")) ? activity.getString(R.string.empty) : PreferencesUtils.get(activity, "call_snap_voice", ""));
    }
}
