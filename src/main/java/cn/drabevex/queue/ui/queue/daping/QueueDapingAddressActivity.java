/*
 * Shows the address page for one queue's display screen. On creation it finishes at once unless a
 * user is logged in, a store id is saved and the launching intent carries a non-empty queueId. It
 * then puts a QueueDapingAddressFragment, given that queueId, into a blank container.
 */
package cn.drabevex.queue.ui.queue.daping;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.drabevex.android.user.UserHelper;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.helper.BundleUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHelper;

/**
 * 取号大屏地址页面
 * 字段
 * queueId
 */
public class QueueDapingAddressActivity extends EasyActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测最新登陆用户信息
        if (UserHelper.getLoginUser(this) == null) {
            finish();
            return;
        } else if (TextUtils.isEmpty(StoreHelper.getStoreId(this))) {
            // 未选择店铺，返回
            finish();
            return;
        }
        // A missing extra falls back to the empty string, which the check below handles the same
        // as an empty value.
        String queueId = BundleUtils.getIntentString(getIntent(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            finish();
            return;
        }
        // The layout is inflated only after every check passes; the fragment is committed at once
        // and kept off the back stack, so Back leaves the activity.
        setContentView(R.layout.blank_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.blank_activity, new QueueDapingAddressFragment().putArgs("queueId", queueId))
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
