package cn.drabevex.easyandroid.view.swiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;

/**
 * Pull to refresh plus load more: when the RecyclerView given to setOnLoadListener is scrolled
 * to within two rows of its end, onLoad() runs, unless a load or a refresh is going on or the
 * list has no more pages. A CommonAdapter has no more pages once a page came back shorter than
 * its page size (fewer items than page * pageSize).
 */
public class RefreshLayout extends SwipeRefreshLayout {
    protected boolean loading = false;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Marks a load of more items as going on (true) or over (false).
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadListener(final RecyclerView recyclerView, final OnLoadListener listener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || loading || isRefreshing() || listener == null) {
                    return;
                }
                RecyclerView.Adapter<?> adapter = rv.getAdapter();
                if (!(rv.getLayoutManager() instanceof LinearLayoutManager) || adapter == null) {
                    return;
                }
                int last = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
                if (last < adapter.getItemCount() - 2 || !hasMore(adapter)) {
                    return;
                }
                loading = true;
                listener.onLoad();
            }
        });
    }

    protected boolean hasMore(RecyclerView.Adapter<?> adapter) {
        if (adapter instanceof CommonAdapter) {
            CommonAdapter<?> commonAdapter = (CommonAdapter<?>) adapter;
            return commonAdapter.getList().size() >= commonAdapter.getPage() * commonAdapter.getPageSize();
        }
        return true;
    }

    public void setRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}
