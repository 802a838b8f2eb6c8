/*
 * Sets up the common list layout and links its parts. The adapter from createAdapter goes into the
 * recycler view, and the refresh layout calls onRefresh on a pull and onLoad at the end of the
 * list. onInitData starts the first load with the spinner showing. Each reply then passes through
 * onEventMainThread into the adapter, which updates the loading layout, the spinner and the list
 * from the code, message, list and page.
 */
package cn.drabevex.android.list;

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
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * A paged list screen (title bar, pull-to-refresh list, loading layout). Subclasses make the
 * adapter, load the pages in onRefresh/onLoad and hand each reply to onEventMainThread; the first
 * page is asked for when the screen first shows.
 */
public abstract class PagedListActivity<T> extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {

    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<T> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);
        mTitleBar.setLeftAction(new TitleBar.BackAction(this));

        // createAdapter runs after the views are found but before the subclass's own onCreate
        // code, so it must not rely on fields the subclass sets there.
        mAdapter = createAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    protected abstract CommonAdapter<T> createAdapter();

    @Override
    public void onInitData() {
        super.onInitData();
        mRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Shows one page of the reply (page 1 replaces the list).
     */
    public void onEventMainThread(EasyListEvent<T> event, int page) {
        // A reply can arrive after the screen has closed; it is dropped then so that no view of a
        // destroyed activity is touched.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The listener is a retry action the adapter can attach; it shows the spinner again and
        // restarts loading through onRefresh.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }
}
