/*
 * Shows the current store's employees in a pull-to-refresh list and lets the user add employees,
 * change their type or remove them. Loading starts in onResume or on a pull through onRefresh.
 * onRefresh reads the store id, fetches the first page on an IO thread and hands the result to
 * onEventMainThread on the main thread. That method chooses a login prompt, a create-store prompt,
 * an add-employee prompt, or passes the result to the adapter. Each row's type-change and remove
 * actions post to the server and, on success, call onRefresh again, so the list reloads from page
 * one.
 */
package cn.drabevex.queue.ui.store.employee;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.image.GlideUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own refresh listener, so pulling the refresh layout calls onRefresh
 * directly.
 */
public class EmployeeListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    private LoadingLayout mLoadingLayout;
    /**
     * Both its refreshing and loading flags are cleared whenever a result arrives in
     * onEventMainThread.
     */
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Created in onViewCreated, and onRefresh reads its page size for the request count, so
     * onRefresh must not run before the view has been set up.
     */
    private StoreEmployeeListAdapter mAdapter;
    private TitleBar mTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.employee_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.employee_list_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        ViewFindUtils.setOnClickListener(view, R.id.employee_list_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each check returns false to abort the click, so the add screen opens only if
                // both store checks pass and a current user exists.
                if (!StoreUtils.checkStoreOwner(activity)) {
                    return;
                }
                if (!StoreUtils.checkStoreManage(activity)) {
                    return;
                }
                if (UserBaseUtils.getCurUser(activity) != null) {
                    startActivity(new Intent(activity, EmployeeAddActivity.class));
                }
            }
        });

        mAdapter = new StoreEmployeeListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Registered after the adapter is attached, because onRefresh needs mAdapter to build its
        // request.
        mRefreshLayout.setOnRefreshListener(this);

        activity.setNavigationBar(-1, ViewFindUtils.findView(view, R.id.employee_list_add_layout), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads while the fragment is not marked visible to the user, so a page that is
        // not showing sends no request.
        if (!getUserVisibleHint()) {
            return;
        }
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            // With no current user, the list is replaced by a login button and no request is made.
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "TIPS_LOGIN_FIRST");
                    // Passes the login activity's class name to EasyTypeAction instead of building
                    // an Intent as the matching prompt in onEventMainThread does.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            // The overlay is hidden before loading so that the refresh spinner and any earlier
            // prompt do not overlap.
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // The request, the views and every prompt depend on the activity, so nothing runs once it
        // is destroyed.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The spinner is turned on here because onResume calls this method directly, not only
        // through a pull gesture.
        mRefreshLayout.setRefreshing(true);
        // Observable.just reads the store id at once on the calling main thread. Only the map
        // body, including the HTTP call, runs on the IO thread chosen by subscribeOn.
        Observable.just(StoreUtils.getStoreId(activity)).map(new Function<String, EasyListEvent<Employee>>() {
            @Override
            public EasyListEvent<Employee> apply(String storeId) throws Throwable {
                if (!TextUtils.isEmpty(storeId)) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("storeId", storeId);
                    // The count is the adapter's page size and the page is fixed at 1, so every
                    // refresh replaces the list with the first page.
                    params.put("count", mAdapter.getPageSize() + "");
                    params.put("page", 1 + "");
                    // executeToEasyList returns the parsed result directly, so this call blocks
                    // inside map on the IO thread.
                    return EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeList").params(params).executeToEasyList(Employee.class);
                } else {
                    // Code -2 marks a missing store id, and onEventMainThread turns it into a
                    // create-store prompt without any request being sent.
                    return new EasyListEvent<>(-2, "storeId is empty", null, null);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<Employee>>() {
            @Override
            public void accept(EasyListEvent<Employee> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable event) throws Throwable {
                // Any thrown error becomes code -1 with the throwable's message. onEventMainThread
                // lets that code reach the adapter instead of the empty-list prompt.
                onEventMainThread(new EasyListEvent<>(-1, event.getMessage(), null, null), 1);
            }
        });
    }

    /**
     * Called with page 1 by every path in this class. The branch order matters: a missing login
     * wins over a missing store, and both win over an empty list.
     */
    public void onEventMainThread(EasyListEvent<Employee> event, int page) {
        // The indicators are cleared before the destroyed check, so they stop even when the rest
        // of the handling is skipped.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Login is checked again here, so a result that arrives with no current user shows the
        // login prompt instead of the list.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        } else if (event.code == -2) {
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "STORE_ADD_TITLE");
                    startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
            return;
        } else if (event.code != -1 && (event.list == null || event.list.size() <= 0)) {
            if (page == 1) {
                // The old rows are cleared so that stale employees do not stay behind the
                // add-employee prompt.
                mAdapter.setItems(null);
                mLoadingLayout.showButton(activity.getString(R.string.employee_add_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, EmployeeAddActivity.class));
                    }
                });
                return;
            }
        }

        // The adapter receives the code, message, list and page together. The retry click calls
        // onRefresh, which always reloads page 1.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "LIST_EMPTY");
                onRefresh();
            }
        });
    }

    /**
     * Inner class, so the row click handlers can call the fragment's onRefresh after a server
     * change.
     */
    class StoreEmployeeListAdapter extends CommonAdapter<Employee> {
        public StoreEmployeeListAdapter(EasyActivity activity) {
            super(activity, R.layout.employee_list_item);
        }

        @Override
        public void convert(ViewHolder holder, Employee employee, int position) {
            // A null item leaves the row as the recycled view last drew it.
            if (employee != null) {
                // The avatar is cropped to a circle and shows the default avatar drawable until
                // the image loads.
                GlideUtils.with(activity).load(employee.getAvatar())
                        .placeholder(cn.drabevex.android.R.drawable.avatar_default)
                        .circleCrop()
                        .into((ImageView) holder.getView(R.id.employee_list_item_avatar));
                // The name cell joins the nickname and user id, for example nickname "A" with id
                // "7" shows "A(7)".
                holder.setText(R.id.employee_list_item_name, employee.getNickName() + "(" + employee.getUserId() + ")");
                // The type label's text and background are looked up by resource name. For
                // example, type 11 uses the string and drawable both named employee_type_11.
                holder.setText(R.id.employee_list_item_owner, ResourceUtils.getStringId(activity, "employee_type_" + employee.getEmployeeType()));
                holder.setBackgroundRes(R.id.employee_list_item_owner, ResourceUtils.getDrawableId(activity, "employee_type_" + employee.getEmployeeType()));
                holder.setTextColorRes(R.id.employee_list_item_owner, cn.drabevex.android.R.color.white);
                holder.setText(R.id.employee_list_item_phone_title, activity.getString(R.string.employee_add_phone) + ":");
                holder.setText(R.id.employee_list_item_phone, employee.getEmployeePhone());
                // The type label is marked selected only on the row whose user id equals the
                // current user's.
                holder.setSelected(R.id.employee_list_item_owner, TextUtils.equals(employee.getUserId(), UserBaseUtils.getCurUser(activity).getUserId()));

                // The choices are listed in the order of their type codes, so the chosen index
                // alone decides the code that is sent.
                holder.setOnClickListener(R.id.employee_list_item_type_update, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "EMPLOYEE_LIST_ITEM_UPDATE");
                        List<CharSequence> items = new ArrayList<>();
                        items.add(activity.getString(R.string.employee_type_update_10));
                        items.add(activity.getString(R.string.employee_type_update_11));
                        items.add(activity.getString(R.string.employee_type_update_12));
                        items.add(activity.getString(cn.drabevex.android.R.string.dialog_cancel));
                        EasyAlertDialogFragment.newInstance()
                                .title(R.string.employee_type_update)
                                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                                        // The last item is "cancel"; the others map to employee types 10..12
                                        if (which == 3) {
                                            return;
                                        }
                                        AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "EMPLOYEE_DEL_TIPS");
                                        // The waiting dialog stays up until one of the two
                                        // subscribers below dismisses it.
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("storeId", StoreUtils.getStoreId(activity));
                                        params.put("employeeId", employee.getEmployeeId());
                                        // The index becomes the type code by adding 10, for
                                        // example the second entry (which = 1) sends "11".
                                        params.put("employeeType", (which + 10) + "");
                                        EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeTypeUpdate").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                            @Override
                                            public void accept(EasyBaseEvent event) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, event.message);
                                                // On success the server's message is shown and the
                                                // list reloads, so the new type label appears.
                                                onRefresh();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable event) throws Throwable {
                                                // On failure only the dialog is closed and the error
                                                // shown. The list is not reloaded.
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, event.getMessage());
                                            }
                                        });
                                    }
                                }).show(activity);
                    }
                });

                holder.setOnClickListener(R.id.employee_list_item_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "EMPLOYEE_LIST_ITEM_REMOVE");
                        // Removal needs a confirmation that names the employee. The cancel button
                        // passes no listener and so does nothing.
                        EasyAlertDialogFragment.newInstance()
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(String.format(activity.getString(R.string.employee_del_tips), employee.getNickName()))
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialogFragment, int which) {
                                        AppAgentUtils.onEvent(activity, "EMPLOYEE_LIST", "EMPLOYEE_DEL_TIPS");
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("storeId", StoreUtils.getStoreId(activity));
                                        params.put("employeeId", employee.getEmployeeId());
                                        EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeDel").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                            @Override
                                            public void accept(EasyBaseEvent event) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, event.message);
                                                // After a successful delete the list reloads from
                                                // page 1, which removes the row. If that was the
                                                // last employee, the add-employee prompt appears.
                                                onRefresh();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable event) throws Throwable {
                                                LoadingDialogFragment.dismissCurrent(activity);
                                                ToastUtils.show(activity, event.getMessage());
                                            }
                                        });
                                    }
                                }).negativeButton(android.R.string.cancel, null).show(activity);
                    }
                });
            }
        }
    }
}
