/*
 * Lists stores from StoreHttpClient.storeList, filtered by the search box, and lets a logged-in
 * user apply to join one as an employee. onRefresh fetches page 1 and is started by onResume, by
 * typing non-blank text and by the keyboard search action; onLoad fetches the next page when the
 * RefreshLayout asks for more. Both requests end in onEventMainThread, which resets the spinners,
 * checks the login again and hands the result to the adapter. Tapping a row asks for a phone
 * number and posts it with the store id; a success reply closes the screen.
 */
package cn.drabevex.queue.ui.store.employee;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreHttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Serves as its own refresh, load and text listener, so every callback works on the same adapter
 * and the two Disposable fields below.
 */
public class StoreEmployeeApplyFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {

    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private TitleBar mTitleBar;
    private EditText searchView;
    private EmployeeApplyStoreListAdapter mAdapter;

    /**
     * Pending page-1 request; each onRefresh replaces it, and it is disposed when a new refresh
     * starts or the search text becomes blank, so results for old text are not delivered.
     */
    private Disposable disposable;
    /**
     * Pending next-page request; onRefresh disposes it because a later page of the previous result
     * must not be merged after a fresh page 1.
     */
    private Disposable loadDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_employee_apply_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading overlay and list ids come from the library's R class, and the refresh layout
        // and title bar ids from this module's R, so the layout file must define ids from both.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);

        mTitleBar.setTitle(R.string.store_join_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        searchView = ViewFindUtils.findView(view, R.id.search_input);
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action refreshes; returning false leaves the event unconsumed,
                // so the editor still applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        mAdapter = new EmployeeApplyStoreListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setOnRefreshListener(this);
        // The load listener is tied to the RecyclerView and triggers onLoad for later pages, while
        // onRefresh handles pull-to-refresh.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke: text with any non-space character starts a new page-1 search,
        // so typing "ab" starts two refreshes and the second cancels the first. Blank text such as
        // "  " cancels a running page-1 request, stops its spinner and empties the list; the trim
        // test already implies the length check.
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim()) && s.length() > 0) {
            onRefresh();
        } else {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                mRefreshLayout.setRefreshing(false);
            }
            mAdapter.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is marked not visible to the user, neither the login check nor the
        // refresh runs.
        if (!getUserVisibleHint()) return;
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login is opened through EasyTypeAction by class name; when the user comes
                    // back, onResume runs again and refreshes if a user is now present.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Stops before touching views or starting a request once the host activity is destroyed.
        if (ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        // Both older requests are cancelled so only this search reaches onEventMainThread;
        // otherwise a late earlier response or next page would be applied over the new first page.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // The search text is read when the request is built, and this call always asks for page 1
        // with the adapter's page size.
        disposable = StoreHttpClient.storeList(activity, "all", searchView.getText().toString(), "", mAdapter.getPageSize(), 1)
            .observeToEasyList(Store.class)
            .subscribe(new Consumer<EasyListEvent<Store>>() {
                @Override
                public void accept(EasyListEvent<Store> event) throws Throwable {
                    StoreEmployeeApplyFragment.this.onEventMainThread(event, 1);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable event) throws Throwable {
                    // A failure becomes an event with code -1, the error message and an empty
                    // list, so the code test in onEventMainThread sends it to setPageItems like a
                    // server error.
                    StoreEmployeeApplyFragment.this.onEventMainThread(new EasyListEvent<>(-1, event.getMessage(), new ArrayList<Store>(), null), 1);
                }
            });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        // Asks for the page after the adapter's current one. This subscription is stored in
        // loadDisposable, so onRefresh cancels it.
        final int page = mAdapter.getPage() + 1;
        // For example, with the adapter on page 2 this asks for page 3 using the same search text
        // and page size as a refresh.
        loadDisposable = StoreHttpClient.storeList(activity, "all", searchView.getText().toString(), "", mAdapter.getPageSize(), page)
            .observeToEasyList(Store.class)
            .subscribe(new Consumer<EasyListEvent<Store>>() {
                @Override
                public void accept(EasyListEvent<Store> event) throws Throwable {
                    // The target page is captured when the request was made.
                    StoreEmployeeApplyFragment.this.onEventMainThread(event, page);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable event) throws Throwable {
                    // A failed next page is reported with code -1 for that same page number.
                    StoreEmployeeApplyFragment.this.onEventMainThread(new EasyListEvent<>(-1, event.getMessage(), new ArrayList<Store>(), null), page);
                }
            });
    }

    /**
     * Applies a list response for the given page: it clears the busy indicators, shows a login
     * button if the user logged out in the meantime, and otherwise passes the data to the adapter.
     */
    public void onEventMainThread(EasyListEvent<Store> event, int page) {
        // These resets come before the destroyed check, so even a response that arrives after the
        // activity is destroyed stops the refresh and load spinners.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) return;
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            // Unlike onResume, this login prompt starts UserLoginActivity with a plain Intent.
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // setPageItems gets every case except a successful, empty page 1: a non-empty list, any
        // later page, or any non-zero code such as -1 from a failure. Its retry listener logs a
        // STORE_CHANGE / LIST_EMPTY analytics event and then refreshes.
        if ((event.list != null && event.list.size() > 0) || page != 1 || event.code != 0) {
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppAgentUtils.onEvent(activity, "STORE_CHANGE", "LIST_EMPTY");
                            onRefresh();
                        }
                    });
        } else {
            // A successful empty page 1, such as a search that matches no store, only passes null
            // to setItems.
            mAdapter.setItems(null);
        }
    }

    /**
     * Required by TextWatcher; all the handling happens in onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Binds each Store to a store_list_item row and turns a tap on the row into a join request for
     * that store.
     */
    static class EmployeeApplyStoreListAdapter extends CommonAdapter<Store> {

        public EmployeeApplyStoreListAdapter(EasyActivity activity) {
            super(activity, R.layout.store_list_item);
        }

        @Override
        public void convert(ViewHolder holder, final Store item, int position) {
            if (item != null) {
                // The logo gets corners of 5 dp, converted to pixels for the current screen on
                // each bind.
                GlideUtils.with(activity).load(item.getStoreLogoSmall()).roundedCorners(DimenUtils.dp2px(activity, 5)).into((ImageView) holder.getView(R.id.store_list_item_logo));
                holder.setText(R.id.store_list_item_name, item.getStoreName());
                holder.setText(R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + item.getPhone());
                // Province, city, district and street address are joined without separators after
                // the address label.
                holder.setText(R.id.store_list_item_address, activity.getString(R.string.store_list_address) + item.getProvince() + item.getCity() + item.getDistrict() + item.getAddress());
                // A state of 1 shows the on text; every other value shows the off text.
                holder.setText(R.id.store_list_item_state, activity.getString(R.string.store_list_state) + activity.getString(item.getState() == 1 ? R.string.store_list_state_on : R.string.store_list_state_off));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The input dialog title joins the join title, a full-width colon and the
                        // store name.
                        EasyInputDialogFragment.newInstance()
                                .title(activity.getString(R.string.store_join_title) + "：" + item.getStoreName())
                                .hint(R.string.store_employee_add_phone_hint)
                                .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyInputDialogFragment fragment, EditText editText) {
                                        String text = editText.getText().toString();
                                        // Only empty input is rejected, with an alert that repeats
                                        // the hint; any other text is sent unchanged as
                                        // employeePhone.
                                        if (TextUtils.isEmpty(text)) {
                                            EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice).message(R.string.store_employee_add_phone_hint).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                        } else {
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                            // The empty string only starts the chain: map performs
                                            // the post on the io scheduler because
                                            // executeToEasyList returns its parsed result
                                            // directly, and the reply is handled on the main
                                            // thread.
                                            Observable.just("")
                                                .map(new Function<String, EasyListEvent<StoreEmployee>>() {
                                                    @Override
                                                    public EasyListEvent<StoreEmployee> apply(String s) throws Throwable {
                                                        ArrayMap params = new ArrayMap<>();
                                                        params.put("storeId", item.getStoreId());
                                                        params.put("employeePhone", text);
                                                        return EasyHttp.post(activity)
                                                                .url("/api/queueCommon/storeEmployeeApply")
                                                                .params(params)
                                                                .executeToEasyList(StoreEmployee.class);
                                                    }
                                                })
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<EasyListEvent<StoreEmployee>>() {
                                                    @Override
                                                    public void accept(EasyListEvent<StoreEmployee> event) throws Throwable {
                                                        // Every reply dismisses the loading dialog and shows
                                                        // the server message; only code 0 closes the screen
                                                        // through onBackPressed.
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        if (event.code == 0) {
                                                            activity.onBackPressed();
                                                        }
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable event) throws Throwable {
                                                        // A thrown error also dismisses the loading dialog
                                                        // and shows the exception's message.
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.getMessage());
                                                    }
                                                });
                                        }
                                    }
                                })
                                .negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                                .show(activity);
                    }
                });
            }
        }
    }
}
