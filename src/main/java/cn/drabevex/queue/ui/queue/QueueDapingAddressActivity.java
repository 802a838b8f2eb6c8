/*
 * Hosts the queue-level daping address screen only after three checks pass in order: a signed-in
 * user, a cached store id, and a non-empty "queueId" intent extra. If the store id is missing, it
 * shows a toast, opens StoreAddActivity and closes itself. Either other failure just closes it. On
 * success it fills a blank layout with a QueueDapingAddressFragment that carries the queue id as
 * its "queueId" argument.
 */
package cn.drabevex.queue.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.common.ExtraUtils;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreCache;

public class QueueDapingAddressActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserUtils.getCurrentUser(this) == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(StoreCache.getStoreId(this))) {
            ToastUtils.show(activity, R.string.store_add_first);
            startActivity(new Intent(activity, StoreAddActivity.class));
            finish();
            return;
        }
        String queueId = ExtraUtils.getStringExtra(getIntent(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }

        setContentView(R.layout.blank_activity);
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new QueueDapingAddressFragment().withArgument("queueId", queueId)).disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
