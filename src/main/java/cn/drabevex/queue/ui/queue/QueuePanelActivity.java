/*
 * Hosts QueuePanelFragment for one queue after three checks in order: a current user, a stored
 * shop id and a non-empty "queueId" extra. Without a shop it shows a toast and opens
 * ShopAddActivity. Any failed check finishes the activity before a layout is set.
 */
package cn.drabevex.queue.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopManager;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.helper.ToastUtils;

public class QueuePanelActivity extends EasyActivity {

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
        // The fragment is attached synchronously and given the id as its "queueId" argument.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new QueuePanelFragment().putArgument("queueId", queueId)).commitNowAllowingStateLoss();
    }
}
