/*
 * Shows the flow steps of one queue receive as a vertical list and lets the user change the status
 * of the current step. onResume calls onRefresh, which posts the queue and receive ids to
 * flowStatusList on an IO thread. The result, or an empty list on error, reaches
 * onEventMainThread, which fills the adapter and styles the confirm button from the last step.
 * Tapping the current, not yet approved step's name opens a status picker, and rejecting asks for
 * a reason. flowStatusUpdate then posts the change and calls onRefresh again, so the list always
 * comes from the server and never from local edits.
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
import java.util.List;

public class FlowStatusManageFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected TitleBar mTitleBar;
    protected RecyclerView mRecyclerView;
    protected FlowStatusManageAdapter mAdapter;

    /**
     * Both ids are copied from the arguments in onViewCreated. Every list and update request
     * reuses them.
     */
    protected String queueId;
    protected String receiveId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flow_status_manage_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing argument becomes "". onRefresh then takes its empty-id branch instead of
        // making a request.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        receiveId = BundleUtils.getExtra(getArguments(), "receiveId", "");

        this.mRecyclerView = ViewFindUtils.findView(view, R.id.flow_status_manage_recyclerview);
        this.mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        this.mTitleBar.setTitle(R.string.receive_flow);
        this.mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // The adapter must exist before onRefresh runs, because the request reads its page size
        // and the result is written into it.
        this.mAdapter = new FlowStatusManageAdapter(activity);
        // no data
        TextView noDataView = new TextView(activity);
        noDataView.setGravity(Gravity.CENTER);
        noDataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        noDataView.setTextColor(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_item_second_text));
        noDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.sp2px(activity, 14f));
        noDataView.setText(R.string.call_flow_step_count_no);
        // CommonEmptyAdapter shows this view when the list is empty, so the no-steps message
        // replaces the rows.
        this.mAdapter.setEmptyView(noDataView);

        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        this.mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only while the fragment is visible to the user, so every return to the screen
        // fetches fresh statuses.
        if (!getUserVisibleHint()) {
            return;
        }

        onRefresh();
    }


    @Override
    public void onRefresh() {
        // Skips the request once the host activity is destroyed, because the result handler and
        // the adapter use that activity.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // The HTTP call runs inside map so that subscribeOn moves it to the IO scheduler.
        // observeOn then brings the result back to the main thread before the adapter is touched.
        Observable.just(queueId).map(new Function<String, EasyListEvent<FlowStatus>>() {
            @Override
            public EasyListEvent<FlowStatus> apply(String s) throws Throwable {
                if (!TextUtils.isEmpty(s)) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("queueId", s);
                    params.put("receiveId", FlowStatusManageFragment.this.receiveId);
                    // Only the first page is requested, sized by the adapter's page size. Steps
                    // beyond that count are not loaded.
                    params.put("count", "" + mAdapter.getPageSize());
                    params.put("page", "" + 1);
                    return EasyHttp.post(activity).url("/api/queueCommon/flowStatusList")
                            .params(params).executeToEasyList(FlowStatus.class);
                }
                // An empty queueId gives a -2 event with no list instead of a request. The handler
                // then treats it as no data.
                return new EasyListEvent<>(-2, "queueId is empty", null, null);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyListEvent<FlowStatus>>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.NonNull EasyListEvent<FlowStatus> event) throws Throwable {
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.rxjava3.annotations.NonNull Throwable throwable) throws Throwable {
                        // Network or parse errors become a -1 event with an empty list, so the
                        // screen falls back to its no-data state instead of crashing.
                        onEventMainThread(new EasyListEvent<FlowStatus>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    /**
     * Runs on the main thread for both success and error. A null or empty list hides the scroll
     * view and gives the confirm button the history style.
     */
    public void onEventMainThread(EasyListEvent<FlowStatus> event, int count) {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // The list is replaced, not appended, so stale rows from an earlier load never remain.
        this.mAdapter.setItems(event.list);
        if (event.list != null && event.list.size() > 0) {
            ViewFindUtils.setVisible(view, R.id.nested_scroll_view, true);
            // Only the last step decides the button style: if it is "approved" the button takes
            // the confirm style, otherwise the history style. For example, three steps ending in
            // "processing" give the history style.
            ViewFindUtils.setBackgroundRes(view, R.id.flow_status_manage_confirm,
                    TextUtils.equals(event.list.get(event.list.size() - 1).getFlowStatusValue(), "approved")
                            ? R.drawable.button_confirm_round_selector : R.drawable.button_history_round_selector);
        } else {
            ViewFindUtils.setVisible(view, R.id.nested_scroll_view, false);
            ViewFindUtils.setBackgroundRes(view, R.id.flow_status_manage_confirm,
                    R.drawable.button_history_round_selector);
        }
    }

    /**
     * Binds each FlowStatus row: the step name as a colored button, the status text, and an arrow
     * between rows. Edits go through flowStatusUpdate, which uses the fragment's ids.
     */
    class FlowStatusManageAdapter extends CommonEmptyAdapter<FlowStatus> {

        public FlowStatusManageAdapter(EasyActivity activity) {
            super(activity, R.layout.flow_status_manage_item);
        }

        /**
         * An "approved" status always maps to the confirm style, whatever the current flag is.
         * Otherwise a current step (flag 1) gets the flow style and any other step gets history.
         * For example, current 1 with "pending" gives the flow style, and current 0 with
         * "rejected" gives history. The final return is reached only by a case the four branches
         * miss.
         */
        private int getDrawableId(String flowStatusValue, int flowStatusCurrent) {
            if (flowStatusCurrent == 1 && TextUtils.equals(flowStatusValue, "approved")) {
                return R.drawable.button_confirm_round_selector;
            } else if (flowStatusCurrent == 1 && !TextUtils.equals(flowStatusValue, "approved")) {
                return R.drawable.button_flow_round_selector;
            } else if (flowStatusCurrent != 1 && TextUtils.equals(flowStatusValue, "approved")) {
                return R.drawable.button_confirm_round_selector;
            } else if (flowStatusCurrent != 1 && !TextUtils.equals(flowStatusValue, "approved")) {
                return R.drawable.button_history_round_selector;
            }
            return R.drawable.button_history_round_selector;
        }

        @Override
        public void convert(final ViewHolder holder, final FlowStatus item, int position) {
            if (item == null) {
                return;
            }

            // The arrow links a row to the next one, so it is hidden on the last row only.
            holder.setVisible(R.id.flow_status_manage_item_arrow, position != getList().size() - 1);
            // Same text as the dialog opened by the status tap: the name alone, or the name, a
            // full-width colon and the reason.
            holder.setText(R.id.flow_status_manage_item_status, item.getFlowStatusName() + (TextUtils.isEmpty(item.getFlowStatusReason()) ? "" : "：" + item.getFlowStatusReason()));
            holder.setBackgroundRes(R.id.flow_status_manage_item_name, getDrawableId(item.getFlowStatusValue(), item.getFlowStatusCurrent()));
            holder.setText(R.id.flow_status_manage_item_name, item.getFlowStepName());

            holder.setOnClickListener(R.id.flow_status_manage_item_name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserBaseUtils.getCurUser(activity) == null) {
                        return;
                    }

                    // Both store checks must pass. A user who fails either one can see the step
                    // but cannot change it.
                    if (!StoreUtils.isStoreOwnerVip22(activity) || !StoreUtils.isStoreManage(activity)) {
                        return;
                    }

                    // Only the current step can be edited, and only while it is not yet approved.
                    // Taps on any other step do nothing.
                    if (item.getFlowStatusCurrent() == 1 && !TextUtils.equals(item.getFlowStatusValue(), "approved")) {
                        List<CharSequence> list = new ArrayList<>();
                        list.add(activity.getString(R.string.receive_flow_pending));
                        list.add(activity.getString(R.string.receive_flow_processing));
                        list.add(activity.getString(R.string.receive_flow_approved));
                        list.add(activity.getString(R.string.receive_flow_rejected));
                        EasyAlertDialogFragment.newInstance().center(true).title(item.getFlowStepName())
                                .items(list, new EasyAlertDialogFragment.OnClickListener() {
                                    @Override
                                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                                        // The index follows the order of the list above: 0
                                        // pending, 1 processing, 2 approved, 3 rejected. A
                                        // rejection first asks for a reason in a second dialog and
                                        // posts from there, so the return skips the plain update
                                        // below.
                                        if (which == 3) {
                                            EasyInputDialogFragment.newInstance().center(true).title(R.string.receive_flow_rejected).hint(R.string.receive_flow_rejected_reason_hint)
                                                    .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                                        @Override
                                                        public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                                                            String flowRejectReason = editText.getText().toString();
                                                            // The reason is sent exactly as typed, and an empty
                                                            // reason is not blocked.
                                                            flowStatusUpdate(item.getFlowStepId(), item.getFlowStepName(), "rejected", "已拒绝", flowRejectReason);
                                                        }
                                                    }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                                                    .show(activity);
                                            return;
                                        }
                                        String flowStatusValue = "";
                                        String flowStatusName = "";
                                        if (which == 0) {
                                            flowStatusValue = "pending";
                                            flowStatusName = "准备中";
                                        }

                                        if (which == 1) {
                                            flowStatusValue = "processing";
                                            flowStatusName = "进行中";
                                        }

                                        if (which == 2) {
                                            flowStatusValue = "approved";
                                            flowStatusName = "已通过";
                                        }

                                        // Statuses other than rejected are sent with an empty
                                        // reason, which clears any earlier one once the list
                                        // reloads.
                                        flowStatusUpdate(item.getFlowStepId(), item.getFlowStepName(), flowStatusValue, flowStatusName, "");
                                    }
                                }).show(activity);
                    }

                }
            });
            // Any row's status can be read in a dialog, without the user or role checks that
            // editing needs. The OK handler is empty because the dialog only shows text.
            holder.setOnClickListener(R.id.flow_status_manage_item_status, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyAlertDialogFragment.newInstance().center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice).content(item.getFlowStatusName() + (TextUtils.isEmpty(item.getFlowStatusReason()) ? "" : "：" + item.getFlowStatusReason()))
                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment dialog, int which) {
                                }
                            }).show(activity);
                }
            });
        }

        /**
         * Posts the new status for one step, sending the fragment's queue and receive ids with it.
         * A blocking loading dialog stays up until the request either succeeds or fails.
         */
        private void flowStatusUpdate(String flowStepId, String flowStepName, String flowStatusValue, String flowStatusName, String flowStatusReason) {
            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("queueId", queueId);
            params.put("receiveId", receiveId);
            params.put("flowStepId", flowStepId);
            params.put("flowStepName", flowStepName);
            params.put("flowStatusValue", flowStatusValue);
            params.put("flowStatusName", flowStatusName);
            params.put("flowStatusReason", flowStatusReason);
            // Both times are always sent empty. This screen never sets them.
            params.put("flowStatusStartTime", "");
            params.put("flowStatusEndTime", "");

            EasyHttp.post(activity).url("/api/queueCommon/flowStatusUpdate")
                    .params(params).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                        @Override
                        public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, easyBaseEvent.message);
                            // After any reply, the list is fetched again so the rows and button
                            // styles show the server's state, not the values chosen in the dialog.
                            onRefresh();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            // On failure the dialog is dismissed and the error message is shown as
                            // a toast, and the list is not reloaded.
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, throwable.getMessage());
                        }
                    });
        }
    }

}
