/*
 * Shows a horizontal RecyclerView that snaps to one page at a time and can turn the pages on a
 * timer. setEasyBannerAdapter must come before setItems, which does nothing without an adapter;
 * with a CommonLoopAdapter, setItems also jumps to the middle of the endless rows. The timer is a
 * Runnable that posts itself again after each turn. startLoopWhenMultiple and onAttachedToWindow
 * post it, and onDetachedFromWindow removes it. onMeasure derives the height from the width when
 * both weights are set.
 */
package cn.drabevex.easyandroid.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonLoopAdapter;

/**
 * Banner carousel: one item per page, swiped sideways, fed by a CommonAdapter (a
 * CommonLoopAdapter repeats the items endlessly). setSquareWeight(w, h) makes the height
 * width * h / w; startLoopWhenMultiple(ms) turns the page every ms while there is more than one item.
 */
public class EasyBannerLayout extends FrameLayout {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected CommonAdapter<?> adapter;
    protected int widthWeight;
    protected int heightWeight;
    /**
     * Delay between page turns in milliseconds. It stays set after the view is detached, so
     * reattaching restarts the timer; 0 means no timer.
     */
    protected int loopInterval;

    protected final Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so the timer stops by itself once the list has one item or
            // none, without the callback being removed.
            if (adapter == null || adapter.getList().size() <= 1) {
                return;
            }
            int current = layoutManager.findFirstVisibleItemPosition();
            // With a CommonLoopAdapter the count is Integer.MAX_VALUE, so a next row nearly always
            // exists. With a plain adapter, the last page jumps back to the first without
            // animation.
            if (current + 1 < adapter.getItemCount()) {
                recyclerView.smoothScrollToPosition(current + 1);
            } else {
                recyclerView.scrollToPosition(0);
            }
            // Posts itself again, so a single post keeps the timer running until the callback is
            // removed.
            postDelayed(this, loopInterval);
        }
    };

    public EasyBannerLayout(Context context) {
        this(context, null);
    }

    public EasyBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Makes a fling stop on a single page instead of scrolling freely.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public <T> void setEasyBannerAdapter(CommonAdapter<T> adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    public <T> void setItems(List<T> items) {
        if (adapter == null) {
            return;
        }
        ((CommonAdapter<T>) adapter).setItems(items);
        int size = adapter.getList().size();
        if (adapter instanceof CommonLoopAdapter && size > 1) {
            // Start in the middle of the endless rows, on the first item, so both directions swipe.
            int middle = Integer.MAX_VALUE / 2;
            // With 3 items, middle is 1073741823, which 3 divides evenly. The start row is
            // therefore 1073741823, and 1073741823 % 3 = 0 gives the first item.
            recyclerView.scrollToPosition(middle - middle % size);
        }
    }

    public void setSquareWeight(int widthWeight, int heightWeight) {
        this.widthWeight = widthWeight;
        this.heightWeight = heightWeight;
        requestLayout();
    }

    public void startLoopWhenMultiple(int intervalMillis) {
        // Removing the callback first keeps repeated calls from stacking several timers.
        removeCallbacks(loopRunnable);
        loopInterval = intervalMillis;
        if (adapter != null && adapter.getList().size() > 1 && intervalMillis > 0) {
            postDelayed(loopRunnable, intervalMillis);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loopInterval > 0) {
            startLoopWhenMultiple(loopInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(loopRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthWeight > 0 && heightWeight > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Uses integer division: width 1080 with weights 16 and 9 gives 1080 * 9 / 16 = 607
            // px, measured exactly.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(width * heightWeight / widthWeight, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
