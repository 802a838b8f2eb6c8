/*
 * Lists stores that match the text typed in the title bar search field, and lets the user apply to
 * join a store as an employee by tapping it and entering a phone number. On resume, a logged-in
 * user triggers onRefresh, which loads page 1, and scrolling to the end triggers onLoad for the
 * next page. Both requests deliver their result or error to onEventMainThread, which stops the
 * spinners, checks the login again and hands the page to the adapter. The disposable field holds
 * the latest list request, and onRefresh disposes it first. The views are looked up in
 * onViewCreated, so it must run before onResume or any refresh.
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
import cn.drabevex.easyandroid.http.EasyHttpPost;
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

public class EmployeeApplyFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    /**
     * Latest list request from onRefresh or onLoad, so a new refresh can drop a result that is
     * still pending.
     */
    private Disposable disposable;
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmployeeApplyStoreListAdapter mAdapter;
    private TitleBar mTitleBar;
    private EditText searchView;

    /**
     * Inflates the shared list layout, which contains the loading layout, refresh layout and
     * recycler view that onViewCreated looks up.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(cn.drabevex.android.R.layout.common_list_recyclerview_activity, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = (LoadingLayout) ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_joinin_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The search field lives in the title bar, and its current text is sent as the keyword in
        // every list request.
        searchView = (EditText) mTitleBar.setSearchAction("2", null);
        // Drops the vertical padding and doubles the right padding, keeping the left padding as it
        // is.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        searchView.setSelection(searchView.getText().length());
        // The keyboard's search action reloads from page 1; returning false leaves the default
        // editor handling in place.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        mAdapter = new EmployeeApplyStoreListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        // A pull gesture calls onRefresh, and reaching the end of mRecyclerView calls onLoad.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text such as "  " clears the list, while " ab" refreshes with the
        // untrimmed " ab" as the keyword. Every keystroke that leaves non-blank text starts a new
        // page-1 request.
        if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim()) && s.length() > 0){
            onRefresh();
        }else{
            mAdapter.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips both the login check and the load while the user-visible hint is false.
        if(!getUserVisibleHint()){
            return;
        }

        // Without a logged-in user, the list is replaced by a button that starts the login screen
        // through EasyTypeAction with request code 20051.
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "STORE_CHANGE", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        }else{
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Starts no request once the activity is destroyed.
        if(ActivityUtils.isDestroyed(activity)) {
            return;
        }

        mRefreshLayout.setRefreshing(true);

        // Disposing the pending request keeps a slower, older search or page from overwriting this
        // one.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // Always requests page 1 with the adapter's page size. Errors are wrapped in an
        // EasyListEvent with code -1 and the throwable's message, so both outcomes take the same
        // path through onEventMainThread.
        disposable = StoreHttpClient.storeList(activity, "all", searchView.getText().toString(), mAdapter.getPageSize(), 1).observeToEasyList(Store.class).subscribe(new Consumer<EasyListEvent<Store>>() {
            @Override
            public void accept(EasyListEvent<Store> storeEasyListEvent) throws Throwable {
                onEventMainThread(storeEasyListEvent, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyListEvent(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onLoad() {
        if(ActivityUtils.isDestroyed(activity)) {
            return;
        }

        mRefreshLayout.setRefreshing(true);

        // Asks for the page after the adapter's current one. This request is kept in disposable,
        // so onRefresh cancels it.
        disposable = StoreHttpClient.storeList(activity, "all", searchView.getText().toString(), mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Store.class).subscribe(new Consumer<EasyListEvent<Store>>() {
            @Override
            public void accept(EasyListEvent<Store> storeEasyListEvent) throws Throwable {
                // The page number is computed when the callback runs, from the adapter's page at
                // that moment. For example, if the adapter is on page 2, the result is handed over
                // as page 3.
                onEventMainThread(storeEasyListEvent, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyListEvent(-1, throwable.getMessage(), null, null), mAdapter.getPage() + 1);
            }
        });
    }

    /**
     * Handles a list result, where page is the page that was requested. The spinners and loading
     * layout are reset before the destroyed check, so they stop even when the result is then
     * ignored.
     */
    public void onEventMainThread(EasyListEvent<Store> event, int page) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if(ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Checks the login again because the user may have logged out while the request ran. Here
        // the login screen is opened directly with startActivity.
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "STORE_CHANGE", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else if((event.list != null && event.list.size() > 0) || page != 1 || event.code != 0){
            // Reached with a non-empty list, a failure or any page after the first. The event code
            // and message go to the adapter, along with a retry click that refreshes from page 1.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "STORE_CHANGE", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // An empty first page just clears the list.
            mAdapter.setItems(null);
        }
    }

    /**
     * Binds each Store to a store_list_item row showing its logo, name, phone, address and state.
     * Tapping a row starts the join request.
     */
    static class EmployeeApplyStoreListAdapter extends CommonAdapter<Store> {
        public EmployeeApplyStoreListAdapter(EasyActivity activity) {
            super(activity, R.layout.store_list_item);
        }

        @Override
        public void convert(ViewHolder holder, Store item, int position) {
            // A null item leaves the row unbound.
            if (item == null) {
                return;
            }

            // Loads the small store logo with corners rounded by 5 dp.
            GlideUtils.with(activity).load(item.getStoreLogoSmall()).roundedCorners(DimenUtils.dp2px(activity, 5)).into((ImageView) holder.getView(R.id.store_list_item_logo));
            holder.setText(R.id.store_list_item_name, item.getStoreName());
            holder.setText(R.id.store_list_item_phone, activity.getString(R.string.store_list_phone) + ": " + item.getPhone());
            // Province, city, district and street address are joined with no separator.
            holder.setText(R.id.store_list_item_address, activity.getString(R.string.store_list_address) + ": " + item.getProvince() + item.getCity() + item.getDistrict() + item.getAddress());
            // State 1 shows the "on" label, and any other value shows "off".
            holder.setText(R.id.store_list_item_state, activity.getString(R.string.store_list_state) + ": " + (item.getState() == 1 ? activity.getString(R.string.store_list_state_on) : activity.getString(R.string.store_list_state_off)));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for a phone number in an input dialog whose title is the join title
                    // plus the store name.
                    EasyInputDialogFragment.newInstance().title(activity.getString(R.string.store_joinin_title) + ": " + item.getStoreName()).hint(R.string.employee_add_phone_hint).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyInputDialogFragment dialog, EditText input) {
                            String phone = input.getText().toString();
                            // An empty phone number shows a notice and sends nothing. Text made
                            // only of spaces is not treated as empty and is sent.
                            if(TextUtils.isEmpty(phone)){
                                EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice).message(R.string.employee_add_phone_hint).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                return;
                            }

                            // The loading dialog stays up until one of the two subscriber
                            // callbacks below dismisses it.
                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

                            // The empty-string item only starts the chain. map runs the blocking
                            // POST on the io scheduler, and the result is delivered on the main
                            // thread.
                            Observable.just("").map(new Function<String, EasyListEvent<Employee>>() {
                                @Override
                                public EasyListEvent<Employee> apply(String s) throws Throwable {
                                    // The store id and the entered phone number are posted as form
                                    // parameters to the employee apply endpoint.
                                    ArrayMap<String, String> params = new ArrayMap<>();
                                    params.put("storeId", item.getStoreId());
                                    params.put("employeePhone", phone);
                                    return ((EasyHttpPost) ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeApply")).params(params)).executeToEasyList(Employee.class);
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<Employee>>() {
                                @Override
                                public void accept(EasyListEvent<Employee> employeeEasyListEvent) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // The server message is shown whether or not the request
                                    // succeeded. Only code 0 closes the screen through
                                    // onBackPressed.
                                    ToastUtils.show(activity, employeeEasyListEvent.message);
                                    if(employeeEasyListEvent.code == 0){
                                        activity.onBackPressed();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    // On a network or parse failure the dialog closes and the
                                    // throwable's message is shown, leaving the screen open so the
                                    // user can retry.
                                    ToastUtils.show(activity, throwable.getMessage());
                                }
                            });
                        }
                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                }
            });
        }
    }
}
