/*
 * Shows the flow steps of one queue as a list and lets the user add, rename and delete steps
 * through input and confirm dialogs. The queue id is read from the fragment arguments in
 * onViewCreated and sent with every request. onResume, when the fragment is marked visible, calls
 * onRefresh, which loads the first page of steps on an io thread and passes the result to
 * onEventMainThread on the main thread, where the adapter's items are replaced. Each add, rename
 * or delete shows a loading dialog, posts to the server, then dismisses it and toasts the server
 * message or error; a delivered result also triggers onRefresh.
 */
package cn.drabevex.queue.ui.queue.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonEmptyAdapter;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * onRefresh serves as the refresh-listener callback and is also called directly after load
 * triggers and successful edits.
 */
public class FlowStepSettingFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected RecyclerView mRecyclerView;

    protected TitleBar mTitleBar;

    protected FlowStepSettingAdapter mAdapter;

    // 参数
    protected String queueId;

    /**
     * The layout is inflated with attachToRoot false because the fragment manager attaches the
     * returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flow_step_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to an empty string when the argument is absent, which makes onRefresh skip
        // the network call.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");

        mRecyclerView = ViewFindUtils.findView(view, R.id.flow_step_setting_recyclerview);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.queue_flow_title);
        // BackAction is given the host activity, so the title bar's left button acts on that
        // activity.
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.flow_step_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未登录、非会员或非管理员不能添加
                if (UserBaseUtils.getCurUser(activity) == null || !StoreUtils.isStoreOwnerVip22(activity) || !StoreUtils.isStoreManage(activity)) {
                    // When a check fails the tap is dropped without any message to the user.
                    return;
                }
                bindFlowStepAdd();
            }
        });

        // The adapter is an inner class, so its rename and delete handlers read this fragment's
        // queueId and call its onRefresh.
        mAdapter = new FlowStepSettingAdapter(activity);

        TextView emptyView = new TextView(activity);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_second_text));
        // The size is converted from sp to pixels first and then set in pixel units, so the text
        // is scaled only once.
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.sp2px(activity, 14));
        emptyView.setText(R.string.call_flow_step_count_no);

        // The empty-state text is built in code and handed to the adapter instead of being
        // declared in the layout.
        mAdapter.setEmptyView(emptyView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the visibility hint is false nothing loads; the list is only fetched on a later
        // onResume while the hint is true.
        if (!getUserVisibleHint()) {
            return;
        }

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Guards against starting a request after the host activity is gone, since the result
        // would be delivered to a dead UI.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // just() captures the value of queueId at the moment onRefresh is called, not when the io
        // thread runs the map.
        Observable.just(queueId).map(new Function<String, EasyListEvent<FlowStep>>() {
            @Override
            public EasyListEvent<FlowStep> apply(String queueId) throws Throwable {
                if (!TextUtils.isEmpty(queueId)) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("queueId", queueId);
                    // Always asks for page 1 sized by the adapter's page size; no other page is
                    // requested anywhere in this class.
                    params.put("count", mAdapter.getPageSize() + "");
                    params.put("page", "1");
                    // executeToEasyList is a blocking call, which is why the chain subscribes on
                    // the io scheduler before observing on the main thread.
                    return EasyHttp.post(activity).url("/api/queueCommon/flowStepList").params(params).executeToEasyList(FlowStep.class);
                }
                // An empty queue id yields a local event with code -2 and a null list instead of a
                // request.
                return new EasyListEvent<FlowStep>(-2, "queueId is empty", null, null);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<FlowStep>>() {
            @Override
            public void accept(EasyListEvent<FlowStep> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Throwable {
                // Errors become a code -1 event with an empty list and go through the same
                // handler, so a failed load clears the shown steps.
                onEventMainThread(new EasyListEvent<FlowStep>(-1, e.getMessage(), new ArrayList<FlowStep>(), null), 1);
            }
        });
    }

    /**
     * Every caller in this class passes 1 for requestPage. The list is replaced whatever the
     * event's code, so a failed or skipped load replaces the current steps rather than keeping
     * them.
     */
    public void onEventMainThread(EasyListEvent<FlowStep> event, int requestPage) {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mAdapter.setItems(event.list);
        // The container is made visible once any result, success or failure, has arrived.
        ViewFindUtils.setVisible(view, R.id.nested_scroll_view, true);
    }

    public void bindFlowStepAdd() {
        EasyInputDialogFragment.newInstance().center(true).title(R.string.queue_flow_add).hint(R.string.queue_flow_add_hint).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
            @Override
            public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                String flowStepName = editText.getText().toString();
                // An empty entry sends nothing; TextUtils.isEmpty only checks length, so a name
                // made only of spaces is still sent.
                if (!TextUtils.isEmpty(flowStepName)) {
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("flowStepName", flowStepName);
                    params.put("queueId", queueId);

                    EasyHttp.post(activity).url("/api/queueCommon/flowStepAdd").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                        @Override
                        public void accept(EasyBaseEvent event) throws Throwable {
                            // The loading dialog is dismissed first on both the success and the
                            // error path so it never stays on screen after the call ends. The
                            // refresh below runs for every delivered event, whatever its code.
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, event.message);
                            onRefresh();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, e.getMessage());
                        }
                    });
                }
            }
        }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
    }

    /**
     * Binds each FlowStep to flow_step_setting_item and wires the rename and delete actions of
     * that row to the server.
     */
    class FlowStepSettingAdapter extends CommonEmptyAdapter<FlowStep> {

        public FlowStepSettingAdapter(EasyActivity activity) {
            super(activity, R.layout.flow_step_setting_item);
        }

        @Override
        public void convert(ViewHolder holder, final FlowStep item, final int position) {
            // Null entries in the list are left unbound, keeping whatever the recycled holder
            // showed before.
            if (item == null) {
                return;
            }
            // The arrow marks a following step, so it is hidden on the last row: with three steps,
            // positions 0 and 1 show it and position 2 does not.
            holder.setVisible(R.id.flow_step_setting_item_arrow, position != getList().size() - 1);
            holder.setText(R.id.flow_step_setting_item_name, item.getFlowStepName());
            holder.setOnClickListener(R.id.flow_step_setting_item_name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The input dialog is prefilled with the current name, so the user edits it
                    // rather than retyping it.
                    EasyInputDialogFragment.newInstance().center(true).title(R.string.queue_flow_update).hint(R.string.queue_flow_add_hint).content(item.getFlowStepName()).positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                            String flowStepName = editText.getText().toString();
                            if (!TextUtils.isEmpty(flowStepName)) {
                                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

                                ArrayMap<String, String> params = new ArrayMap<>();
                                // flowStepId picks the step to rename; queueId is sent as well,
                                // matching the add and delete requests.
                                params.put("flowStepId", item.getFlowStepId());
                                params.put("flowStepName", flowStepName);
                                params.put("queueId", queueId);

                                EasyHttp.post(activity).url("/api/queueCommon/flowStepUpdate").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                    @Override
                                    public void accept(EasyBaseEvent event) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, event.message);
                                        // The qualified call makes it plain that the fragment's
                                        // refresh runs, even from within the adapter's nested
                                        // listeners.
                                        FlowStepSettingFragment.this.onRefresh();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, e.getMessage());
                                    }
                                });
                            }
                        }
                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                }
            });

            // Delete goes through a confirm dialog instead of an input dialog, since nothing but
            // the step itself needs to be chosen.
            holder.setOnClickListener(R.id.flow_step_setting_item_del, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm text is built by inserting the step's name into the
                    // queue_flow_del_tips format string.
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(String.format(activity.getString(R.string.queue_flow_del_tips), item.getFlowStepName())).positiveButton(cn.drabevex.android.R.string.button_delete, new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            // Confirming starts the request at once; the loading dialog stays
                            // until either consumer dismisses it.
                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("flowStepId", item.getFlowStepId());
                            params.put("queueId", queueId);

                            EasyHttp.post(activity).url("/api/queueCommon/flowStepDel").params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent event) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    ToastUtils.show(activity, event.message);
                                    FlowStepSettingFragment.this.onRefresh();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    ToastUtils.show(activity, e.getMessage());
                                }
                            });
                        }
                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                }
            });
        }
    }
}
