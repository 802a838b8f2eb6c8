/*
 * Lists the user's stores page by page with a search box in the title bar; tapping a store saves
 * it as the current store and closes the activity with RESULT_OK. onResume, search-box edits and
 * the keyboard search action all go through onRefresh, which loads page 1 for the current text and
 * cancels the previous page-1 request. Scrolling for more calls onLoadMore, which requests the
 * page after the adapter's current one. Both paths end in showStoreResult, which shows a login
 * prompt when there is no current user, passes non-empty or later-page results to the adapter, and
 * empties the list when page 1 returns nothing.
 */
package cn.drabevex.queue.ui.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserHelper;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.BindHelper;
import cn.drabevex.easyandroid.helper.app.AppStateUtils;
import cn.drabevex.easyandroid.helper.image.ImageHelper;
import cn.drabevex.easyandroid.http.model.ListResult;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.umeng.UmengEvent;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadMoreListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreListFragment extends EasyFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, TextWatcher {
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StoreListAdapter adapter;

    private TitleBar titleBar;
    private EditText searchEdit;
    /**
     * Handle of the latest page-1 request, kept so a newer search can cancel it before its result
     * arrives; load-more requests are not tracked here.
     */
    private io.reactivex.rxjava3.disposables.Disposable searchDisposable;

    @SuppressLint("CheckResult")
    @Override
    public void onLoadMore() {
        if (AppStateUtils.isUnavailable(activity)) {
            return;
        }
        refreshLayout.setRefreshing(true);
        // Asks for the page after the adapter's current one. A failure is passed on with that same
        // page index and no data, so the stores already loaded are kept.
        StoreApi.getStoreList(activity, searchEdit.getText().toString(), adapter.getPageSize(), adapter.getPage() + 1)
                .observeToEasyList(Store.class)
                .subscribe((Consumer<ListResult<Store>>) result ->
                        showStoreResult(result, adapter.getPage() + 1), throwable -> showStoreResult(new ListResult<>(-1, throwable.getMessage(), null, null), adapter.getPage() + 1));
    }

    /**
     * pageIndex is the page that was requested, not a value read from the result; all three
     * loading indicators are cleared before any check, so none is left showing when the method
     * returns early.
     */
    public void showStoreResult(ListResult<Store> result, int pageIndex) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        loadingLayout.hide();
        if (AppStateUtils.isUnavailable(activity)) {
            return;
        }
        // A missing current user takes priority over any data: the result is dropped and the
        // layout shows a prompt that starts UserLoginActivity when tapped.
        if (UserHelper.getCurUser(activity, false) == null) {
            loadingLayout.showMessage(activity.getString(R.string.tips_login_first), view -> {
                UmengEvent.onEvent(activity, "STORE_LIST", "TIPS_LOGIN_FIRST");
                startActivity(new Intent(activity, UserLoginActivity.class));
            });
        } else if ((result.data != null && result.data.size() > 0) || pageIndex != 1) {
            // The last argument is a view callback that logs LIST_EMPTY and reloads from page 1.
            adapter.handleResult(activity, loadingLayout, refreshLayout, recyclerView, result.code, result.message, result.data, pageIndex, view -> {
                UmengEvent.onEvent(activity, "STORE_LIST", "LIST_EMPTY");
                onRefresh();
            });
        } else {
            adapter.setItems(null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_list_fragment, container, false);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        if (AppStateUtils.isUnavailable(activity)) {
            return;
        }
        refreshLayout.setRefreshing(true);

        // Disposing the earlier page-1 request stops its result from being delivered, so an older
        // search cannot replace the list after a newer one has started.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        // The search text is read when the request is sent, and the page is always 1 with the
        // adapter's page size, so the list starts over for the text now in the box.
        searchDisposable = StoreApi.getStoreList(activity, searchEdit.getText().toString(), adapter.getPageSize(), 1)
                .observeToEasyList(Store.class)
                .subscribe((Consumer<ListResult<Store>>) result ->
                        showStoreResult(result, 1), throwable ->
                        showStoreResult(new ListResult<>(-1, throwable.getMessage(), null, null), 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads on resume unless the fragment is marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        if (UserHelper.getCurUser(activity, false) == null) {
            this.loadingLayout.showMessage(activity.getString(R.string.tips_login_first), view -> {
                UmengEvent.onEvent(activity, "STORE_LIST", "TIPS_LOGIN_FIRST");
                // This prompt opens the login screen through EasyTypeAction by class name, while
                // the prompt in showStoreResult starts UserLoginActivity directly.
                EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
            });
        } else {
            this.loadingLayout.hide();
            // With a user present, each visible resume reloads page 1, so the list is fetched
            // again after returning from another screen such as store creation.
            onRefresh();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty or whitespace-only text counts as no search: a running page-1 request is cancelled
        // and the list cleared instead of loading every store. Any other change reloads page 1 at
        // once with no delay between keystrokes, and onRefresh's cancellation keeps only the
        // newest request.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.toString().trim()) || s.length() <= 0) {
            if (searchDisposable != null && !searchDisposable.isDisposed()) {
                searchDisposable.dispose();
                // The spinner is stopped only when a request was cancelled here, because that
                // request's result will no longer arrive to stop it.
                refreshLayout.setRefreshing(false);
            }
            adapter.clear();
        } else {
            onRefresh();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingLayout = BindHelper.findView(view, R.id.loading_layout);
        refreshLayout = BindHelper.findView(view, R.id.refresh_layout);
        recyclerView = BindHelper.findView(view, R.id.swipe_target);
        titleBar = BindHelper.findView(view, R.id.titlebar);
        this.titleBar.setTitle(R.string.store_list_title);
        this.titleBar.setLeftAction(new TitleBar.BackAction(activity));

        this.searchEdit = (EditText) this.titleBar.setCenterEditText("2", null);
        this.searchEdit.setPadding(this.searchEdit.getPaddingLeft(), 0, 2 * this.searchEdit.getPaddingRight(), 0);
        this.searchEdit.addTextChangedListener(this);
        this.searchEdit.setHint(R.string.store_list_search_hint);
        this.searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.searchEdit.setCursorVisible(true);
        this.searchEdit.setTag(R.string.app_name, "0");
        this.searchEdit.setSelection(this.searchEdit.getText().length());
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The search key reloads page 1 even though typing already did; returning false
                // leaves the action unconsumed, so the editor's own handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        // 添加店铺
        BindHelper.setOnClickListener(view, R.id.store_list_add, click -> {
            // Without a logged-in user, tapping add does nothing.
            if (UserHelper.getLoginUser(activity) != null) {
                startActivity(new Intent(activity, StoreAddActivity.class));
            }
        });

        adapter = new StoreListAdapter(activity);
        // Each request, from refresh or load-more, asks for 100 stores per page.
        adapter.setPageSize(100);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        // Load-more is tied to this recycler and calls onLoadMore; pull-to-refresh calls
        // onRefresh.
        refreshLayout.setLoadMoreListener(recyclerView, this);
    }

    /**
     * Binds each Store to a row, and a tap on the row selects that store.
     */
    static class StoreListAdapter extends CommonAdapter<Store> {
        public StoreListAdapter(EasyActivity activity) {
            super(activity, R.layout.store_list_item);
        }

        @Override
        public void convert(ViewHolder holder, Store store, int position) {
            // A null store leaves the row's views as they were and sets no click action.
            if (store != null) {
                ImageHelper.with(activity).load(store.getStoreLogo())
                        .roundedCorners(DimenUtils.dpToPx(activity, 5))
                        .into(holder.getView(R.id.store_list_item_logo));
                holder.setText(R.id.store_list_item_name, store.getStoreName());
                holder.setText(R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + "：" + store.getPhone());
                // The address is the localized label, a full-width colon, then province, city,
                // district and street address joined with no separator.
                holder.setText(R.id.store_list_item_address, activity.getString(R.string.store_list_address) + "："
                        + store.getProvince() + store.getCity() + store.getDistrict() + store.getAddress());
                // State 1 reads as on; any other value reads as off.
                holder.setText(R.id.store_list_item_state, activity.getString(R.string.store_list_state) + "："
                        + (store.getState() == 1 ? activity.getString(R.string.store_list_state_on):activity.getString(R.string.store_list_state_off)));


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengEvent.onEvent(activity, "STORE_LIST", "ITEM_CLICK");
                        // Saves the chosen store through StoreHelper, then returns RESULT_OK and
                        // finishes, so a screen that started this list for a result can react to
                        // the choice.
                        StoreHelper.setStore(activity, store);
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                });
            }
        }
    }
}
