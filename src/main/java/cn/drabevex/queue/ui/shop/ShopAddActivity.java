/*
 * Activity that shows ShopAddFragment inside the blank layout and calls finish when UserManager
 * returns no user.
 */
package cn.drabevex.queue.ui.shop;

import android.os.Bundle;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;

import com.yuanhang.easyandroid.EasyActivity;

public class ShopAddActivity extends EasyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(UserManager.getUser(this) == null) {
			finish();
		}
		setContentView(R.layout.blank_activity);
		// Commits at once, and does not throw if the state was already saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new ShopAddFragment()).commitNowAllowingStateLoss();
	}

}
