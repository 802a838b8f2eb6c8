package cn.drabevex.easyandroid.view.swiperefreshlayout;

/**
 * Load-more callback of RefreshLayout: called when the list is scrolled near its end.
 */
public interface OnLoadListener {
    void onLoad();
}
