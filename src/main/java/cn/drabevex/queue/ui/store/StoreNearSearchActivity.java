/*
 * Shows a store search screen for a signed-in user. It reads a city and a keyword from the
 * launching intent and hands both to the search fragment. It closes at once when there is no
 * current user or either value is empty.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class StoreNearSearchActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        // Both extras default to an empty string, so a missing extra and an empty one are treated
        // alike. Either way the activity ends before any layout is set.
        String city = BundleUtils.getExtra(getIntent(), "city", "");
        String keyword = BundleUtils.getExtra(getIntent(), "keyword", "");
        if(TextUtils.isEmpty(city) || TextUtils.isEmpty(keyword)) {
            finish();
            return;
        }
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new StoreNearSearchFragment().put("city",city).put("keyword", keyword)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
