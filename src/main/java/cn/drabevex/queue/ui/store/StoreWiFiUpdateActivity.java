/*
 * Hosts StoreWiFiUpdateFragment behind the same checks as the Wi-Fi code screen. A missing user
 * closes it. A missing store id shows a hint, opens StoreAddActivity and closes.
 */
package cn.drabevex.queue.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.queue.R;

/**
 * 更新商户wifi账号密码
 */

public class StoreWiFiUpdateActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserUtils.getCurrentUser(this) == null) {
            finish(); return;
        }

        // 需要先添加店铺
        if (TextUtils.isEmpty(StoreCache.getStoreId(this))) {
            ToastUtils.show(activity, R.string.store_add_first);
            startActivity(new Intent(activity, StoreAddActivity.class));
            finish(); return;
        }

        setContentView(R.layout.blank_activity);
        // With no back-stack entry, back finishes the activity. commitNow attaches the fragment
        // synchronously, so it exists as soon as onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new StoreWiFiUpdateFragment())
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
