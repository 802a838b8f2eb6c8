/*
 * Lays out rows as headers, then items, then footers. getItemViewType gives each header and footer
 * its own type, and onCreateViewHolder maps the type back to that view.
 */
package cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;

/**
 * CommonAdapter with header views above the items and footer views below them. convert gets the
 * item's position in the list (headers not counted).
 */
public abstract class CommonHeaderFooterAdapter<T> extends CommonAdapter<T> {
    protected static final int TYPE_HEADER = 100000;
    protected static final int TYPE_FOOTER = 200000;
    protected List<View> headerViews = new ArrayList<View>();
    protected List<View> footerViews = new ArrayList<View>();

    public CommonHeaderFooterAdapter(EasyActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public CommonHeaderFooterAdapter(EasyActivity activity, int layoutId, List<T> list) {
        super(activity, layoutId, list);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        // Refreshes every row, since every later position shifts by one.
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            // With 2 headers, 5 items and 1 footer: positions 0 and 1 get 100000 and 100001,
            // positions 2 to 6 get 0, and position 7 gets 200000.
            return TYPE_HEADER + position;
        }
        if (position >= headerViews.size() + list.size()) {
            return TYPE_FOOTER + position - headerViews.size() - list.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Footer types are checked first because they are also at or above TYPE_HEADER.
        if (viewType >= TYPE_FOOTER) {
            return new ViewHolder(footerViews.get(viewType - TYPE_FOOTER));
        }
        if (viewType >= TYPE_HEADER) {
            return new ViewHolder(headerViews.get(viewType - TYPE_HEADER));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Header and footer rows hold fixed views and are not bound.
        if (getItemViewType(position) == 0) {
            // Shifts past the headers: with 2 headers, position 3 binds list item 1.
            super.onBindViewHolder(holder, position - headerViews.size());
        }
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + list.size() + footerViews.size();
    }
}
