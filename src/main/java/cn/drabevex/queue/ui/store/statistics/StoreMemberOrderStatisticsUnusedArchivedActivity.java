/*
 * Shows the same unused statistics limited to archived orders, without tabs or the recharge
 * section. It lets the parent build the screen and then overwrites the filters and headings. Its
 * onInitData loads once instead of building tabs.
 */
package cn.drabevex.queue.ui.store.statistics;

import android.os.Bundle;
import android.view.View;

import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.queue.R;

public class StoreMemberOrderStatisticsUnusedArchivedActivity extends StoreMemberOrderStatisticsUnusedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The filters are set after super.onCreate because the parent reads them from the intent
        // there. Replacing title0 also changes the titles used by the parent's tap targets.
        super.onCreate(savedInstanceState);
        renewed = "";
        expired = "";
        archived = "1";
        mTitleBar.setTitle(R.string.store_member_order_statistics_unused_archived);
        title0 = getString(R.string.store_member_order_statistics_unused_archived_t0);
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_recharge_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_recharge_title), title0));
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_order_title), title0));
        ViewFindUtils.setText(view, R.id.store_member_order_statistics_unused_total_order_type_title, String.format(activity.getString(R.string.store_member_order_statistics_unused_total_order_type_title), title0));
    }

    /**
     * Replaces the parent's tab setup, so no tab listener is attached and renewed stays "" for
     * every request.
     */
    @Override
    public void onInitData() {
        mTabLayout.setVisibility(View.GONE);
        ViewFindUtils.setVisible(view, R.id.store_member_order_statistics_unused_total_recharge_layout, false);
        onRefresh();
    }
}
