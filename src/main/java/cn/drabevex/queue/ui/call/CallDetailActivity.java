/*
 * Guards entry to a call detail screen for one queue, then hosts CallDetailFragment in a blank
 * layout. Checks run in order: no current user closes the activity, no saved shop shows a toast
 * and opens ShopAddActivity, and a missing queueId extra closes it.
 */
package cn.drabevex.queue.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopManager;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.util.ToastUtils;

public class CallDetailActivity extends EasyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserManager.getCurrentUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(ShopManager.getShopId(this))) {
            ToastUtils.show(this, R.string.shop_add_first);
            startActivity(new Intent(this, ShopAddActivity.class));
            finish();
            return;
        }

        String queueId = getIntent().getStringExtra("queueId");
        if (TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }
        setContentView(R.layout.blank_activity);
        // commitNowAllowingStateLoss attaches the fragment synchronously and does not throw if the
        // activity state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new CallDetailFragment().withArgument("queueId", queueId)).commitNowAllowingStateLoss();
    }
}
