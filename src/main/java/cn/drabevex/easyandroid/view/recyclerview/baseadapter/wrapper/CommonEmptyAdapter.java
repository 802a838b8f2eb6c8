/*
 * Turns an empty list into a single row holding emptyView. showEmpty() drives the count, the view
 * type and whether binding runs, and setEmptyView refreshes the list so the change shows at once.
 */
package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;

/**
 * CommonAdapter that shows the empty view as its only row while there are no items.
 */
public abstract class CommonEmptyAdapter<T> extends CommonAdapter<T> {
    /**
     * A type distinct from the 0 of normal rows, so RecyclerView never recycles the empty row as
     * an item row.
     */
    protected static final int TYPE_EMPTY = 300000;
    protected View emptyView;

    public CommonEmptyAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public void setEmptyView(View view) {
        emptyView = view;
        notifyDataSetChanged();
    }

    protected boolean showEmpty() {
        return emptyView != null && list.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return showEmpty() ? TYPE_EMPTY : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            // A view can have only one parent, so it is detached first; that lets it go into a new
            // holder whenever RecyclerView creates one again.
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            return new ViewHolder(emptyView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The empty row has no item to convert.
        if (!showEmpty()) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return showEmpty() ? 1 : list.size();
    }
}
