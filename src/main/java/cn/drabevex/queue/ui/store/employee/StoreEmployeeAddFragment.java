/*
 * Lets the signed-in user look up one user by the id typed into a search box, then add that user
 * as an employee of the current store after entering a phone number. Typing feeds a subject that
 * waits for a 300 ms pause, skips repeated text and keeps only the newest lookup. Refresh,
 * load-more and the keyboard search key run the same lookup directly, sharing one disposable.
 * Every answer, success or failure, ends in onEventMainThread. That method stops the spinners,
 * shows a login prompt when signed out, and puts the single found user into the adapter. Tapping a
 * row opens a phone dialog whose confirm posts the add request on a background thread and goes
 * back on success.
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
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoreEmployeeAddFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected TitleBar mTitleBar;
    protected RecyclerView mRecyclerView;
    protected EditText searchView;
    /**
     * Receives each trimmed change of the search text. It is created in onViewCreated and
     * completed in onDestroy.
     */
    protected PublishSubject<String> searchSubject;

    /**
     * Shows at most one user per result, because each lookup answer is wrapped in a one-element
     * list.
     */
    private CommonAdapter<UserBase> mAdapter;
    /**
     * Subscription of the latest direct lookup from onRefresh or onLoad. Each new call disposes it
     * first, so an older answer cannot arrive after a newer request.
     */
    protected Disposable disposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(cn.drabevex.queue.R.layout.store_employee_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_employee_add_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        searchView = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.search_input);
        // Keeps the left padding, zeroes top and bottom, and doubles the right one, so a right
        // padding of 8 px becomes 16 px.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(cn.drabevex.queue.R.string.store_employee_add_uid_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(cn.drabevex.queue.R.string.app_name, "0");
        // Puts the cursor after any text already in the box.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts an immediate lookup. Returning false
                // leaves the event unconsumed, so the editor still applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });
        mAdapter = new CommonAdapter<UserBase>(activity, cn.drabevex.queue.R.layout.user_list_item) {
            @Override
            public void convert(ViewHolder holder, UserBase item, int position) {
                if (item != null) {
                    holder.setImageUrl(cn.drabevex.queue.R.id.user_list_item_avatar, activity, item.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true, false, false, 0);
                    // Falls back to a fixed label when the nickname is null or empty.
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_name, TextUtils.isEmpty(item.getNickName()) ? activity.getString(cn.drabevex.queue.R.string.store_member_no_nickname) : item.getNickName());
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_uid, item.getUserId());
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_phone, item.getPhone());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a row asks for the employee's phone. The dialog title
                            // appends the nickname as it is, without the fallback used in the row.
                            EasyInputDialogFragment.newInstance().center(true).title(activity.getString(cn.drabevex.queue.R.string.store_employee_add_title) + "：" + item.getNickName())
                                    .hint(cn.drabevex.queue.R.string.store_employee_add_phone_hint)
                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyInputDialogFragment dialog, EditText input) {
                                            String phone = input.getText().toString();
                                            // An empty phone shows a notice and returns before any
                                            // loading dialog or request, so nothing is sent.
                                            if (TextUtils.isEmpty(phone)) {
                                                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(cn.drabevex.queue.R.string.store_employee_add_phone_hint)
                                                        .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                                                        .show(activity);
                                                return;
                                            }
                                            // The loading dialog is shown before the request and
                                            // dismissed in both the success and the error
                                            // consumer.
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                            // just("") only starts the chain. Because of
                                            // subscribeOn(io), the map runs the blocking post on
                                            // an io thread, and observeOn brings the result back
                                            // to the main thread for the dialogs and toast.
                                            Observable.just("").map(new Function<String, EasyListEvent<StoreEmployee>>() {
                                                @Override
                                                public EasyListEvent<StoreEmployee> apply(String s) throws Throwable {
                                                    ArrayMap<String, Object> params = new ArrayMap<>();
                                                    // The store id is read again at send time rather
                                                    // than captured when the screen opened.
                                                    params.put("storeId", StoreUtils.getStoreId(activity));
                                                    params.put("employeePhone", phone);
                                                    params.put("employeeUid", item.getUserId());
                                                    return EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeAdd").params(params)
                                                            .executeToEasyList(StoreEmployee.class);
                                                }
                                            })
                                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Consumer<EasyListEvent<StoreEmployee>>() {
                                                        @Override
                                                        public void accept(EasyListEvent<StoreEmployee> event) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, event.message);
                                                            // The server message is toasted either way. Code 0
                                                            // counts as success and leaves the screen; any other
                                                            // code is also logged.
                                                            if (event.code == 0) {
                                                                activity.onBackClick();
                                                            } else {
                                                                LogUtils.e(event.message);
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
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
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Load-more is driven by scrolling this recycler view, which ends up in onLoad.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        searchSubject = PublishSubject.create();
        // Debounce waits until 300 ms pass with no new text, so typing 1, 2, 3 quickly emits only
        // "123". distinctUntilChanged then skips the value if it equals the last one emitted.
        // switchMap drops a lookup still running for older text, so only the newest answer reaches
        // the list.
        searchSubject.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyObjectEvent<UserBase>>>() {
                    @Override
                    public ObservableSource<EasyObjectEvent<UserBase>> apply(String s) throws Throwable {
                        // onErrorReturn turns a failed lookup into a code -1 event inside
                        // switchMap. This keeps the outer chain alive, since an error reaching
                        // subscribe would end it and stop all later searches.
                        return UserBaseHttpClient.userGet(activity, s).observeToEasyObject(UserBase.class)
                                .onErrorReturn(new Function<Throwable, EasyObjectEvent<UserBase>>() {
                                    @Override
                                    public EasyObjectEvent<UserBase> apply(Throwable throwable) throws Throwable {
                                        return new EasyObjectEvent<>(-1, throwable.getMessage(), null, null);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> userEvent) throws Throwable {
                        // Typed searches always count as page 1, so their result replaces the
                        // list.
                        onEventMainThread(userEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text is trimmed before being sent, so "12 " and "12" count as equal for
        // distinctUntilChanged. The other two TextWatcher callbacks are left empty.
        searchSubject.onNext(s.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips both the login check and the lookup while the fragment is not marked visible to
        // the user.
        if (!getUserVisibleHint()) {
            return;
        }
        // When signed out, the overlay becomes a button that starts the login screen with a fixed
        // request code. The list is not loaded.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
        } else {
            // When signed in, the overlay is hidden and the current search text is looked up.
            mLoadingLayout.hide();
            onRefresh();
        }
    }


    @Override
    public void onRefresh() {
        // Returns early once the host activity is destroyed, so no request starts for a dead
        // screen.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancels a lookup still in flight, so its late answer cannot overwrite this one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Uses the raw box text without trimming, unlike the typing path.
        disposable = UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class)
                .subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> userEvent) throws Throwable {
                        // Refresh always reports page 1, which replaces the list contents.
                        onEventMainThread(userEvent, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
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
        // Same lookup as onRefresh, using the same text and sharing the same disposable, so only
        // the page number reported differs.
        disposable = UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class)
                .subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> userEvent) throws Throwable {
                        // The page is one past the adapter's current page. With the adapter on
                        // page 1, the answer is reported as page 2.
                        onEventMainThread(userEvent, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    /**
     * Final step of every lookup path, typed or direct, success or error. Indicators are reset
     * first so they stop even when the activity turns out to be destroyed.
     */
    public void onEventMainThread(EasyObjectEvent<UserBase> event, int page) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Signed out between request and answer: the overlay shows a login button, this time
        // opening UserLoginActivity directly, and the list is left untouched.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // A missing user on the first page clears the list. Otherwise the single result goes into
        // a one-element list and is passed to setPageItems with the event's code, message and
        // page. A retry click on the overlay reruns onRefresh.
        if (event.data == null && page == 1) {
            mAdapter.setItems(null);
        } else {
            List<UserBase> list = new ArrayList<>();
            list.add(event.data);
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Completing the subject ends the debounce and switchMap chain, so no typed lookup starts
        // after the fragment is destroyed.
        searchSubject.onComplete();
    }
}
