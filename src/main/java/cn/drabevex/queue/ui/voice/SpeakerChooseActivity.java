/*
 * Screen for choosing a speaker. It closes at once when no current user is stored or the store id
 * is empty. Otherwise it hosts SpeakerChooseFragment in a blank container.
 */
package cn.drabevex.queue.ui.voice;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

public class SpeakerChooseActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(SpeakerChooseActivity.this) == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(SpeakerChooseActivity.this))) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);

        // The commit runs now and skips the back stack, so the fragment is attached before
        // onCreate returns and Back leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new SpeakerChooseFragment()).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
