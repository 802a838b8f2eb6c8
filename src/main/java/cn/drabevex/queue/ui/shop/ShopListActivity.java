/*
 * Hosts ShopListFragment in a blank layout once a logged-in user is confirmed; the fragment's row
 * click stores the chosen shop and finishes this activity with RESULT_OK.
 */
package cn.drabevex.queue.ui.shop;

import android.os.Bundle;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;

public class ShopListActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserManager.getLoginUser(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ShopListFragment()).commitNowAllowingStateLoss();
    }

}
