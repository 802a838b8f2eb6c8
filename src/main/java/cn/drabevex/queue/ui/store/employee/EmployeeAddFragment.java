/*
 * Lets a store owner find a user by search text and add that user as an employee of the current
 * store. Typing, the keyboard search key, onResume and pull-to-refresh all end in onRefresh.
 * onRefresh runs UserBaseHttpClient.userGet and hands the single user returned to
 * onEventMainThread; onLoad does the same for the next page. onEventMainThread resets the spinners
 * and shows a login prompt if no user is signed in; otherwise it fills the adapter with at most
 * one user. Tapping a row asks for a phone number, posts storeId, phone and user id to the
 * employee-add endpoint, and leaves the screen on success.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseHttpClient;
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
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the refresh listener, the load-more listener and the search field's text watcher all at
 * once, so every search path ends in onRefresh or onLoad here.
 */
public class EmployeeAddFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    private LoadingLayout mLoadingLayout;
    private TitleBar mTitleBar;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private EditText searchView;
    private EmployeeAddUserListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(cn.drabevex.android.R.layout.common_list_recyclerview_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout) ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = (TitleBar) ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.employee_add_uid_hint);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The title bar turns its search action into an editable field and returns it. That
        // field's text is the query for every request.
        searchView = mTitleBar.setSearchAction("2", null);
        // Sets top and bottom padding to zero and doubles the right padding, keeping the left
        // padding as it is.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(cn.drabevex.queue.R.string.employee_add_uid_hint);
        searchView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchView.setCursorVisible(true);
        searchView.setTag(cn.drabevex.queue.R.string.app_name, "0");
        // Moves the cursor to the end of any text already in the field.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key reruns the search straight away. Returning false still
                // lets the default editor action handling take place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });
        mAdapter = new EmployeeAddUserListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change that leaves non-blank text starts a new search, so a search runs on each
        // keystroke. For example, typing "12" runs onRefresh twice; the second run cancels the
        // first.
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim()) && s.length() > 0) {
            onRefresh();
        } else {
            // Text that is blank, or only spaces, clears the list without sending a request.
            mAdapter.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while the fragment is marked as not visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        // When no user is signed in, the loading layout shows a login button instead of the list,
        // and no search runs.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_CHANGE", "TIPS_LOGIN_FIRST");
                    // Passes the login activity's class name to EasyTypeAction, along with request
                    // code 20051.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            // A signed-in user gets a fresh search with the current field text every time the
            // screen resumes, even if that text is empty.
            onRefresh();
        }
    }

    /**
     * Holds only the latest onRefresh request so the next refresh can cancel it. Requests from
     * onLoad are not kept here.
     */
    private Disposable disposable;

    @Override
    public void onRefresh() {
        // Skips the request if the host activity is already destroyed, because the result handler
        // would touch its views.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancels a search that is still running, so only the newest query's answer reaches
        // onEventMainThread.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The request is made with the current field text. Its result is turned into a single-user
        // event.
        disposable = UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class).subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
            @Override
            public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                // A refresh always reports page 1, which tells the adapter to replace the list
                // rather than append to it.
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failure is turned into an event with code -1, the exception message and no
                // data. Because it is page 1, it ends up in the null-data branch below.
                onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    /**
     * Loads the next page with the same query. The request is not kept in disposable, so onRefresh
     * cannot cancel it.
     */
    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class).subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
            @Override
            public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                // The page number is one more than the adapter's current page. For example, after
                // page 1 has been shown, this passes 2 and the adapter appends.
                onEventMainThread(event, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failed load is reported as page 1, like a failed refresh.
                onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    public void onEventMainThread(EasyObjectEvent<UserBase> event, int page) {
        // Both spinners stop and the loading layout hides before any other check, so they reset
        // even when the method then returns early.
        this.mRefreshLayout.setRefreshing(false);
        this.mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The signed-in state is checked again when the response arrives. Without a user, a login
        // button replaces the list; this one starts UserLoginActivity directly.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_CHANGE", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // A first page with no user empties the list and returns, so a failed search just shows an
        // empty list.
        if (event.data == null && page == 1) {
            mAdapter.setItems(null);
            return;
        }

        // The search returns one user, so it is wrapped in a one-element list for the paging
        // adapter. On later pages a null result still goes in as that one element, and convert
        // skips drawing null items.
        List<UserBase> items = new ArrayList<>();
        items.add(event.data);
        // setPageItems gets the response code and message, the page number and the views, and
        // works out from these how to show the result. The click listener is its retry action for
        // an empty list.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, items, page,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppAgentUtils.onEvent(activity, "STORE_CHANGE", "LIST_EMPTY");
                        onRefresh();
                    }
                });
    }

    /**
     * Shows one row per found user. Tapping a row runs the whole add-employee request.
     */
    static class EmployeeAddUserListAdapter extends CommonAdapter<UserBase> {

        public EmployeeAddUserListAdapter(EasyActivity activity) {
            super(activity, cn.drabevex.queue.R.layout.user_list_item);
        }

        @Override
        public void convert(ViewHolder holder, UserBase item, int position) {
            // Null items produce a row with nothing bound and no click handler.
            if (item != null) {
                GlideUtils.with(activity).load(item.getAvatar()).placeholder(cn.drabevex.android.R.drawable.avatar_default).circleCrop().into((ImageView) holder.getView(cn.drabevex.queue.R.id.user_list_item_avatar));
                holder.setText(cn.drabevex.queue.R.id.user_list_item_name, item.getNickName());
                // The user id and phone lines each start with a localized label followed by ": ".
                holder.setText(cn.drabevex.queue.R.id.user_list_item_uid, activity.getString(cn.drabevex.android.R.string.user_info_id) + ": " + item.getUserId());
                holder.setText(cn.drabevex.queue.R.id.user_list_item_phone, activity.getString(cn.drabevex.queue.R.string.store_list_phone) + ": " + item.getPhone());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The input dialog's title names the chosen user. The phone number typed
                        // into it is sent with that user's id.
                        EasyInputDialogFragment.newInstance().title(activity.getString(cn.drabevex.queue.R.string.employee_add_title) + ": " + item.getNickName()).hint(cn.drabevex.queue.R.string.employee_add_phone_hint).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyInputDialogFragment fragment, EditText inputText) {
                                final String text = inputText.getText().toString();
                                // An empty phone number shows a notice and sends nothing.
                                if (TextUtils.isEmpty(text)) {
                                    EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice)
                                            .message(cn.drabevex.queue.R.string.employee_add_phone_hint).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                    return;
                                }
                                // The waiting dialog stays up until one of the two subscribers
                                // below dismisses it.
                                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                // Observable.just("") only carries the blocking HTTP call onto the
                                // io scheduler; its value is ignored. The result is delivered on
                                // the main thread.
                                Observable.just("").map(new Function<String, EasyListEvent<Employee>>() {
                                    @Override
                                    public EasyListEvent<Employee> apply(String s) throws Throwable {
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        // The store id is read from StoreUtils when the request
                                        // runs, not when the row was bound.
                                        params.put("storeId", StoreUtils.getStoreId(activity));
                                        params.put("employeePhone", text);
                                        params.put("employeeUid", item.getUserId());
                                        // Posts the three parameters to the employee-add endpoint
                                        // and waits for the result, turning the response into a
                                        // list event of Employee.
                                        return ((EasyHttpPost) ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeAdd")).params(params)).executeToEasyList(Employee.class);
                                    }
                                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<Employee>>() {
                                    @Override
                                    public void accept(EasyListEvent<Employee> event) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, event.message);
                                        // Every response shows its message as a toast, but only
                                        // code 0 leaves the screen, as if Back were pressed. Other
                                        // codes keep the user on the list.
                                        if (event.code == 0) {
                                            activity.onBackPressed();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        // A thrown error also dismisses the waiting dialog, so it
                                        // never stays on screen, and then shows the exception
                                        // message.
                                        LoadingDialogFragment.dismissCurrent(activity);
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
}
