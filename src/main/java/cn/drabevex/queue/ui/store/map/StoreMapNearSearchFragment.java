/*
 * Searches nearby places by keyword within a city and shows them as a paged list; tapping a row
 * hands that place's latitude and longitude back to the host activity as RESULT_OK and closes it.
 * Typing feeds a debounced subject that sends its own page-1 request, while refresh, the
 * keyboard's search action, resume and load-more call the HTTP client directly and share the
 * disposable field. Every reply, success or failure, ends in onEventMainThread, which re-checks
 * login and fills the adapter. A separate button opens StoreLocationChooseActivity, whose chosen
 * coordinates are returned to the caller the same way.
 */
package cn.drabevex.queue.ui.store.map;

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

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreHttpClient;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own pull-to-refresh listener, load-more listener and text watcher for the search
 * box, so all three kinds of trigger land in methods of this class.
 */
public class StoreMapNearSearchFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {

    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<JsonObject> mAdapter;
    protected TitleBar mTitleBar;

    /**
     * Filled from the fragment arguments in onInitData. Only city goes into the search request;
     * latitude and longitude are passed to the location chooser.
     */
    protected String city;
    protected String latitude;
    protected String longitude;

    protected EditText searchView;
    /**
     * Request started by onRefresh or onLoad. The debounced pipeline disposes it before searching,
     * so a typed keyword takes over from a pending manual request. The pipeline's own subscription
     * is not kept here.
     */
    protected Disposable disposable;
    /**
     * Receives the trimmed search text on every change and is completed in onDestroy.
     */
    protected PublishSubject<String> searchSubject;

    /**
     * Registers empty defaults for the same "city" and "keyword" keys that onInitData reads back
     * with "" fallbacks.
     */
    public StoreMapNearSearchFragment() {
        put("city", "");
        put("keyword", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_map_near_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout)ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = (RefreshLayout)ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_add_location_hint);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        searchView = (EditText)ViewFindUtils.findView(view, R.id.search_input);
        // Zeroes top and bottom padding and doubles the right padding, for example a right padding
        // of 12 becomes 24.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        // Puts the cursor after any existing text.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key reloads page 1 at once instead of waiting for the
                // debounce. Returning false leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        // Each row shows name, type and an address built as the address label plus district plus
        // address. For example, district "A" and address "B" give the label followed by "AB".
        // Missing fields become "".
        mAdapter = new CommonAdapter<JsonObject>(activity, R.layout.store_map_near_search_item) {
            @Override
            public void convert(ViewHolder holder, JsonObject item, int position) {
                if(item != null){
                    holder.setText(R.id.store_map_near_search_item_name, GsonUtils.get(item, "name", ""));
                    holder.setText(R.id.store_map_near_search_item_address, activity.getString(R.string.store_list_address) + GsonUtils.get(item, "district", "") + GsonUtils.get(item, "address", ""));
                    holder.setText(R.id.store_map_near_search_item_type, activity.getString(R.string.store_list_type) + GsonUtils.get(item, "type", ""));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppAgentUtils.onEvent(activity, "STORE_MAP_NEAR_SEARCH", "ITEM_CLICK");
                            // Coordinates are read as strings and default to "" when the item
                            // lacks them.
                            String latitude = GsonUtils.get(item, "lat", "");
                            String longitude = GsonUtils.get(item, "lng", "");
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
                            activity.onBackClick();
                        }
                    });
                }
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        // Debounced search as the user types; only the latest keyword's request is kept
        searchSubject = PublishSubject.create();
        // Debounce waits 300 ms after the last change, so typing "caf" then "cafe" quickly sends
        // only "cafe". distinctUntilChanged skips a value equal to the previous one, for example
        // "cafe " after trimming. switchMap drops the reply of an older keyword once a newer one
        // arrives.
        searchSubject.debounce(300, TimeUnit.MILLISECONDS).distinctUntilChanged().switchMap(new Function<String, ObservableSource<EasyListEvent<JsonObject>>>() {
            @Override
            public ObservableSource<EasyListEvent<JsonObject>> apply(String keyword) throws Throwable {
                if(disposable != null && !disposable.isDisposed()){
                    disposable.dispose();
                }
                // Always requests page 1 with the adapter's page size. Paging further is left to
                // onLoad.
                return StoreHttpClient.storeMapNearSearch(activity, "", city, keyword, mAdapter.getPageSize(), 1).observeToEasyList(JsonObject.class)
                        .onErrorReturn(new Function<Throwable, EasyListEvent<JsonObject>>() {
                            @Override
                            public EasyListEvent<JsonObject> apply(Throwable throwable) throws Throwable {
                                return new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null);
                            }
                        });
            }
        }).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> storeListData) throws Throwable {
                onEventMainThread(storeListData, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Reached only if the pipeline itself fails. The subject chain ends there, so
                // typing triggers no further searches.
                EasyListEvent<JsonObject> storeListData = new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null);
                onEventMainThread(storeListData, 1);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_map_near_search, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current coordinates to the chooser. The result is handled in
                // onActivityResult under StoreLocationChooseActivity.REQUEST_CODE.
                activity.startActivityForResult(new Intent(activity, StoreLocationChooseActivity.class)
                    .putExtra("latitude", latitude)
                    .putExtra("longitude", longitude), StoreLocationChooseActivity.REQUEST_CODE);
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Also fired by the setText in onInitData, so a keyword passed in arguments goes through
        // the same debounced search.
        searchSubject.onNext(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onInitData() {
        super.onInitData();
        // Each argument falls back to "" when absent.
        city = BundleUtils.getExtra(getArguments(), "city", "");
        latitude = BundleUtils.getExtra(getArguments(), "latitude", "");
        longitude = BundleUtils.getExtra(getArguments(), "longitude", "");
        // Needs searchView and searchSubject from onViewCreated, since setting text runs
        // onTextChanged, which pushes to the subject.
        searchView.setText( BundleUtils.getExtra(getArguments(), "keyword", "") );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the login check and reload while the fragment is not the visible page.
        if(!getUserVisibleHint()){
            return;
        }
        // With no logged-in user, shows a login button instead of loading. The button starts
        // UserLoginActivity by class name through EasyTypeAction.
        if(UserBaseUtils.getCurUser(activity, false) == null){
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_MAP_NEAR_SEARCH", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
        }else{
            mLoadingLayout.hide();
            // A logged-in user gets page 1 reloaded on every resume, including after returning
            // from login.
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Avoids touching views or starting requests once the activity is gone.
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Cancels the previous manual request so its late reply cannot replace the newer list.
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // Sends the box text untrimmed, unlike the debounced path; " cafe" is sent with its
        // leading space.
        disposable = StoreHttpClient.storeMapNearSearch(activity, "", city, searchView.getText().toString(), mAdapter.getPageSize(), 1).observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> storeListData) throws Throwable {
                onEventMainThread(storeListData, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                EasyListEvent<JsonObject> storeListData = new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null);
                onEventMainThread(storeListData, 1);
            }
        });
    }

    @Override
    public void onLoad() {
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Asks for the page after the adapter's current one, for example page 3 when two pages are
        // loaded. The previous disposable is overwritten without being disposed.
        disposable = StoreHttpClient.storeMapNearSearch(activity, "", city, searchView.getText().toString(), mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> storeListData) throws Throwable {
                // The page number is read again when the reply arrives, so it follows the
                // adapter's page at that moment.
                onEventMainThread(storeListData, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                EasyListEvent<JsonObject> storeListData = new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null);
                onEventMainThread(storeListData, mAdapter.getPage() + 1);
            }
        });
    }

    /**
     * Stops both spinners and hides the loading layout before any early return, so neither
     * indicator stays on.
     */
    public void onEventMainThread(EasyListEvent<JsonObject> event, int page) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Login is checked again after the reply. This path opens UserLoginActivity with a plain
        // startActivity and no request code.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_MAP_NEAR_SEARCH", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // An empty first page clears the adapter directly instead of going through setPageItems.
        // Later pages always go through setPageItems, even when empty, so the adapter can handle
        // the end of the list; a failed search does too, so its message is shown.
        if ((event.list != null && event.list.size() > 0) || page != 1 || event.code != 0) {
            // Passes the reply's code, message, list and page to the adapter. The listener lets an
            // empty or error view rerun onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_MAP_NEAR_SEARCH", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // Reached only for a successful, empty page 1, for example a keyword with no matches;
            // it clears the rows from the previous search.
            mAdapter.setItems(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the location chooser is handled; other requests and
        // cancelled results are ignored.
        if(requestCode == StoreLocationChooseActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK){
            if(data != null){
                String latitude = data.hasExtra("latitude") ? data.getStringExtra("latitude") : "";
                String longitude = data.hasExtra("longitude") ? data.getStringExtra("longitude") : "";
                // Both coordinates must be non-empty; otherwise the screen stays open.
                if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
                    // Returns the chosen coordinates with the same extras as a row tap, so the
                    // caller reads one result format.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
                    activity.onBackClick();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Completing the subject ends the debounce pipeline and its switchMap request.
        searchSubject.onComplete();
    }
}
