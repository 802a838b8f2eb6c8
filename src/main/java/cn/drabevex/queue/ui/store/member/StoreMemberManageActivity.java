/*
 * Shows a store's member list with pull-to-refresh, paged loading and a search box, and opens a
 * tapped member in its detail screen or, when started with type "goods" and a goodsId, in the
 * order screen for that goods. Keystrokes feed searchSubject, whose debounced chain fetches page
 * 1. The IME search key, onResume and the retry button go through onRefresh, and the refresh
 * layout's load callback goes through onLoad. onRefresh and onLoad share the disposable field, so
 * a new request cancels the previous one. Every result or failure ends in onEventMainThread, which
 * clears the list, prompts for login or pages the adapter.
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
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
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
import cn.drabevex.queue.ui.store.goods.StoreMemberGoods;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderAddActivity;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StoreMemberManageActivity extends EasyActivity implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<StoreMember> mAdapter;
    protected EditText searchView;
    /**
     * Receives the trimmed search text on every text change; the chain built in onCreate turns
     * each value into a page-1 search.
     */
    protected PublishSubject<String> searchSubject;
    /**
     * Holds the latest onRefresh or onLoad request; each of those disposes it before starting
     * another, so a superseded request never reaches onEventMainThread.
     */
    protected Disposable disposable;
    /**
     * Subscription of the debounced search chain, kept apart from disposable and disposed only in
     * onDestroy.
     */
    private Disposable searchDisposable;

    /**
     * Intent extras read once in onCreate; each defaults to an empty string when absent, and goods
     * stays null unless the goods extra holds JSON.
     */
    protected String goodsId;
    protected String type;
    protected StoreMemberGoods goods;
    protected String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goodsId = BundleUtils.getExtra(getIntent(), "goodsId", "");
        type = BundleUtils.getExtra(getIntent(), "type", "");
        keyword = BundleUtils.getExtra(getIntent(), "keyword", "");
        String goodsJson = BundleUtils.getExtra(getIntent(), "goods", "");
        if (!TextUtils.isEmpty(goodsJson)) {
            goods = GsonUtils.fromJson(goodsJson, StoreMemberGoods.class);
        }
        setContentView(R.layout.store_member_manage_activity);
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // In goods mode a row tap starts an order for that member, so the title switches to the
        // search string.
        if (TextUtils.equals(type, "goods")) {
            mTitleBar.setTitle(R.string.store_member_search);
        }
        searchView = ViewFindUtils.findView(view, R.id.search_input);
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight()*2, 0);
        // Registered before searchSubject is created; that works because the first text change,
        // the setText at the end of onCreate, comes after the subject exists.
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_member_search_hint);
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs after the refresh.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    onRefresh();
                }
                return false;
            }
        });
        mAdapter = new CommonAdapter<StoreMember>(activity, R.layout.user_list_item) {
            @Override
            public void convert(ViewHolder holder, StoreMember item, int position) {
                if (item != null) {
                    holder.setImageUrl(R.id.user_list_item_avatar, activity, item.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true, false, false, 0);
                    holder.setText(R.id.user_list_item_name, TextUtils.isEmpty(item.getNickName()) ? activity.getString(R.string.store_member_no_nickname) : item.getNickName());
                    // The type label's text and background are looked up by the name user_type_
                    // plus the member type, e.g. type 3 gives user_type_3, with the user_type_10
                    // resources passed as the fallback ids.
                    holder.setText(R.id.user_list_item_type, ResourceUtils.getStringId(activity, "user_type_" + item.getMemberType(), cn.drabevex.android.R.string.user_type_10));
                    holder.setVisible(R.id.user_list_item_type, true);
                    holder.setBackgroundRes(R.id.user_list_item_type, ResourceUtils.getDrawableId(activity, "user_type_" + item.getMemberType(), cn.drabevex.android.R.drawable.user_type_10));
                    holder.setTextColorRes(R.id.user_list_item_type, cn.drabevex.android.R.color.white);
                    // The label is marked selected only on the row of the signed-in user.
                    holder.setSelected(R.id.user_list_item_type, TextUtils.equals(item.getUserId(), UserBaseUtils.getCurUser(activity).getUserId()));
                    holder.setText(R.id.user_list_item_uid, item.getUserId());
                    holder.setText(R.id.user_list_item_phone, TextUtils.isEmpty(item.getPhone()) ? activity.getString(R.string.store_member_no_phone) : item.getPhone());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Goods mode also needs a non-empty goodsId; without it the row opens
                            // the member detail. The order screen gets the goods re-encoded as
                            // JSON, and this screen finishes so it is not left on the back stack.
                            if (TextUtils.equals(type, "goods") && !TextUtils.isEmpty(goodsId)) {
                                activity.startActivity(new Intent(activity, StoreMemberOrderAddActivity.class).putExtra("uid", item.getUserId()).putExtra("goodsId", goodsId).putExtra("goods", GsonUtils.toJson(goods)));
                                activity.finish();
                            } else {
                                activity.startActivity(new Intent(activity, StoreMemberDetailActivity.class).putExtra("uid", item.getUserId()));
                            }
                        }
                    });
                }
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
        searchSubject = PublishSubject.create();
        // The 300 ms debounce sends a request only after typing pauses, so typing abc quickly
        // yields one search for abc; distinctUntilChanged drops a repeat of the same text, and
        // switchMap cancels an older keyword's search when a newer one arrives.
        searchDisposable = searchSubject.debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new Function<String, ObservableSource<EasyListEvent<StoreMember>>>() {
                    @Override
                    public ObservableSource<EasyListEvent<StoreMember>> apply(String s) throws Throwable {
                        // Searches from the box always start at page 1 with the adapter's page
                        // size.
                        return StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), s, mAdapter.getPageSize(), 1).observeToEasyList(StoreMember.class)
                                .onErrorReturn(new Function<Throwable, EasyListEvent<StoreMember>>() {
                                    @Override
                                    public EasyListEvent<StoreMember> apply(Throwable throwable) throws Throwable {
                                        return new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<StoreMember>(), null);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<EasyListEvent<StoreMember>>() {
                    @Override
                    public void accept(EasyListEvent<StoreMember> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Errors that onErrorReturn does not catch, such as one thrown while
                        // building the request, arrive here and end the chain for good.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
        ViewFindUtils.setVisible(view, R.id.store_member_manage_add_layout, true);
        ViewFindUtils.setOnClickListener(view, R.id.store_member_manage_add_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, StoreMemberAddActivity.class));
            }
        });
        // Prefilling the keyword fires onTextChanged, so a keyword extra also starts a debounced
        // search.
        searchView.setText(keyword);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimming means spaces added or removed at either end do not count as a new keyword for
        // distinctUntilChanged.
        searchSubject.onNext(s.toString().trim());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a signed-in user no request is made and the loading layout offers a login action
        // instead; since this runs on every resume, coming back from login loads the list.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }
        mLoadingLayout.hide();
        // Each resume reloads page 1, so members added or changed in other screens show up on
        // return.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancelling the previous request keeps an older, slower response from overwriting this
        // one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The query uses the raw box text, not the trimmed form that the debounced search sends.
        disposable = StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), searchView.getText().toString(), mAdapter.getPageSize(), 1).observeToEasyList(StoreMember.class).subscribe(new Consumer<EasyListEvent<StoreMember>>() {
            @Override
            public void accept(EasyListEvent<StoreMember> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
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
        // Paging asks for one past the adapter's current page, e.g. with page 2 loaded it requests
        // page 3, and both callbacks report that same page number.
        disposable = StoreMemberHttpClient.storeMemberSearch(activity, StoreUtils.getStoreId(activity), searchView.getText().toString(), mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(StoreMember.class).subscribe(new Consumer<EasyListEvent<StoreMember>>() {
            @Override
            public void accept(EasyListEvent<StoreMember> event) throws Throwable {
                onEventMainThread(event, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<>(), null), mAdapter.getPage() + 1);
            }
        });
    }

    public void onEventMainThread(EasyListEvent<StoreMember> event, int page) {
        // Spinners and the loading layout are reset before the destroyed check, so they stop on
        // every path.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // A user who signed out meanwhile gets a login button in place of the list.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // An empty first page clears the list without calling setPageItems. A failed request's
        // event (code -1) goes to setPageItems with its code and message.
        if ((event.list == null || event.list.size() <= 0) && page == 1 && event.code == 0) {
            mAdapter.setItems(null);
            return;
        }
        // setPageItems receives the page number and the event's code and message, and its retry
        // listener restarts from page 1 through onRefresh.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing ends the debounced search chain started in onCreate and any request in flight.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // A completed PublishSubject ignores further onNext calls, so a text change during
        // teardown emits nothing.
        searchSubject.onComplete();
    }
}
