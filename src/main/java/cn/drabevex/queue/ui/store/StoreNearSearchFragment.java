/*
 * Shows a paged list of stores that match a city and a keyword, and returns the store the user
 * taps to the hosting activity as its result. A page-1 request is sent by typing in the title
 * bar's search field, by pressing the keyboard search action, by pulling to refresh, or by
 * resuming while visible and signed in. Reaching the end of the list asks for the next page. Both
 * kinds of request store their subscription in one shared field: a refresh disposes whatever is
 * pending, while a load-more gives up if something is still active. Every reply or error is routed
 * through onEventMainThread, which checks the login state again before the adapter fills the list.
 */
package cn.drabevex.queue.ui.store;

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

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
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

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class StoreNearSearchFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener, TextWatcher {
    /**
     * Holds the subscription of the latest list request. onRefresh disposes it before replacing
     * it, onLoad backs off while it is not yet disposed, and onDestroyView disposes it so no reply
     * reaches a torn-down view.
     */
    private Disposable disposable;
    private TitleBar mTitleBar;
    private EditText searchView;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LoadingLayout mLoadingLayout;
    private StoreNearSearchAdapter mAdapter;

    /**
     * Sent unchanged as the city parameter on every request. It stays null until onInitData
     * assigns it.
     */
    private String city;

    /**
     * Gives city and keyword empty defaults. A caller such as the hosting activity replaces them
     * by chaining put with real values.
     */
    public StoreNearSearchFragment() {
        put("city", "");
        put("keyword", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_list_fragment, container, false);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mLoadingLayout = (LoadingLayout) ViewFindUtils.findView(v, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewFindUtils.findView(v, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewFindUtils.findView(v, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = (TitleBar) ViewFindUtils.findView(v, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_list_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        searchView = mTitleBar.setSearchAction("2", null);
        // Removes the vertical padding and doubles the right padding, keeping the left padding as
        // it was.
        searchView.setPadding(searchView.getPaddingLeft(), 0,searchView.getPaddingRight()*2, 0);
        // The watcher is attached before onInitData calls setText. That means the initial keyword
        // starts a search just like a typed edit does.
        searchView.addTextChangedListener(this);
        searchView.setHint(R.string.store_list_search_hint);
        searchView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        searchView.setTag(R.string.app_name, "0");
        searchView.setSelection(searchView.getText().length());
        // The keyboard search action reruns page 1. Returning false leaves the event unconsumed,
        // so the default editor handling still runs.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                if(arg1 == EditorInfo.IME_ACTION_SEARCH){
                    onRefresh();
                }
                return false;
            }
        });
        ViewFindUtils.setVisible(v, R.id.store_list_add, false);

        mAdapter = new StoreNearSearchAdapter(activity);
        // This value is sent as count in every request, so each page asks for up to 100 stores.
        mAdapter.setPageSize(100);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Attaches load-more to the recycler so that scrolling to its end calls onLoad.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
        activity.setNavigationBar(-1, ViewFindUtils.findView(v, R.id.store_list_add_layout), null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text that is blank after trimming, such as three spaces, clears the list instead of
        // searching. Any other change sends a new page-1 request on every keystroke.
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim()) && s.length() > 0) {
            onRefresh();
        } else {
            mAdapter.clear();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onInitData() {
        super.onInitData();

        // The city must be assigned before the setText below. That setText fires onTextChanged,
        // which runs onRefresh and sends the city with the request.
        city = BundleUtils.getExtra(getArguments(), "city", "");
        searchView.setText(BundleUtils.getExtra(getArguments(), "keyword", ""));
    }

    @Override
    public void onResume(){
        super.onResume();
        // Skips both the login check and the request while the fragment is not visible to the
        // user.
        if(!getUserVisibleHint()) {
            return;
        }
        // Without a current user, no request is made. Instead the loading layout shows a login
        // button that logs an analytics event and opens the login screen through EasyTypeAction.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_NEAR_SEARCH", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", UserLoginActivity.class.getName(), "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposed before the view goes away, so a late reply cannot touch views that have been
        // released.
        if (this.disposable != null && !this.disposable.isDisposed())
            this.disposable.dispose();
        super.onDestroyView();
    }

    /**
     * Always starts again from page 1. Any pending request is disposed first, so its late reply
     * cannot land over this one. The keyword is read live from the search field at call time.
     */
    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) return;
        mRefreshLayout.setRefreshing(true);
        if (this.disposable != null && !this.disposable.isDisposed())
            this.disposable.dispose();
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("types", "");
        params.put("city", city);
        params.put("keyword", searchView.getText().toString());
        params.put("count", "" + mAdapter.getPageSize());
        params.put("page", "" + 1);
        // An error is turned into an EasyListEvent with code -1, the throwable's message and no
        // rows. Success and failure then share the same handling in onEventMainThread with page 1.
        this.disposable = ((EasyHttpPost) ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeMapNearSearch")).params(params)).observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                onEventMainThread(new EasyListEvent<JsonObject>(-1, e.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) return;
        if (this.disposable != null && !this.disposable.isDisposed()) {
            mRefreshLayout.setLoading(false);
            return;
        }
        mRefreshLayout.setRefreshing(true);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("types", "");
        params.put("city", city);
        params.put("keyword", searchView.getText().toString());
        params.put("count", "" + mAdapter.getPageSize());
        params.put("page", (mAdapter.getPage()+1)+ "");
        this.disposable = ((EasyHttpPost) ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeMapNearSearch")).params(params)).observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> event) throws Throwable {
                // The page number is taken from the adapter again when the reply arrives, not when
                // the request was sent.
                onEventMainThread(event, mAdapter.getPage()+1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                onEventMainThread(new EasyListEvent<JsonObject>(-1, e.getMessage(), null, null), mAdapter.getPage()+1);
            }
        });
    }

    /**
     * Receives every list reply and error, tagged with the page it was requested for.
     */
    public void onEventMainThread(final EasyListEvent<JsonObject> eventList, final int page) {
        // The indicators are cleared before the destroyed-activity check. This way they stop even
        // when the rest of the handling is skipped.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) return;
        // If the user signed out while the request was pending, the rows are dropped and the login
        // button is shown. Here the login screen is started with a plain Intent.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_NEAR_SEARCH", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // Any later page goes through setPageItems, and so does an error on the first page. A
        // first page with no rows just clears the list, with no retry button.
        if((eventList.list!=null && eventList.list.size() > 0) || page != 1 || eventList.code != 0) {
            // Hands the adapter the code, message, rows and page. It also passes a listener that
            // logs LIST_EMPTY and reruns page 1.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, eventList.code, eventList.message, eventList.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_NEAR_SEARCH", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // Example: code 0 with an empty list on page 1 ends up here. The same reply for page 3
            // goes to setPageItems instead.
            mAdapter.setItems(null);
        }
    }

    /**
     * Binds each JsonObject row to the store_near_search_item layout. The name, address and type
     * fields fall back to empty strings when they are absent.
     */
    static class StoreNearSearchAdapter extends CommonAdapter<JsonObject> {

        public StoreNearSearchAdapter(EasyActivity activity) {
            super(activity, R.layout.store_near_search_item);
        }

        @Override
        public void convert(final ViewHolder holder, final JsonObject item, int pos) {
            // A null row leaves the recycled view with whatever text it had before and with no new
            // click listener.
            if(item == null) return;
            holder.setText(R.id.store_near_search_item_name, GsonUtils.get(item, "name", ""));
            holder.setText(R.id.store_near_search_item_address, GsonUtils.get(item, "address", ""));
            holder.setText(R.id.store_near_search_item_type, GsonUtils.get(item, "type", ""));
            // Tapping a row returns nine fields, all as strings with empty defaults, to the
            // activity that started this screen. These include lat and lng. The activity then
            // finishes.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_NEAR_SEARCH", "ITEM_CLICK");
                    String country = GsonUtils.get(item, "country","");
                    String province = GsonUtils.get(item, "province","");
                    String city = GsonUtils.get(item, "city", "");
                    String district = GsonUtils.get(item, "district", "");
                    String address = GsonUtils.get(item, "address", "");
                    String name = GsonUtils.get(item, "name", "");
                    String lat = GsonUtils.get(item, "lat", "");
                    String lng = GsonUtils.get(item, "lng", "");
                    String tel = GsonUtils.get(item, "tel", "");
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("country", country).putExtra("province", province).putExtra("city", city).putExtra("district", district).putExtra("address", address).putExtra("name", name).putExtra("lat", lat).putExtra("lng", lng).putExtra("tel", tel));
                    activity.finish();
                }
            });
        }
    }
}
