/*
 * Shows a paged, searchable list of stores and returns the user's choice to the hosting activity.
 * In single mode ("single" equal to "1") tapping a row returns that store as JSON. In any other
 * mode rows toggle a selection flag, and the confirm button returns the selected ids and names.
 * onResume checks login and then calls onRefresh, scrolling calls onLoad, and typed text goes
 * through a debounced subject that fetches page 1; every result is delivered to onEventMainThread,
 * which updates the spinners and the adapter. Page requests share one disposable and search
 * requests own another, and onDestroy releases both.
 */
package cn.drabevex.queue.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own pull-to-refresh listener, load-more listener and search-box text watcher, so all
 * three routes reach the request methods below.
 */
public class StoreChooseFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<Store> mAdapter;

    protected TitleBar mTitleBar;
    protected EditText searchView;
    /**
     * Holds the refresh or load request in flight; each new request disposes the previous one, so
     * only the newest response reaches onEventMainThread.
     */
    protected Disposable disposable;
    /**
     * Receives the trimmed search text on every change; its chain is held by searchDisposable and
     * runs apart from disposable.
     */
    protected PublishSubject<String> searchSubject;
    private Disposable searchDisposable;

    /**
     * "1" means single choice, and that is also the default when the argument is missing; any
     * other value turns on multi-select.
     */
    protected String single;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_choose_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_vip_choose_store);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        searchView = ViewFindUtils.findView(view, R.id.search_input);
        // Clears the top and bottom padding and doubles the right padding; for example, a right
        // padding of 12px becomes 24px.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        searchView.setSelection(searchView.getText().length());
        // The keyboard search action refreshes at once with the current text instead of waiting
        // for the debounce; returning false leaves the event unconsumed.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });
        single = BundleUtils.getExtra(getArguments(), "single", "1");
        mAdapter = new CommonAdapter<Store>(activity, R.layout.store_list_item) {

            @Override
            public void convert(ViewHolder holder, Store item, int pos) {
                if (item != null) {
                    // The radio is shown only in multi-select mode, and its selected state follows
                    // the item's flag, where 1 means selected.
                    holder.setVisible(R.id.store_list_item_radio, !TextUtils.equals(single, "1"));
                    holder.setSelected(R.id.store_list_item_radio, item.getSelected() == 1);
                    holder.setImageUrl(R.id.store_list_item_logo, activity, item.getStoreLogoSmall(), cn.drabevex.android.R.drawable.image_default, false, false, false, 5);
                    holder.setText(R.id.store_list_item_name, item.getStoreName());
                    holder.setText(R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + item.getPhone());
                    // Province, city, district and address are joined with no separator between
                    // them.
                    holder.setText(R.id.store_list_item_address, activity.getString(R.string.store_list_address) + item.getProvince() + item.getCity() + item.getDistrict() + item.getAddress());
                    // A state of 1 reads as on; any other value reads as off.
                    holder.setText(R.id.store_list_item_state, activity.getString(R.string.store_list_state) + (item.getState() == 1 ? activity.getString(R.string.store_list_state_on) : activity.getString(R.string.store_list_state_off)));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Single mode ends the screen with the tapped store serialized to JSON
                            // under "store".
                            if (TextUtils.equals(single, "1")) {
                                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("store", GsonUtils.toJson(item)));
                                activity.onBackClick();
                            } else {
                                // Flips the flag between 0 and 1, redraws the list so the radio
                                // follows, and updates the count on the confirm button.
                                item.setSelected(item.getSelected() == 1 ? 0 : 1);
                                notifyDataSetChanged();
                                setChooseStoreText();
                            }
                        }
                    });
                }
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Load-more is tied to the recycler, which triggers onLoad near the end of the list.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        searchSubject = PublishSubject.create();
        // Emits only after 300ms without typing, moves to the main thread through a Handler post,
        // and drops a term equal to the last one; for example, "ab" followed by "ab " trims to the
        // same string and sends no request.
        searchDisposable = searchSubject
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.from(new Handler(Looper.getMainLooper())::post))
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyListEvent<Store>>>() {
                    @Override
                    public ObservableSource<EasyListEvent<Store>> apply(String name) throws Throwable {
                        // switchMap cancels the previous search still in flight when a new term
                        // arrives; the request reads the field's current text rather than the
                        // emitted term, and always asks for page 1.
                        return StoreHttpClient.storeList(activity, "", searchView.getText().toString(), "", mAdapter.getPageSize(), 1).observeToEasyList(Store.class)
                                .onErrorReturn(new Function<Throwable, EasyListEvent<Store>>() {
                                    @Override
                                    public EasyListEvent<Store> apply(Throwable throwable) throws Throwable {
                                        return new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // An error reaching this consumer ends the search subscription, so later
                        // typing sends no more search requests.
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<>(), null), 1);
                    }
                });

        // The confirm bar is visible only in multi-select mode.
        ViewFindUtils.setVisible(view, R.id.store_choose_bottom_layout, !TextUtils.equals(single, "1"));
        ViewFindUtils.setOnClickListener(view, R.id.store_choose_bottom_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids and names of the selected loaded stores are each followed by ";"; for
                // example, stores 3 and 7 give "3;7;". With nothing selected both strings are
                // empty and RESULT_OK is still returned.
                String storeIds = "";
                String storeNames = "";
                for (int i = 0; i < mAdapter.getList().size(); i++) {
                    if (mAdapter.getList().get(i).getSelected() == 1) {
                        storeIds += mAdapter.getList().get(i).getStoreId() + ";";
                        storeNames += mAdapter.getList().get(i).getStoreName() + ";";
                    }
                }
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("storeIds", storeIds).putExtra("storeNames", storeNames));
                activity.onBackClick();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Fires on every keystroke; trimming makes leading and trailing spaces irrelevant to
        // distinctUntilChanged.
        searchSubject.onNext(charSequence.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Sums the flags of the loaded items, which equals the count of selected stores while each
     * flag is 0 or 1; the label reads OK text + "(" + count label + number + ")".
     */
    public void setChooseStoreText() {
        int selectedCount = 0;
        for (int i = 0; i < mAdapter.getList().size(); i++) {
            selectedCount += mAdapter.getList().get(i).getSelected();
        }
        ViewFindUtils.setText(view, R.id.store_choose_bottom_confirm, activity.getString(cn.drabevex.android.R.string.button_ok) + "(" + activity.getString(R.string.store_vip_choose_store_count) + selectedCount + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while the fragment is not visible to the user, so hidden pages send no
        // request.
        if (!getUserVisibleHint()) {
            return;
        }
        // Without a logged-in user it shows a login button, which starts the login screen with
        // request code 20051, and stops before loading.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }
        mLoadingLayout.hide();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Skips the request once the activity is destroyed, since the callbacks would touch its
        // views.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Disposing the older request keeps a stale response from arriving after this newer one
        // and overwriting it.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // A refresh always starts again at page 1 with the adapter's page size and the current
        // search text.
        disposable = StoreHttpClient.storeList(activity, "", searchView.getText().toString(), "", mAdapter.getPageSize(), 1).observeToEasyList(Store.class)
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> item) throws Throwable {
                        onEventMainThread(item, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Asks for the page after the adapter's current one; for example, after page 2 it requests
        // page 3.
        disposable = StoreHttpClient.storeList(activity, "", searchView.getText().toString(), "", mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Store.class)
                .subscribe(new Consumer<EasyListEvent<Store>>() {
                    @Override
                    public void accept(EasyListEvent<Store> item) throws Throwable {
                        // The page number is read again when the response arrives, so it matches
                        // the request only while the adapter's page has not changed in the
                        // meantime.
                        onEventMainThread(item, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // A failed load is reported against the page that was asked for.
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<>(), null), mAdapter.getPage() + 1);
                    }
                });
    }

    /**
     * Receives results from refresh, load-more and search alike, and the page number tells it
     * whether to replace the list or append to it.
     */
    public void onEventMainThread(EasyListEvent<Store> item, int page) {
        // Both spinners and the loading layout are reset before the destroyed check, so they stop
        // even when nothing else is updated.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Login is checked again at delivery, because the user may have logged out while the
        // request was running; this button opens the login screen without a request code.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // An empty first page clears the list. Later pages go to setPageItems even when empty, and
        // so does a failed refresh or search, so its message is shown.
        if ((item.list != null && item.list.size() > 0) || page != 1 || item.code != 0) {
            // The adapter receives the code, message, list and page together; the listener makes
            // its retry action call onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, item.code, item.message, item.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefresh();
                }
            });
        } else {
            // A successful but empty first page, for example a search with no matches, leaves the
            // list empty.
            mAdapter.setItems(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page request and the debounced search chain are disposed before the subject
        // completes, so no pending text starts a new request.
        if (disposable != null) {
            disposable.dispose();
        }
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        searchSubject.onComplete();
    }
}
