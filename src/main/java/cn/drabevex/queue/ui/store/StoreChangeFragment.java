/*
 * Shows a searchable, paged list of stores and lets the user pick one, which is handed to
 * StoreUtils.setStoreInfo before the screen goes back with RESULT_OK. Three paths request pages:
 * onRefresh and the search key fetch page 1 for the raw input, onLoad fetches the next page, and
 * typing feeds a debounced subject whose stream fetches page 1 for the trimmed text. Every
 * response, success or error, ends in onEventMainThread, which clears the spinners, checks login
 * and fills the adapter. onRefresh and onLoad share one disposable, so each cancels the other's
 * pending call, while the search stream keeps its own; both are disposed in onDestroy.
 */
package cn.drabevex.queue.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StoreChangeFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    protected EditText searchView;
    /**
     * Its getPage and getPageSize values supply the paging for every request made here.
     */
    protected CommonAdapter<Store> mAdapter;
    /**
     * Fed by onTextChanged with the trimmed input and completed in onDestroy.
     */
    protected PublishSubject<String> searchSubject;
    /**
     * Holds the in-flight onRefresh or onLoad request; starting either one disposes the previous
     * request, so a late page cannot overwrite a newer result.
     */
    protected Disposable disposable;
    /**
     * Subscription to the debounced search stream, kept apart from disposable so that a refresh or
     * load does not cancel the stream.
     */
    private Disposable searchDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_change_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // 标题栏
        mTitleBar.setTitle(R.string.store_switch_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // 标题栏搜索
        searchView = ViewFindUtils.findView(view, R.id.search_input);
        // Top and bottom padding are zeroed and the right padding doubled, e.g. 12 px on the right
        // becomes 24 px; the left padding is kept.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        // Places the cursor after any existing text.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The search key reloads page 1 through onRefresh with the untrimmed text;
                // returning false also leaves the key to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        // 列表显示adapter
        mAdapter = new CommonAdapter<Store>(activity, R.layout.store_list_item) {
            @Override
            public void convert(ViewHolder holder, Store item, int position) {
                if (item != null) {
                    // Only non-null items are bound; a null slot keeps whatever the recycled view
                    // last showed.
                    holder.setImageUrl(R.id.store_list_item_logo, activity, item.getStoreLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                    holder.setText(R.id.store_list_item_name, item.getStoreName());
                    holder.setText(R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + item.getPhone());
                    // The address parts are joined after the label with no separator between them.
                    holder.setText(R.id.store_list_item_address, activity.getString(R.string.store_list_address) + item.getProvince() + item.getCity() + item.getDistrict() + item.getAddress());
                    // State 1 shows the "on" text; any other value, including 0, shows "off".
                    holder.setText(R.id.store_list_item_state, activity.getString(R.string.store_list_state) + (item.getState() == 1 ? activity.getString(R.string.store_list_state_on) : activity.getString(R.string.store_list_state_off)));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tapped store goes to StoreUtils.setStoreInfo and RESULT_OK is
                            // set before going back, so a caller waiting for a result sees
                            // success.
                            StoreUtils.setStoreInfo(activity, item);
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        }
                    });
                }
            }
        };

        // 初始化列表
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // 刷新控件
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        // 搜索输入防抖后重新请求第一页
        searchSubject = PublishSubject.create();
        // Debounce waits for 300 ms without a new value, then distinctUntilChanged drops a value
        // equal to the last one it passed: if "ab" was already searched, typing "abc" and erasing
        // back to "ab" within 300 ms sends no request. switchMap disposes the previous query's
        // request when a new query arrives, so only results for the latest text reach the list.
        searchDisposable = searchSubject.debounce(300, TimeUnit.MILLISECONDS).distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyListEvent<Store>>>() {
                    @Override
                    public ObservableSource<EasyListEvent<Store>> apply(String s) throws Throwable {
                        // The query uses the emitted, trimmed value s. A failed request becomes
                        // code -1 with an empty list on page 1 and the stream stays alive.
                        return Observable.wrap(StoreHttpClient.storeList(activity, "", s, "", mAdapter.getPageSize(), 1).observeToEasyList(Store.class))
                                .onErrorReturn(new Function<Throwable, EasyListEvent<Store>>() {
                                    @Override
                                    public EasyListEvent<Store> apply(Throwable throwable) throws Throwable {
                                        return new EasyListEvent(-1, throwable.getMessage(), new ArrayList(), null);
                                    }
                                });
                    }
                }).subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> event) throws Throwable {
                        // Search results always arrive as page 1 and so replace the list.
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // An error becomes code -1 with an empty list on page 1. Request errors
                        // are handled per query above; an error reaching here ends this
                        // subscription, while the search key and refresh still reload.
                        onEventMainThread(new EasyListEvent(-1, throwable.getMessage(), new ArrayList(), null), 1);
                    }
                });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit pushes the trimmed text, so adding or removing only outer spaces yields the
        // same value and distinctUntilChanged skips it.
        searchSubject.onNext(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 无需处理
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 无需处理
    }

    @Override
    public void onResume() {
        super.onResume();

        //判断列表是否显示
        if (!this.getUserVisibleHint()) {
            return;
        }

        //判断是否有登录
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入登录
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }

        // Each resume while visible and logged in reloads page 1, so returning from another screen
        // such as login fetches a fresh first page.
        mLoadingLayout.hide();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A destroyed activity gets no request.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // 刷新状态设置成刷新ing
        mRefreshLayout.setRefreshing(true);

        // 取消上次请求
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Page 1 is fetched with the raw input text, not trimmed as in the search stream, so
        // leading or trailing spaces are sent as typed.
        disposable = StoreHttpClient.storeList(activity, "", searchView.getText().toString(), "", mAdapter.getPageSize(), 1).observeToEasyList(Store.class)
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyListEvent(-1, throwable.getMessage(), new ArrayList(), null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // 刷新状态设置成加载ing
        mRefreshLayout.setRefreshing(true);

        // 取消上次请求
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // The next page is getPage() + 1, e.g. after pages 1 and 2 are shown it asks for page 3;
        // the same expression is read again in the callbacks to label the response.
        disposable = StoreHttpClient.storeList(activity, "", searchView.getText().toString(), "", mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Store.class)
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> event) throws Throwable {
                        onEventMainThread(event, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed load-more is reported for the requested page, so the items
                        // already shown are kept.
                        onEventMainThread(new EasyListEvent(-1, throwable.getMessage(), new ArrayList(), null), mAdapter.getPage() + 1);
                    }
                });
    }

    /**
     * Receives every list response. The page is 1 for refresh, search and their errors.
     */
    public void onEventMainThread(EasyListEvent<Store> stores, int page) {
        // 刷新状态为不刷新
        mRefreshLayout.setRefreshing(false);
        // Loading is stopped and the loading layout hidden before the destroyed check, so the
        // indicators clear even when the rest is skipped.
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // 是否登录判断
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            // If the user logged out between request and response, the response is dropped and a
            // button appears that starts UserLoginActivity directly.
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // 有数据或非第一页时按分页设置，否则清空列表
        if (!(stores.list == null || stores.list.size() <= 0) || !(page == 1)) {
            // Only a null or empty list on page 1 skips this branch. A refresh with no matches, or
            // a failed refresh (code -1, empty list, page 1), clears the adapter through
            // setItems(null) without passing on the code or message; an empty page 3 from
            // load-more still goes through setPageItems with page 3, and its retry click calls
            // onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, stores.code, stores.message, stores.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        } else {
            mAdapter.setItems(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the search stream created in onViewCreated and any pending requests.
        searchSubject.onComplete();
        // The null checks cover requests that were never started; disposing one that has already
        // finished has no further effect.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        if (disposable != null) {
            disposable.dispose();
        }
    }

}
