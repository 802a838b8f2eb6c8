package cn.drabevex.easyandroid.view.recyclerview.baseadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;

/**
 * Adapter of one item layout: subclasses fill each row in convert(holder, item, position).
 * It also keeps the paging state of a list screen (page, pageSize), see setPageItems.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    public EasyActivity activity;
    protected int layoutId;
    protected List<T> list = new ArrayList<T>();
    protected int page = 0;
    protected int pageSize = 20;

    public CommonAdapter(EasyActivity activity, int layoutId) {
        this(activity, layoutId, null);
    }

    public CommonAdapter(EasyActivity activity, int layoutId, List<T> list) {
        this.activity = activity;
        this.layoutId = layoutId;
        if (list != null) {
            this.list.addAll(list);
        }
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        convert(holder, getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public T getItem(int position) {
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    public List<T> getList() {
        return list;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setItems(List<T> items) {
        list.clear();
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        setItems(null);
    }

    /**
     * Applies one page of a list reply: stops the refresh and load-more indicators; with code 0
     * replaces the items (page 1) or appends them (later pages) and records the page (a page
     * shorter than the page size ends load-more, see RefreshLayout); an empty list then shows
     * the empty text in the loading layout, tapping it retries. A code other than 0 shows the
     * message there when the list is empty, else as a toast. loadingLayout may be null.
     */
    public void setPageItems(EasyActivity activity, LoadingLayout loadingLayout, RefreshLayout refreshLayout, RecyclerView recyclerView,
                             int code, String message, List<T> items, int page, View.OnClickListener onRetryClick) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
        }
        if (code == 0) {
            if (page <= 1) {
                list.clear();
            }
            if (items != null) {
                list.addAll(items);
            }
            this.page = page;
            notifyDataSetChanged();
        }
        if (loadingLayout != null && list.isEmpty()) {
            loadingLayout.showText(code == 0 ? activity.getString(R.string.easy_list_empty) : message, onRetryClick);
            return;
        }
        if (loadingLayout != null) {
            loadingLayout.hide();
        }
        if (code != 0) {
            ToastUtils.show(activity, message);
        }
    }
}
