/*
 * Hosts UserStoreVipInfoFragment in a blank layout. The four intent extras are passed to the
 * fragment through put; missing extras become empty strings, except normalStrokeColor, which
 * defaults to #EEEEEE.
 */
package cn.drabevex.queue.ui.user;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.BundleUtils;

public class UserStoreVipInfoActivity extends EasyActivity {

    protected String from;
    protected String goodsType;
    protected String template;
    protected String normalStrokeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = BundleUtils.getExtra(getIntent(), "from", "");
        goodsType = BundleUtils.getExtra(getIntent(), "goodsType", "");
        template = BundleUtils.getExtra(getIntent(), "template", "");
        normalStrokeColor = BundleUtils.getExtra(getIntent(), "normalStrokeColor", "#EEEEEE");
        setContentView(R.layout.blank_activity);
        // The fragment is committed at once, with no back-stack entry and with state loss allowed.
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity, new UserStoreVipInfoFragment().put("from", from).put("goodsType", goodsType).put("template", template).put("normalStrokeColor", normalStrokeColor))
                .disallowAddToBackStack().commitNowAllowingStateLoss();
    }

}
