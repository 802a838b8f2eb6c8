/*
 * Shows the current store's employees in a pull-to-refresh list and lets the user add an employee,
 * change an employee's type, or remove one. onResume checks visibility and login, then calls
 * onRefresh. onRefresh fetches page 1 of the list on an io thread, using the store id from
 * StoreUtils, and hands the result to onEventMainThread on the main thread. onEventMainThread
 * stops the spinners and then shows one of four things: a login prompt, an add-store prompt, an
 * add-employee prompt for an empty first page, or the page itself in the adapter. Type changes and
 * deletions made from a row call onRefresh on success, so the list reloads with the server's new
 * state.
 */
package cn.drabevex.queue.ui.store.employee;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ToastUtils;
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
 * Registers itself as the pull-to-refresh listener. onRefresh is also called directly after edits
 * and on every visible resume.
 */
public class StoreEmployeeManageFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    /**
     * Built in onViewCreated. Its page size sets the count sent with the list request, and
     * onEventMainThread replaces its rows through setItems or setPageItems.
     */
    protected CommonAdapter<StoreEmployee> mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is passed only for layout params, and attachToRoot is false because the
        // fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.store_employee_manage_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading layout and recycler ids come from the shared library's R class, while the
        // refresh layout and title bar ids come from the app's R, so the inflated layout must
        // contain ids from both.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_employee_manage_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.store_employee_manage_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button silently does nothing unless StoreUtils.isStoreManage returns
                // true and a current user exists.
                if (!StoreUtils.isStoreManage(activity) || UserBaseUtils.getCurUser(activity) == null) {
                    return;
                }

                Intent intent = new Intent(activity, StoreEmployeeAddActivity.class);
                startActivity(intent);
            }
        });

        // Binds one StoreEmployee per row, and attaches the type-change and remove click handlers,
        // which capture that row's item.
        mAdapter = new CommonAdapter<StoreEmployee>(activity, R.layout.store_employee_manage_item) {
            @Override
            public void convert(ViewHolder holder, StoreEmployee item, int position) {
                // Null items are skipped without setting any of the row's views.
                if (item == null) {
                    return;
                }
                holder.setImageUrl(R.id.store_employee_manage_item_avatar, activity, item.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true, false, false, 0);
                // An empty or null nickname falls back to a placeholder string so the name field
                // is never blank.
                holder.setText(R.id.store_employee_manage_item_name, TextUtils.isEmpty(item.getNickName()) ? activity.getString(R.string.store_member_no_nickname) : item.getNickName());

                // The label and its background are looked up by resource name. For example,
                // employee type 12 looks up user_type_12, with user_type_10 passed as the fallback
                // id.
                holder.setText(R.id.store_employee_manage_item_type, ResourceUtils.getStringId(activity, "user_type_" + item.getEmployeeType(), cn.drabevex.android.R.string.user_type_10));
                holder.setVisible(R.id.store_employee_manage_item_type, true);
                holder.setBackgroundRes(R.id.store_employee_manage_item_type, ResourceUtils.getDrawableId(activity, "user_type_" + item.getEmployeeType(), cn.drabevex.android.R.drawable.user_type_10));
                holder.setTextColorRes(R.id.store_employee_manage_item_type, cn.drabevex.android.R.color.white);
                // Marks the logged-in user's own row as selected. This dereferences getCurUser
                // without a null check, relying on onEventMainThread having confirmed a user
                // before rows are filled.
                holder.setSelected(R.id.store_employee_manage_item_type, TextUtils.equals(item.getUserId(), UserBaseUtils.getCurUser(activity).getUserId()));

                holder.setText(R.id.store_employee_manage_item_uid, item.getUserId());
                holder.setText(R.id.store_employee_manage_item_phone, item.getEmployeePhone());


                holder.setOnClickListener(R.id.store_employee_manage_item_type_update, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "EMPLOYEE_MANAGE_ITEM_UPDATE");
                        // Types 10 and 11 are always offered. Types 12, 13 and 14 are each added
                        // only when the current user's own employee type is at least that value,
                        // and cancel is always last. For example, a user of type 13 sees 10, 11,
                        // 12, 13 and cancel, with cancel at index 4.
                        List<CharSequence> items = new ArrayList<>();
                        items.add(activity.getString(R.string.store_employee_type_update_10));
                        items.add(activity.getString(R.string.store_employee_type_update_11));
                        if (UserBaseUtils.getEmployeeType(activity) >= 12) {
                            items.add(activity.getString(R.string.store_employee_type_update_12));
                        }
                        if (UserBaseUtils.getEmployeeType(activity) >= 13) {
                            items.add(activity.getString(R.string.store_employee_type_update_13));
                        }
                        if (UserBaseUtils.getEmployeeType(activity) >= 14) {
                            items.add(activity.getString(R.string.store_employee_type_update_14));
                        }

                        items.add(activity.getString(cn.drabevex.android.R.string.dialog_cancel));
                        EasyAlertDialogFragment.newInstance()
                                .center(true)
                                .title(R.string.store_employee_type_update)
                                .items(items, new EasyAlertDialogFragment.OnClickListener() {
                                    // The tapped index maps to employee type which + 10. With the
                                    // list 10, 11, 12, cancel, index 2 sends type 12, while index
                                    // 3, the cancel entry, returns. Indexes above 4 are also
                                    // ignored, which caps the sent type at 14.
                                    @Override
                                    public void onClick(@NonNull EasyAlertDialogFragment fragment, int which) {
                                        // the last item is the cancel entry
                                        if (which > 4 || which >= items.size() - 1) {
                                            return;
                                        }
                                        AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "EMPLOYEE_DEL_TIPS");
                                        // The waiting dialog is shown before the request and
                                        // dismissed in both the success and the error consumer, so
                                        // it never stays up after a response.
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("storeId", StoreUtils.getStoreId(activity));
                                        params.put("employeeId", item.getEmployeeId());
                                        // Concatenation with an empty string turns the computed
                                        // type into the string value the params map requires.
                                        params.put("employeeType", "" + (which + 10));
                                        // On success the server message is toasted and the list
                                        // reloads to show the new type. On failure only the error
                                        // message is toasted and the rows stay as they were.
                                        EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeTypeUpdate").params(params).observeToEasyBase()
                                                .subscribe(new Consumer<EasyBaseEvent>() {
                                                    @Override
                                                    public void accept(EasyBaseEvent event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        onRefresh();
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable throwable) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, throwable.getMessage());
                                                    }
                                                });
                                    }
                                }).show(activity);
                    }
                });

                // Removal goes through a confirmation dialog whose content is formatted with the
                // row's nickname, and only the positive button sends the request.
                holder.setOnClickListener(R.id.store_employee_manage_item_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "EMPLOYEE_MANAGE_ITEM_REMOVE");
                        EasyAlertDialogFragment.newInstance()
                                .center(true)
                                .title(cn.drabevex.android.R.string.dialog_notice)
                                .content(String.format(activity.getString(R.string.store_employee_del_tips), item.getNickName()))
                                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(@NonNull EasyAlertDialogFragment fragment, int which) {
                                        AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "EMPLOYEE_DEL_TIPS");
                                        // The same show-then-dismiss pairing of the waiting dialog
                                        // as the type update keeps the dialog from outliving the
                                        // request.
                                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("storeId", StoreUtils.getStoreId(activity));
                                        params.put("employeeId", item.getEmployeeId());
                                        // Deletion identifies the row by store id and employee id.
                                        // Success toasts the server message and reloads so the
                                        // removed row disappears, while failure leaves the list
                                        // untouched.
                                        EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeDel").params(params).observeToEasyBase()
                                                .subscribe(new Consumer<EasyBaseEvent>() {
                                                    @Override
                                                    public void accept(EasyBaseEvent event) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, event.message);
                                                        onRefresh();
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable throwable) throws Throwable {
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, throwable.getMessage());
                                                    }
                                                });
                                    }
                                })
                                .negativeButton(android.R.string.cancel, null)
                                .show(activity);
                    }
                });
            }
        };

        // The adapter and refresh listener are attached only after mAdapter exists, because
        // onRefresh reads the adapter's page size.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading entirely when the fragment is marked not visible to the user, so hidden
        // instances make no request.
        if (!getUserVisibleHint()) {
            return;
        }
        // Without a logged-in user the loading layout shows a login button and no request is made.
        // Its action names the login class by string and passes 20051 as the last argument.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }
        // Reloading on every resume means an employee or store added in another screen shows up on
        // return.
        mLoadingLayout.hide();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Guards against a destroyed activity because this also runs from network callbacks after
        // edits.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Observable.just reads the store id on the calling thread. The map step then runs the
        // blocking list request on the io scheduler, and the result is observed on the main
        // thread.
        Observable.just(StoreUtils.getStoreId(activity)).map(new Function<String, EasyListEvent<StoreEmployee>>() {
                    @Override
                    public EasyListEvent<StoreEmployee> apply(String value) throws Throwable {
                        if (!TextUtils.isEmpty(value)) {
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("storeId", value);
                            // Always asks for page 1 with the adapter's page size, so a refresh
                            // replaces the list rather than appending to it.
                            params.put("count", "" + mAdapter.getPageSize());
                            params.put("page", "1");
                            return EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeList").params(params).executeToEasyList(StoreEmployee.class);
                        }
                        // An empty store id skips the network call and yields code -2, which
                        // onEventMainThread turns into the add-store prompt.
                        return new EasyListEvent<>(-2, "storeId is empty", null, null);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyListEvent<StoreEmployee>>() {
                    @Override
                    public void accept(EasyListEvent<StoreEmployee> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Any thrown error is turned into a code -1 event with an empty list, so
                        // success and failure are handled by the same method.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<StoreEmployee>(), null), 1);
                    }
                });
    }

    /**
     * Decides what the screen shows for a list result. Every caller in this file passes page 1.
     */
    public void onEventMainThread(EasyListEvent<StoreEmployee> event, int page) {
        // Both refresh indicators are stopped and the loading layout is hidden first, so whichever
        // branch follows starts from a cleared state.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();

        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Login is checked again because the user may have logged out while the request ran. This
        // prompt opens UserLoginActivity directly, unlike the one in onResume.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // storeId为空，提示先添加门店
        if (event.code == -2 ) {
            // Code -2 is the value onRefresh builds for an empty store id. The adapter is not
            // touched, so any previous rows stay behind the prompt.
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "STORE_ADD_TITLE");
                    startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
            return;
        }

        // An empty successful first page clears the adapter and offers adding an employee instead
        // of showing an empty list. An empty list with a nonzero code, or on a later page, falls
        // through to setPageItems.
        if (event.code == 0 && (event.list == null || event.list.size() <= 0) && page == 1) {
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.store_employee_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, StoreEmployeeAddActivity.class));
                }
            });
            return;
        }

        // Everything else, including -1 errors and non-empty lists, goes to the adapter with its
        // code, message, list and page. The listener passed last logs an event and retries through
        // onRefresh.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "EMPLOYEE_MANAGE", "LIST_EMPTY");
                onRefresh();
            }
        });
    }
}
