/*
 * Lists sixteen queue styles and lets the user either preview one or pick one and return it to the
 * caller. onCreate binds the shared list layout and builds an adapter whose rows show display
 * names. onInitData then loads nameArray into that adapter, or shows a no-network message with a
 * retry. The row's preview control opens StoreQueueStylePreviewActivity for that style, and
 * tapping the row itself returns the name and value with RESULT_OK. nameArray and valueArray are
 * matched by index, so they must keep the same length and order.
 */
package cn.drabevex.queue.ui.store.style;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreUtils;

import java.util.Arrays;

public class StoreQueueStyleChooseActivity extends EasyActivity {
    /**
     * Request code for callers that start this screen for a result, which carries the extras
     * queueStyleName and queueStyle.
     */
    public static final int REQUEST_CODE = 1307;

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    protected RecyclerView mRecyclerView;

    protected CommonAdapter<String> mAdapter;
    /**
     * Labels shown in the list, where entry i names the style valueArray[i].
     */
    protected String[] nameArray = new String[]{"基础样式1", "基础样式2", "基础样式3", "基础样式4", "基础样式5", "基础样式6", "基础样式7", "基础样式8",
            "基础样式9", "基础样式10", "基础样式11", "基础样式12", "基础样式13", "基础样式14", "基础样式15", "基础样式16"};
    /**
     * Style values used for preview and for the result, looked up by adapter position, so index i
     * must correspond to nameArray[i].
     */
    protected String[] valueArray = new String[]{"general1", "general2", "general3", "general4", "general5", "general6", "general7", "general8",
            "general9", "general10", "general11", "general12", "general13", "general14", "general15", "general16"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_list_recyclerview_activity);

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);

        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_add_queue_style_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Row text is the item string fed in from nameArray by onInitData, while both click
        // handlers look values up by position rather than from the item.
        mAdapter = new CommonAdapter<String>(activity, cn.drabevex.queue.R.layout.store_queue_style_choose_item) {
            @Override
            public void convert(ViewHolder holder, String queueStyle, int position) {
                holder.setText(cn.drabevex.queue.R.id.store_queue_style_choose_item_name, queueStyle);
                holder.setOnClickListener(cn.drabevex.queue.R.id.store_queue_style_choose_item_preview, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a store of its own, the preview uses store "2005"
                        String storeId = StoreUtils.getStoreId(activity);
                        if (TextUtils.isEmpty(StoreUtils.getStoreId(activity))) {
                            storeId = "2005";
                        }
                        // The row position indexes valueArray, e.g. the third row (position 2)
                        // previews general3.
                        String queueStyle = valueArray[position];
                        // storeId and queueStyle are the extras StoreQueueStylePreviewActivity
                        // reads, and that screen finishes at once if storeId is empty.
                        activity.startActivity(new Intent(activity, StoreQueueStylePreviewActivity.class)
                                .putExtra("storeId", storeId).putExtra("queueStyle", queueStyle).putExtra("queueStylePreview", "1"));
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns both label and value for the tapped row, e.g. position 0 gives
                        // queueStyleName nameArray[0] and queueStyle general1.
                        activity.setResult(RESULT_OK, new Intent().putExtra("queueStyleName", nameArray[position]).putExtra("queueStyle", valueArray[position]));
                        activity.finish(R.anim.easy_hold, R.anim.easy_hold);
                    }
                });
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onInitData() {
        // The list is static, but loading is still gated on connectivity; offline, the loading
        // layout shows a tip whose tap calls onInitData again.
        if (NetworkUtils.isConnected(activity)) {
            // Hands the full name list to the adapter in one call together with the loading,
            // refresh and list views, and the listener passed last re-runs onInitData.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, 0, "", Arrays.asList(nameArray), 1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInitData();
                }
            });
        } else {
            mLoadingLayout.showText(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInitData();
                }
            });
        }
    }
}
