/*
 * Shows a paged, searchable list of the current store's members and, after the user confirms a
 * row, transfers the account given by the "fromuid" extra to that member's user id. On success it
 * sets RESULT_OK and goes back. A pull to refresh, a search key press and the initial load all
 * request page 1 through onRefresh, and onLoad requests the next page. Typed text goes through a
 * debounced PublishSubject pipeline instead. Both routes feed onEventMainThread, which decides
 * between a login prompt, paged results and an empty list. The shared disposable and
 * refreshSubject let a newer request cancel the older one.
 */
package cn.drabevex.queue.ui.store.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own refresh, load-more and text-change listener, so the layout callbacks and the
 * search field all call back into the methods below.
 */
public class StoreMemberAccountTransferActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<StoreMember> mAdapter;
    protected TitleBar mTitleBar;
    protected EditText searchView;
    /**
     * Receives each trimmed search string from onTextChanged. It is created in onCreate and
     * completed in onDestroy.
     */
    protected PublishSubject<String> searchSubject;
    /**
     * Account whose ownership is transferred. It is required, so an empty value closes the screen
     * at once.
     */
    protected String fromuid;
    /**
     * Holds the most recent refresh or load subscription, so the next request can dispose it
     * before starting.
     */
    protected Disposable disposable;
    /**
     * Emits once for every onRefresh call. The typed-search stream stops at that signal, so a
     * refresh always wins over a search still running.
     */
    private final PublishSubject<Object> refreshSubject = PublishSubject.create();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromuid = BundleUtils.getExtra(getIntent(), "fromuid", "");
        if(TextUtils.isEmpty(fromuid)) {
            // Returning before setContentView leaves every view field and searchSubject null for
            // the rest of this instance's life.
            finish();
            return;
        }

        setContentView(R.layout.store_member_manage_activity);

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_account_transfer);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        searchView = ViewFindUtils.findView(view, R.id.search_input);
        // Keeps the horizontal padding but zeroes top and bottom and doubles the right side; for
        // example, right padding 8 becomes 16.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_member_search_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        // Puts the cursor after any text already present in the field.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Only the keyboard's search action triggers a page-1 reload with the field's
                // current text. Other editor actions do nothing here.
                if(action == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the reload starts.
                return false;
            }
        });

        // Binds each StoreMember to a user_list_item row. The row's click handler runs the
        // transfer for that member.
        mAdapter = new CommonAdapter<StoreMember>(activity, R.layout.user_list_item) {

            @Override
            public void convert(ViewHolder holder, StoreMember item, int position) {
                if(item != null) {
                    holder.setImageUrl(R.id.user_list_item_avatar, activity, item.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true, false, false, 0);
                    holder.setText(R.id.user_list_item_name, TextUtils.isEmpty(item.getNickName())? activity.getString(R.string.store_member_no_nickname) : item.getNickName());
                    // Looks up a string named "user_type_" plus the member type, with user_type_10
                    // passed as the fallback. For example, type 3 asks for "user_type_3".
                    holder.setText(R.id.user_list_item_type, ResourceUtils.getStringId(activity, "user_type_" + item.getMemberType(), cn.drabevex.android.R.string.user_type_10));
                    holder.setVisible(R.id.user_list_item_type, true);
                    // Uses the same name-based lookup for the badge background, so a type's label
                    // and its drawable are found by one shared name.
                    holder.setBackgroundRes(R.id.user_list_item_type, ResourceUtils.getDrawableId(activity, "user_type_" + item.getMemberType(), cn.drabevex.android.R.drawable.user_type_10));
                    holder.setTextColorRes(R.id.user_list_item_type, cn.drabevex.android.R.color.white);
                    // Marks the type badge selected only when this row's user id equals the
                    // logged-in user's id.
                    holder.setSelected(R.id.user_list_item_type, TextUtils.equals(item.getUserId(), UserBaseUtils.getCurUser(activity).getUserId()));
                    holder.setText(R.id.user_list_item_uid, item.getUserId());
                    holder.setText(R.id.user_list_item_phone, TextUtils.isEmpty(item.getPhone())? activity.getString(R.string.store_member_no_phone) : item.getPhone());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice)
                                    .content(String.format(activity.getString(R.string.store_member_account_transfer_tips), "“"+ item.getNickName() + "”(" + item.getUserId() + ")"))
                                    .positiveButton(cn.drabevex.android.R.string.button_ok, new EasyAlertDialogFragment.OnClickListener() {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                                            // The blocking loading dialog stays up until one of
                                            // the two consumers below dismisses it.
                                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                            StoreMemberHttpClient.storeMemberAccountTransfer(activity, StoreUtils.getStoreId(activity), fromuid, item.getUserId())
                                                    .observeToEasyBase()
                                                    .subscribe(new Consumer<EasyBaseEvent>() {
                                                        @Override
                                                        public void accept(EasyBaseEvent event) throws Throwable {
                                                            LoadingDialogFragment.dismissCurrent(activity);
                                                            // A code of 0 means success: the result is reported
                                                            // to the caller and the screen closes. Any other
                                                            // code only shows and logs the server message.
                                                            if(event.code == 0) {
                                                                ToastUtils.show(activity, event.message);
                                                                activity.setResult(RESULT_OK);
                                                                activity.onBackClick();
                                                            } else {
                                                                ToastUtils.show(activity, event.message);
                                                                LogUtils.e(event.message);
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Throwable {
                                                            // Network or parsing failures also dismiss the
                                                            // dialog, so it cannot stay stuck on screen.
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
        // Load-more is tied to scrolling of the recycler view and calls onLoad.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        searchSubject = PublishSubject.create();
        // Waits for 300 ms of quiet and drops a value equal to the last one searched. For example,
        // typing "abc" and deleting back to "ab" within 300 ms of a finished "ab" search starts no
        // request.
        searchSubject.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyListEvent<StoreMember>>>() {
                    @Override
                    public ObservableSource<EasyListEvent<StoreMember>> apply(String search) throws Throwable {
                        // A typed search replaces any refresh or load still in flight.
                        if(disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                        // switchMap drops the response of an older typed search when newer text
                        // arrives, and a typed search always asks for page 1.
                        return StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), search, mAdapter.getPageSize(), 1).observeToEasyList(StoreMember.class)
                                .takeUntil(refreshSubject)
                                .onErrorReturn(new Function<Throwable, EasyListEvent<StoreMember>>() {
                                    @Override
                                    public EasyListEvent<StoreMember> apply(Throwable e) throws Throwable {
                                        // Turns an error into a code -1 event with an empty list.
                                        // Without this the error would end the outer stream, and
                                        // no later typed search would run.
                                        return new EasyListEvent<>(-1, e.getMessage(), new ArrayList<StoreMember>(), null);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<EasyListEvent<StoreMember>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMember> result) throws Throwable {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // Reached only for errors outside the inner request, and it reports them
                        // as a failed page 1.
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<StoreMember>(), null), 1);
                    }
                });

        // Initial load of page 1 with whatever text the field holds.
        onRefresh();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Fires on every keystroke, and the debounce above collapses bursts of typing into one
        // search.
        searchSubject.onNext(charSequence.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onRefresh() {
        // Skips the request when the activity is already destroyed, so no view is touched
        // afterwards.
        if(ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        // Cancels the previous refresh, load or typed search request so that only one of them delivers results.
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Must come before the new request so that the typed-search stream stops first and cannot
        // overwrite this result.
        refreshSubject.onNext(Boolean.TRUE);
        // Page 1 with the adapter's page size. The result replaces the list through
        // onEventMainThread with page 1.
        disposable = StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), searchView.getText().toString(), mAdapter.getPageSize(), 1)
                .observeToEasyList(StoreMember.class)
                .subscribe(new Consumer<EasyListEvent<StoreMember>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMember> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<StoreMember>(), null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if(ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Asks for the page after the adapter's current one; for example, after page 2 is shown
        // the request is for page 3.
        disposable = StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), searchView.getText().toString(), mAdapter.getPageSize(), mAdapter.getPage() + 1)
                .observeToEasyList(StoreMember.class)
                .subscribe(new Consumer<EasyListEvent<StoreMember>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMember> event) throws Throwable {
                        // The page number is read again when the response arrives. It still
                        // matches the requested page because the adapter's page only changes when
                        // a result is applied.
                        onEventMainThread(event, mAdapter.getPage()+1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        onEventMainThread(new EasyListEvent<>(-1, e.getMessage(), new ArrayList<StoreMember>(), null), mAdapter.getPage()+1);
                    }
                });
    }

    /**
     * Shared sink for every list result. It resets all progress indicators first, then chooses
     * what to show.
     */
    public void onEventMainThread(EasyListEvent<StoreMember> event, int page) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        // Indicators are reset before this check, so a late response still leaves them stopped.
        if(ActivityUtils.isDestroyed(activity)) return;

        // With no logged-in user the results are ignored and a button opening the login screen is
        // shown.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        } else if(event.list != null && event.list.size() > 0 || page != 1 || event.code != 0) {
            // The adapter applies the page and the error state, and its retry button reloads from
            // page 1.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefresh();
                }
            });
        } else {
            // A successful empty first page passes null to setItems instead of going through setPageItems.
            mAdapter.setItems(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate may finish before the subject is created
        if(searchSubject != null) {
            // Completing the subject makes any later onNext from text changes a no-op.
            searchSubject.onComplete();
        }
    }
}
