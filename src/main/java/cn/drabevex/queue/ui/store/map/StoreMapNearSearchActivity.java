/*
 * Opens the nearby-store map search for a city and keyword by placing StoreMapNearSearchFragment
 * in a blank container. It closes at once when no user is signed in or when the city or keyword
 * extra is empty. Latitude and longitude may be empty and are passed to the fragment as given.
 */
package cn.drabevex.queue.ui.store.map;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class StoreMapNearSearchActivity extends EasyActivity {

    public static final int REQUEST_CODE = 1305;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login check comes after super.onCreate, and returning early leaves no layout set on
        // a screen that is already finishing.
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String city = BundleUtils.getExtra(getIntent(), "city", "");
        String latitude = BundleUtils.getExtra(getIntent(), "latitude", "");
        String longitude =  BundleUtils.getExtra(getIntent(), "longitude", "");
        String keyword =  BundleUtils.getExtra(getIntent(), "keyword", "");
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(keyword)) {
            finish();
            return;
        }
        // The content view must be set before the transaction so that the R.id.blank_activity
        // container exists.
        setContentView(R.layout.blank_activity);
        // When the activity is recreated, the fragment manager restores the earlier fragment, so
        // adding one again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreMapNearSearchFragment()
                    .put("city", city).put("latitude", latitude).put("longitude", longitude)
                    .put("keyword", keyword)
            ).disallowAddToBackStack().commitNowAllowingStateLoss();
        }
    }

}
