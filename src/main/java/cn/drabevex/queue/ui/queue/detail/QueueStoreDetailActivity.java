/*
 * Opens the detail screen for one store. It closes at once if no user is signed in or if the
 * intent's storeId is empty; queueStyle is read too but may be empty. Otherwise it sets its
 * layout, titles the bar and gives it a back action. It then places a QueueStoreDetailFragment in
 * the frame and forwards both storeId and queueStyle to it.
 */
package cn.drabevex.queue.ui.queue.detail;

import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

public class QueueStoreDetailActivity extends EasyActivity {

    protected TitleBar mTitleBar;
    protected String storeId;
    protected String queueStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserBaseUtils.getCurUser(this) == null) {
            finish();
            return;
        }

        storeId = BundleUtils.getExtra(getIntent(), "storeId", "");
        queueStyle = BundleUtils.getExtra(getIntent(), "queueStyle", "");

        if(TextUtils.isEmpty(storeId)) {
            finish();
            return;
        }

        setContentView(R.layout.queue_store_detail_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.queue_store_detail_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The fragment is committed synchronously and kept off the back stack, so back closes the
        // activity and does not just remove the fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.queue_store_detail_framelayout, new QueueStoreDetailFragment().putExtra("storeId", storeId).putExtra("queueStyle", queueStyle))
                .disallowAddToBackStack()
                .commitNowAllowingStateLoss();
    }
}
