package cn.drabevex.android.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Paged list of feedback messages. Subclasses load the pages in onRefresh/onLoad and hand each
 * reply to onEventMainThread; the first page is asked for when the screen first shows.
 */
public class FeedbackUserListActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {

    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<Feedback> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);
        mTitleBar.setTitle(R.string.feedback_user_list_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(this));

        mAdapter = new CommonAdapter<Feedback>(activity, R.layout.feedback_list_item) {
            @Override
            public void convert(ViewHolder holder, Feedback item, int position) {
                holder.setText(R.id.feedback_item_title, item.getTitle());
                holder.setText(R.id.feedback_item_content, item.getContent());
                holder.setText(R.id.feedback_item_info, item.getNickName() + "  " + item.getPhone() + "  " + item.getCreateTime());
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onInitData() {
        super.onInitData();
        mRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Loads page 1.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Loads the page after mAdapter.getPage().
     */
    @Override
    public void onLoad() {
    }

    /**
     * Shows one page of the reply (page 1 replaces the list).
     */
    public void onEventMainThread(EasyListEvent<Feedback> event, int page) {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }
}
