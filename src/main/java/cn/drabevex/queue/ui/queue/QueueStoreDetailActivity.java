/*
 * Hosts the store detail screen. It finishes unless a user is signed in and a non-empty "storeId"
 * extra is present. Otherwise it places a QueueStoreDetailFragment in a blank layout, passing
 * storeId plus the "queueStyle" and "queueStylePreview" extras, which default to empty strings.
 */
package cn.drabevex.queue.ui.queue;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class QueueStoreDetailActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }
        String storeId = BundleUtils.getExtra(getIntent(), "storeId", "");
        String queueStyle = BundleUtils.getExtra(getIntent(), "queueStyle", "");
        String queueStylePreview = BundleUtils.getExtra(getIntent(), "queueStylePreview", "");
        if (TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }
        setContentView(cn.drabevex.android.R.layout.blank_activity);
        // Committed synchronously, so the fragment is attached before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(cn.drabevex.android.R.id.blank_activity, new QueueStoreDetailFragment()
                .putExtra("storeId", storeId).putExtra("queueStyle", queueStyle).putExtra("queueStylePreview", queueStylePreview))
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }
}
