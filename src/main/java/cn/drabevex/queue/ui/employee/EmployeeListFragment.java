/*
 * Shows the current store's employees in a pull-to-refresh list, and lets the user change an
 * employee's type or remove them. onViewCreated binds the views and builds the adapter. onResume
 * checks for a logged-in user and then calls onRefresh. onRefresh finds a store id, either from
 * StoreCache or by fetching and caching the first store, loads the employee list off the main
 * thread and passes the result to onListLoaded. onListLoaded picks between a login prompt, an
 * add-store prompt and handing the page to the adapter. When a row's type-update or remove request
 * succeeds, the handler calls onRefresh to reload the list.
 */
package cn.drabevex.queue.ui.employee;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFinder;
import cn.drabevex.easyandroid.data.bean.EasyBase;
import cn.drabevex.easyandroid.data.bean.EasyList;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.tools.ToastUtils;
import cn.drabevex.easyandroid.tools.activity.ActivityUtils;
import cn.drabevex.easyandroid.tools.image.ImageLoader;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.umeng.EventTracker;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreApi;
import cn.drabevex.queue.ui.store.StoreCache;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with refreshLayout in onViewCreated, so a pull gesture calls onRefresh. The view
 * fields are only set in onViewCreated, and every other method reads them on the assumption that
 * it has run.
 */
public class EmployeeListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TitleBar titleBar;
    private EmployeeListAdapter adapter;

    /**
     * Stops both the refresh and the load-more indicators and hides loadingLayout before choosing
     * a branch, so each branch starts from a cleared screen. The checks run in order: destroyed
     * activity, then no user, then code -2, then the list.
     */
    public void onListLoaded(EasyList<Employee> response, int pageNumber) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        loadingLayout.hide();
        // When the activity is destroyed nothing more is shown; only the indicator resets above
        // have run.
        if(ActivityUtils.isDestroyed(activity)){
        }else if(UserManager.getCurrentUser(activity, false) == null){
            loadingLayout.showMessage(activity.getString(R.string.tips_login_first), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.onEvent(activity, "EMPLOYEE_LIST", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        }else if(response.code == -2){
            loadingLayout.showMessage(activity.getString(R.string.store_add_title), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.onEvent(activity, "EMPLOYEE_LIST", "STORE_ADD_TITLE");
                    startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
        }else{
            List<Employee> employeeList =  response.list;

            // An empty, successful first page clears the list rather than going through
            // onLoadResult. Errors and later pages are always passed on, even when empty.
            if ((employeeList != null && employeeList.size() > 0) || pageNumber != 1 || response.code != 0) {
                // The click listener is the retry action that onLoadResult receives; clicking it
                // reloads through onRefresh. For example, code -1 with an empty page 1 reaches
                // here and shows response.message with that retry.
                adapter.onLoadResult(activity, loadingLayout, refreshLayout, recyclerView, response.code, response.message, response.list, pageNumber, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.onEvent(activity, "EMPLOYEE_LIST", "LIST_EMPTY");
                        onRefresh();
                    }
                });
            } else {
                adapter.setItems(null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        return inflater.inflate(R.layout.employee_list_fragment, container, false);
    }

    /**
     * The Disposable from subscribe is not kept, so a request keeps running after the view goes
     * away; the isDestroyed check in onListLoaded handles a result that arrives late.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        //加载内容数据
        if(ActivityUtils.isDestroyed(activity)){
            return;
        }
        // Turned on before the work starts; onListLoaded turns it off on both the success path and
        // the error path.
        refreshLayout.setRefreshing(true);
        // Observable.just evaluates its argument immediately, so the cached id is read on the
        // calling thread, while both map steps run on the IO thread.
        Observable.just(StoreCache.getStoreId(activity))
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String storeId) throws Throwable {
                        // With no cached store, fetches page 1 of the store list and caches the
                        // first store. If that call fails or returns no stores, storeId stays
                        // empty and the next step reports -2.
                        if(TextUtils.isEmpty(storeId)) {
                            // executeToEasyList returns its result directly, which is why this
                            // blocking call is confined to the IO thread by subscribeOn.
                            EasyList<Store> storeResponse = StoreApi.getStoreList(activity, "", adapter.getPageSize(), 1).executeToEasyList(Store.class);
                            if (storeResponse != null && storeResponse.code == 0 && storeResponse.list.size() > 0) {
                                StoreCache.saveStore(activity, storeResponse.list.get(0));
                                storeId = storeResponse.list.get(0).getStoreId();
                            }
                        }
                        return storeId;
                    }
                })
                .map(new Function<String, EasyList<Employee>>() {
                    @Override
                    public EasyList<Employee> apply(String storeId) throws Throwable {
                        // Reads the id again from StoreCache, which the previous step filled
                        // whenever it had to look the store up, so both sources agree here.
                        if(!TextUtils.isEmpty(storeId)) {
                            ArrayMap<String, String> parameters = new ArrayMap<>();
                            parameters.put("storeId", StoreCache.getStoreId(activity));
                            // With a page size of 1000 and page fixed at 1, one request is meant
                            // to return the whole list, and onListLoaded is always called with
                            // page 1.
                            parameters.put("count", adapter.getPageSize() + "");
                            parameters.put("page", 1 + "");
                            return EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeList").params(parameters).executeToEasyList(Employee.class);
                        }else{
                            // This sentinel is recognised by onListLoaded, which then shows the
                            // add-store prompt.
                            return new EasyList<>(-2, "storeId is empty", null, null);
                        }
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyList<Employee>>() {
                    @Override
                    public void accept(EasyList<Employee> response) throws Throwable {
                        onListLoaded(response, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        // Any exception thrown in either map step ends up here. It becomes code -1
                        // on page 1, so onListLoaded sends it through onLoadResult with the
                        // exception's message.
                        onListLoaded(new EasyList<Employee>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment reports that it is not visible to the user, it skips both the prompt
        // and the load.
        if (!getUserVisibleHint()) {
            return;
        }

        // Checked before any request, so a logged-out user sees the prompt without a network call.
        if(UserManager.getCurrentUser(activity, false) == null){
            loadingLayout.showMessage(activity.getString(R.string.tips_login_first), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.onEvent(activity, "EMPLOYEE_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", UserLoginActivity.class.getName(), "", 20051);
                }
            });
        }else{
            // Clears any earlier prompt, such as the login message after the user has since logged
            // in, before reloading. The list is reloaded on every visible resume.
            loadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must happen here because onResume and onRefresh use the fields right
        // after.
        loadingLayout = (LoadingLayout) ViewFinder.findView(view, R.id.loading_layout);
        refreshLayout = (RefreshLayout) ViewFinder.findView(view, R.id.refresh_layout);
        recyclerView = (RecyclerView) ViewFinder.findView(view, R.id.swipe_target);
        titleBar = (TitleBar) ViewFinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.employee_list_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Uses UserManager.getUser rather than getCurrentUser; when it returns null, the click
        // does nothing.
        ViewFinder.setOnClickListener(view, R.id.employee_list_add, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserManager.getUser(activity) != null) {
                    startActivity(new Intent(activity, EmployeeAddActivity.class));
                }
            }
        });

        adapter = new EmployeeListAdapter(activity);
        // This page size is used both for the store lookup and as the employee count, so one
        // request covers up to 1000 entries.
        adapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * An inner class, so its click handlers can call the fragment's onRefresh after a change.
     */
    class EmployeeListAdapter extends CommonAdapter<Employee> {

        public EmployeeListAdapter(EasyActivity activity) {
            super(activity, R.layout.employee_list_item);
        }

        @Override
        public void convert(ViewHolder holder, final Employee item, int position) {
            if(item != null) {
                // Falls back to the bundled default avatar when the URL is empty, and crops the
                // image to a circle.
                ImageLoader.with(context).load(!TextUtils.isEmpty(item.getAvatar()) ? item.getAvatar() : R.drawable.avatar_default).circleCrop().into((ImageView) holder.getView(R.id.employee_list_item_avatar));

                holder.setText(R.id.employee_list_item_name, item.getNickName() + "(" + item.getUserId() + ")");
                // Resource names are built from the employee type; a type of 12, as the update
                // below can set, looks up the string and drawable named employee_list_type_12.
                holder.setTextRes(R.id.employee_list_item_owner, ResourceUtils.getStringId(context, "employee_list_type_" + item.getEmployeeType()));
                holder.setBackgroundRes(R.id.employee_list_item_owner, ResourceUtils.getDrawableId(context, "employee_list_type_" + item.getEmployeeType()));
                holder.setTextColorRes(R.id.employee_list_item_owner, R.color.white);
                holder.setText(R.id.employee_list_item_phone_title, context.getString(R.string.employee_add_phone) + ":");
                holder.setText(R.id.employee_list_item_phone, item.getEmployeePhone());

                // The type badge is shown only on the row whose userId matches the logged-in user.
                holder.setVisible(R.id.employee_list_item_owner, TextUtils.equals(item.getUserId(), UserManager.getUser(context).getUserId()));
                holder.setOnClickListener(R.id.employee_list_item_type_update, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.onEvent(context, "EMPLOYEE_LIST", "EMPLOYEE_LIST_ITEM_UPDATE");

                        // The order matters: positions 0 and 1 map to employee types, and position
                        // 2 is the cancel entry checked below.
                        List<CharSequence> items = new ArrayList<>();
                        items.add(context.getString(R.string.employee_type_update_0));
                        items.add(context.getString(R.string.employee_type_update_1));
                        items.add(context.getString(R.string.dialog_cancel));

                        EasyAlertDialogFragment.newInstance()
                                .title(R.string.employee_type_update)
                                .items(items, new EasyAlertDialogFragment.OnDialogClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                                        // the last item is "cancel"
                                        if(which == 2){
                                            return;
                                        }

                                        EventTracker.onEvent(context, "EMPLOYEE_LIST", "EMPLOYEE_DEL_TIPS");
                                        // The waiting dialog is shown before the request and is
                                        // dismissed in both result consumers.
                                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(context);

                                        ArrayMap<String, String> parameters = new ArrayMap<>();
                                        parameters.put("storeId", StoreCache.getStoreId(context));
                                        parameters.put("employeeId", item.getEmployeeId());
                                        // Maps the chosen position to a type code: position 0
                                        // sends 11, position 1 sends 12.
                                        parameters.put("employeeType", (11 + which) + "");
                                        // The success consumer does not check select.code, so it
                                        // toasts the server's message and reloads the list
                                        // whatever code comes back.
                                        EasyHttp.post(context).url("/api/queueCommon/storeEmployeeTypeUpdate").params(parameters).observeToEasyBase()
                                                .subscribe(new Consumer<EasyBase>() {
                                                    @Override
                                                    public void accept(EasyBase select) throws Throwable {
                                                        AppCompatBaseDialogFragment.dismissDialog(context);
                                                        ToastUtils.show(context, select.message);
                                                        onRefresh();
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(@NonNull Throwable throwable) throws Throwable {
                                                        AppCompatBaseDialogFragment.dismissDialog(context);
                                                        // On failure it only shows the error text; the list
                                                        // is not reloaded and keeps its current state.
                                                        ToastUtils.show(context, throwable.getMessage());
                                                    }
                                                });
                                    }
                                })
                                .show(context);
                    }
                });

                holder.setOnClickListener(R.id.employee_list_item_remove, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.onEvent(context, "EMPLOYEE_LIST", "EMPLOYEE_LIST_ITEM_REMOVE");

                        // The confirmation text is the employee_del_tips string formatted with the
                        // employee's nickname.
                        EasyAlertDialogFragment.newInstance()
                                .title(R.string.dialog_notice)
                                .message(String.format(context.getString(R.string.employee_del_tips), item.getNickName()))
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnDialogClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                                        EventTracker.onEvent(context, "EMPLOYEE_LIST", "EMPLOYEE_DEL_TIPS");
                                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(context);

                                        ArrayMap<String, String> parameters = new ArrayMap<>();
                                        // The store id comes from StoreCache, the same source
                                        // onRefresh used to load the list, so the request targets
                                        // the store currently shown.
                                        parameters.put("storeId", StoreCache.getStoreId(context));
                                        parameters.put("employeeId", item.getEmployeeId());
                                        EasyHttp.post(context).url("/api/queueCommon/storeEmployeeDel").params(parameters).observeToEasyBase()
                                                .subscribe(new Consumer<EasyBase>() {
                                                    @Override
                                                    public void accept(EasyBase select) throws Throwable {
                                                        AppCompatBaseDialogFragment.dismissDialog(context);
                                                        ToastUtils.show(context, select.message);
                                                        // Reloads the list so the removed employee
                                                        // disappears; the error consumer below does not
                                                        // reload.
                                                        onRefresh();
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(@NonNull Throwable throwable) throws Throwable {
                                                        AppCompatBaseDialogFragment.dismissDialog(context);
                                                        ToastUtils.show(context, throwable.getMessage());
                                                    }
                                                });
                                    }
                                })
                                .negativeButton(android.R.string.cancel, null)
                                .show(context);
                    }
                });
            }
        }
    }
}
