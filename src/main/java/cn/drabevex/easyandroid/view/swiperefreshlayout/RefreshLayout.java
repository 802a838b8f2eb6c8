package cn.drabevex.easyandroid.view.swiperefreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout {
    protected boolean loading = false;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadListener(RecyclerView recyclerView, OnLoadListener listener) {
    }

    public void setRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}
