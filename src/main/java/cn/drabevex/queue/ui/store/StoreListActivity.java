/*
 * Opens the store list for a logged-in user: it finishes at once when no login user is found,
 * otherwise it puts a StoreListFragment into a blank container with an immediate commit kept off
 * the back stack.
 */
package cn.drabevex.queue.ui.store;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.drabevex.android.user.UserHelper;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.queue.R;

/**
 * 店铺列表
 */
public class StoreListActivity extends EasyActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测最后登陆用户信息
        if (UserHelper.getLoginUser(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.blank_activity, new StoreListFragment())
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
