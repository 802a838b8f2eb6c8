/*
 * Lets a signed-in user look up another user and hand the current store over to them. Text typed
 * into the search box is trimmed and pushed into a PublishSubject, which debounces it and runs a
 * user lookup. Pull-to-refresh, load-more, the keyboard search key and onResume run the same
 * lookup directly through the shared disposable. Every path ends in onEventMainThread, which shows
 * the single found user as a one-item list or clears the list. Tapping a row asks for
 * confirmation, posts a transfer request with that user's id and the store id, and on success sets
 * RESULT_OK and leaves the screen. onViewCreated must run before any text change, because it
 * creates searchSubject.
 */
package cn.drabevex.queue.ui.store.transfer;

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

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseHttpClient;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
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
import cn.drabevex.queue.ui.store.employee.StoreEmployee;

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

/**
 * Hosts the transfer search screen and acts as its own refresh, load-more and text-change
 * listener, so the overrides below are called by the refresh layout and the search EditText wired
 * up in onViewCreated.
 */
public class StoreTransferFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    /**
     * Each lookup returns a single user, which onEventMainThread wraps in a one-item list before
     * handing it to this paged adapter.
     */
    protected CommonAdapter<UserBase> mAdapter;
    /**
     * Carries trimmed search text from onTextChanged into the debounced lookup chain built in
     * onViewCreated. It is completed in onDestroy.
     */
    protected PublishSubject<String> searchSubject;
    protected EditText searchView;
    /**
     * Subscription of the latest refresh or load-more lookup. Each new lookup disposes the
     * previous one, so only the newest result reaches onEventMainThread.
     */
    protected Disposable disposable;
    /**
     * Subscription of the whole search chain, kept so onDestroy can dispose it.
     */
    private Disposable searchDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cn.drabevex.queue.R.layout.store_transfer_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.titlebar);
        mTitleBar.setTitle(cn.drabevex.queue.R.string.store_add_transfer);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        searchView = ViewFindUtils.findView(view, cn.drabevex.queue.R.id.search_input);
        // Keeps the left padding, zeroes the top and bottom padding, and doubles the right
        // padding. For example, a right padding of 10 px becomes 20 px.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(cn.drabevex.queue.R.string.store_add_transfer_input_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(cn.drabevex.queue.R.string.app_name, "0");
        // Places the cursor after any text already present, so typing appends to it.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key forces an immediate lookup with the current text,
                // bypassing the 300 ms debounce. Returning false lets the default editor handling
                // still run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });
        mAdapter = new CommonAdapter<UserBase>(activity, cn.drabevex.queue.R.layout.user_list_item) {
            @Override
            public void convert(ViewHolder holder, final UserBase item, int position) {
                if (item != null) {
                    holder.setImageUrl(cn.drabevex.queue.R.id.user_list_item_avatar, activity, item.getAvatar(), R.drawable.avatar_default, true, false, false, 0);
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_name, TextUtils.isEmpty(item.getNickName())?activity.getString(cn.drabevex.queue.R.string.store_member_no_nickname):item.getNickName());
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_uid, item.getUserId());
                    holder.setText(cn.drabevex.queue.R.id.user_list_item_phone, item.getPhone());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cancel button has a null listener, so no request is sent unless
                            // OK is pressed.
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(activity.getString(cn.drabevex.queue.R.string.store_add_transfer))
                                    .content(cn.drabevex.queue.R.string.store_add_transfer_dialog_tips)
                                    .positiveButton(R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                                            // The loading dialog stays up until one of the two
                                            // subscriber callbacks dismisses it, so both the
                                            // success path and the error path call dismissCurrent.
                                            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                                            // The emitted item only starts the chain, and map
                                            // ignores it. map performs the blocking POST, which
                                            // subscribeOn moves to the IO scheduler, while
                                            // observeOn brings the result back to the main thread
                                            // for the UI work.
                                            Observable.just("")
                                                    .map(new Function<String, EasyListEvent<StoreEmployee>>() {
                                                        @Override
                                                        public EasyListEvent<StoreEmployee> apply(String s) throws Throwable {
                                                            ArrayMap<String, String> params = new ArrayMap<>();
                                                            // The request names the current store, and names the
                                                            // tapped user's id as the recipient.
                                                            params.put("storeId", StoreUtils.getStoreId(activity));
                                                            params.put("touid", item.getUserId());
                                                            return EasyHttp.post(activity)
                                                                    .url("/api/queueCommon/storeTransfer")
                                                                    .params(params)
                                                                    .executeToEasyList(StoreEmployee.class);
                                                        }
                                                    })
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Consumer<EasyListEvent<StoreEmployee>>() {
                                                        @Override
                                                        public void accept(EasyListEvent<StoreEmployee> event) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            // Code 0 is treated as success. Any other code keeps
                                                            // the user on this screen, with the server message
                                                            // shown and logged.
                                                            if (event.code == 0) {
                                                                ToastUtils.show(activity, event.message);
                                                                // The result is set before onBackClick so that the
                                                                // screen that started this one can see the transfer
                                                                // went through.
                                                                activity.setResult(Activity.RESULT_OK);
                                                                activity.onBackClick();
                                                            } else {
                                                                ToastUtils.show(activity, event.message);
                                                                LogUtils.e(event.message);
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            // Network or parsing failures land here instead of
                                                            // in the event branch. The dialog is still dismissed
                                                            // so it does not stay on screen.
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            ToastUtils.show(activity, throwable.getMessage());
                                                        }
                                                    });
                                        }
                                    })
                                    .negativeButton(R.string.dialog_cancel, null)
                                    .show(activity);
                        }
                    });
                }
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Refresh and load-more gestures on the list call back into onRefresh and onLoad.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
        searchSubject = PublishSubject.create();
        // Waits until typing pauses for 300 ms and drops a keyword equal to the last one sent.
        // switchMap also drops an older lookup when a new keyword arrives. For example, typing
        // "ab", deleting "b" and typing it again within 300 ms yields one "ab", and if "ab" was
        // already the previous keyword, no request is made.
        searchDisposable = searchSubject.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyObjectEvent<UserBase>>>() {
                    @Override
                    public ObservableSource<EasyObjectEvent<UserBase>> apply(String keyword) throws Throwable {
                        // The error is turned into a code -1 event inside switchMap so that one
                        // failed lookup does not end the outer chain. Without this, later typing
                        // would never search again.
                        return UserBaseHttpClient.userGet(activity, keyword).observeToEasyObject(UserBase.class)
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
                    public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                        // Search results always count as page 1, so a keyword that matches no user
                        // clears the list.
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Reached only if the outer chain itself fails. After this the chain has
                        // terminated, and typing no longer triggers searches.
                        onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Trimmed so that "ab" and "ab " are the same keyword for distinctUntilChanged. onRefresh
        // sends the raw box text, not this trimmed value.
        searchSubject.onNext(charSequence.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment not currently visible to the user, such as an off-screen page, skips both the
        // login check and the lookup.
        if(!getUserVisibleHint()) {
            return ;
        }
        // Without a signed-in user, the loading layout shows a login button instead of running a
        // lookup. The login screen is started through EasyTypeAction with a request code.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "","","",20051);
                }
            });
        }else{
            // When signed in, the prompt is hidden and the list loads right away. This also
            // reloads the list after returning from login.
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Guards against starting a request after the host activity is gone.
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancels a refresh or load that is still in flight. The search chain has its own
        // subscription, so a debounced search result and this result can both arrive, and
        // whichever comes later sets the list.
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // Uses the untrimmed box text and always reports page 1, so the result replaces the list.
        disposable = UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class)
                .subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                        onEventMainThread(event, 1);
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
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }
        disposable = UserBaseHttpClient.userGet(activity, searchView.getText().toString()).observeToEasyObject(UserBase.class)
                .subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                        // The result is reported as the next page. With the adapter on page 1 the
                        // index is 2, so even a null user goes to setPageItems rather than
                        // clearing the list.
                        onEventMainThread(event, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failure is reported as page 1, so its null data takes the
                        // clear-and-toast branch in onEventMainThread.
                        onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    /**
     * Single sink for search, refresh and load-more results. newPageIndex decides whether a null
     * user clears the list (index 1) or is passed on as a page.
     */
    public void onEventMainThread(EasyObjectEvent<UserBase> event, int newPageIndex) {
        // The refresh indicator, the load indicator and the loading layout are reset first, even
        // when the activity turns out to be destroyed.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // Login is checked again because the session can end between the request and its result.
        // The login prompt then replaces the list.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else {
            // On page 1, a lookup with no user clears the list, and a failed request also shows
            // its message. Otherwise the single user is wrapped in a one-item list so the paged
            // adapter can show it. On later pages that item can be null, and convert skips null
            // items.
            if(event.data == null && newPageIndex == 1){
                mAdapter.setItems(null);
                // Only events with code -1 show a toast, and that includes every error this class
                // wraps. A lookup that simply found nobody clears the list silently.
                if(event.code == -1) ToastUtils.show(activity, event.message);
            }else {
                List<UserBase> users = new ArrayList<>();
                users.add(event.data);
                // setPageItems receives the event code and message along with the one-item list
                // and the page index. The listener passed last reruns onRefresh as a retry.
                mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, users, newPageIndex, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRefresh();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Completing the subject ends the debounce chain. Disposing both subscriptions stops any
        // lookup still in flight, so no result reaches the views afterwards.
        searchSubject.onComplete();
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
