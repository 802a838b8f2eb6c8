/*
 * Same guard as the speaker chooser: without a current user or a store id, the activity finishes
 * before any layout is set. Otherwise it puts SpeakerSettingFragment into the blank container.
 */
package cn.drabevex.queue.ui.voice;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

/**
 * <pre>
 *     desc   : 参数设置
 * </pre>
 */
public class SpeakerSettingActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(SpeakerSettingActivity.this) == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(SpeakerSettingActivity.this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);

        // commitNowAllowingStateLoss attaches the fragment synchronously, even if state was
        // already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new SpeakerSettingFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
