/*
 * Shows a paged list of past "history" receive records, either for the whole store when no queueId
 * argument is given or for one queue when it is. onRefresh loads page 1 and onLoad loads the next
 * page. Both store their request in the shared disposable and dispose the previous one first.
 * Typing in the search box feeds a debounced subject that also fetches page 1, and the search
 * keeps keyword in step so later refresh and paging reuse it. Every result goes through
 * onEventMainThread, which stops the spinners, checks the response code and the login, and hands
 * the list to CallHistoryAdapter to render.
 */
package cn.drabevex.queue.ui.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import cn.drabevex.easyandroid.view.swiperefreshlayout.OnLoadListener;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.CallBaseFragment;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.member.StoreMemberDetailActivity;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public class CallHistoryFragment extends CallBaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {

    /**
     * Keeps the paging state; getPage and getPageSize decide the page number and size sent with
     * each request.
     */
    private CallHistoryAdapter mAdapter;
    /**
     * The current refresh or load request. It is disposed before another one starts, and when a
     * search result arrives, so a slower older response cannot overwrite newer data.
     */
    protected Disposable disposable;
    /**
     * An empty value selects store-wide mode. It picks the title, the endpoint in onRefresh and
     * onLoad, and whether each row shows its queue name.
     */
    protected String queueId;
    /**
     * Trimmed search text, updated on every keystroke, so onRefresh and onLoad keep applying the
     * current filter.
     */
    protected String keyword;
    /**
     * Carries each trimmed search text into the debounced request chain; it is completed in
     * onDestroy.
     */
    protected PublishSubject<String> searchSubject;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to "" when the argument is missing, which means store-wide mode.
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            mTitleBar.setTitle(R.string.call_history_title);
        } else {
            mTitleBar.setTitle(R.string.call_history);
        }
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mAdapter = new CallHistoryAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setRefreshEnabled(true);
        mRefreshLayout.setOnRefreshListener(this);
        // This fragment handles both pull-to-refresh and load-more at the end of the list.
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);

        searchSubject = PublishSubject.create();
        // Typing "abc" quickly sends a single request, 300 ms after the last keystroke.
        // distinctUntilChanged skips text equal to the previous value, for example a trailing
        // space that trimming removes. switchMap drops the result of an older query once a newer
        // one starts.
        searchSubject.debounce(300, TimeUnit.MILLISECONDS).distinctUntilChanged().switchMap(new Function<String, ObservableSource<EasyListEvent<Receive>>>() {
            @Override
            public ObservableSource<EasyListEvent<Receive>> apply(String s) throws Throwable {
                // Always asks for page 1 from the store endpoint, with queueId passed along as a
                // filter.
                return ReceiveHttpClient.receiveListByStore(activity, StoreUtils.getStoreId(activity), "", "", queueId, "", s, "", "", "history", mAdapter.getPageSize(), 1).observeToEasyList(Receive.class);
            }
        }).subscribe(new Consumer<EasyListEvent<Receive>>() {
                    @Override
                    public void accept(EasyListEvent<Receive> event) throws Throwable {
                        // Cancels a pending refresh or load so its result cannot replace this
                        // search result.
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                        onEventMainThread(event, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // Turns a failure into an event with code -1 and an empty list, which
                        // onEventMainThread handles by closing the screen.
                        onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<Receive>(), null), 1);
                    }
                }
        );

        final EditText search_input = ViewFindUtils.findView(view, R.id.search_input);
        search_input.setPadding(search_input.getPaddingLeft(), 0, search_input.getPaddingRight() * 2, 0);
        // 输入文字监听
        search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saved before emitting so a refresh from the keyboard search action uses the same
                // text the debounced request will.
                keyword = s.toString().trim();
                searchSubject.onNext(s.toString().trim());
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The clear button is shown only while the box holds any text.
                if (s.length() <= 0) {
                    ViewFindUtils.setVisibility(view, R.id.search_delete, View.GONE);
                } else {
                    ViewFindUtils.setVisibility(view, R.id.search_delete, View.VISIBLE);
                }
            }
        });
        search_input.setHint(R.string.call_history_search_hint);
        search_input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        search_input.setCursorVisible(true);
        search_input.setTag(R.string.app_name, "0");
        search_input.setSelection(search_input.getText().length());
        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 修改回车键功能
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                }
                return false;
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.search_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which emits "" and so reloads the
                // unfiltered list.
                ViewFindUtils.setText(view, R.id.search_input, "");
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading while the fragment is not marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }
        // 未登录时
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            // 查看前先登录
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到登录页面
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity",
                            "", "", "", 20051);
                }
            });
            return;
        }

        // A logged-in user gets the loading overlay hidden and a fresh page 1 on every resume.
        mLoadingLayout.hide();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Responses would touch views of a finished activity, so nothing is requested then.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Turns the spinner on when the refresh comes from code (resume, keyboard search, retry)
        // rather than from a swipe, which already shows it.
        if (!mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(true);
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Store-wide mode lists by store id; otherwise the queue endpoint is used with queueId.
        if (TextUtils.isEmpty(queueId)) {
            // Page 1 is passed to onEventMainThread so the adapter replaces the list instead of
            // appending.
            disposable = ReceiveHttpClient.receiveListByStore(activity, StoreUtils.getStoreId(activity), "", "", queueId, "", keyword, "", "", "history", mAdapter.getPageSize(), 1).observeToEasyList(Receive.class)
                    .subscribe(new Consumer<EasyListEvent<Receive>>() {
                                   @Override
                                   public void accept(EasyListEvent<Receive> event) throws Throwable {
                                       onEventMainThread(event, 1);
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Throwable {
                                    // A request failure logs the error and closes the screen.
                                    LogUtils.e(e, e.getMessage());
                                    mLoadingLayout.hide();
                                    activity.finish();
                                }
                            }
                    );
        } else {
            disposable = ReceiveHttpClient.receiveListByQueue(activity, queueId, "", keyword, "", "", "", "history", mAdapter.getPageSize(), 1).observeToEasyList(Receive.class)
                    .subscribe(new Consumer<EasyListEvent<Receive>>() {
                                   @Override
                                   public void accept(EasyListEvent<Receive> event) throws Throwable {
                                       onEventMainThread(event, 1);
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Throwable {
                                    LogUtils.e(e, e.getMessage());
                                    mLoadingLayout.hide();
                                    activity.finish();
                                }
                            }
                    );
        }
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (TextUtils.isEmpty(queueId)) {
            // Requests the page after the last one loaded. With 2 pages shown, page 3 is fetched.
            disposable = ReceiveHttpClient.receiveListByStore(activity, StoreUtils.getStoreId(activity), "", "", queueId, "", keyword, "", "", "history", mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Receive.class)
                    .subscribe(new Consumer<EasyListEvent<Receive>>() {
                                   @Override
                                   public void accept(EasyListEvent<Receive> event) throws Throwable {
                                       // The page number is read again on arrival and is the same
                                       // as the requested one as long as the adapter page has not
                                       // changed meanwhile; the adapter uses it to append.
                                       onEventMainThread(event, mAdapter.getPage() + 1);
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Throwable {
                                    LogUtils.e(e, e.getMessage());
                                    mLoadingLayout.hide();
                                    activity.finish();
                                }
                            }
                    );
        } else {
            // Queue mode uses the same next-page rule as store-wide mode.
            disposable = ReceiveHttpClient.receiveListByQueue(activity, queueId, "", keyword, "", "", "", "history", mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Receive.class)
                    .subscribe(new Consumer<EasyListEvent<Receive>>() {
                                   @Override
                                   public void accept(EasyListEvent<Receive> event) throws Throwable {
                                       onEventMainThread(event, mAdapter.getPage() + 1);
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) throws Throwable {
                                    LogUtils.e(e, e.getMessage());
                                    mLoadingLayout.hide();
                                    activity.finish();
                                }
                            }
                    );
        }
    }

    /**
     * Single handler for every response from refresh, load and search. The page argument tells the
     * adapter whether to replace (1) or append.
     */
    public void onEventMainThread(EasyListEvent<Receive> event, int page) {
        // Responses can arrive after the fragment is detached, when views and activity are
        // unusable.
        if (!isAdded()) {
            return;
        }

        // Both indicators are stopped before any early return, so none of the later exits leaves a
        // spinner running.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }

        // Any non-zero code, including the -1 built for search errors, closes the activity.
        if (event.code != 0) {
            activity.finish();
            return;
        }

        // 未登录时
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            // 查看前先登录
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到登录页面
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }

        // The retry listener passed here reloads from page 1 through onRefresh.
        mAdapter.setPageItems(activity, null, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Completing the subject ends the debounced search chain when the fragment goes away.
        searchSubject.onComplete();
    }

    /**
     * Renders one history record per row. It is an inner class so rows can read queueId and call
     * dialogs of the fragment.
     */
    class CallHistoryAdapter extends CommonHeaderFooterAdapter<Receive> {
        public CallHistoryAdapter(EasyActivity activity) {
            super(activity, R.layout.call_item_history);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void convert(ViewHolder holder, final Receive item, int position) {
            // Rows without data are left as they are.
            if (item == null) {
                return;
            }

            // Text color depends on the state: 2 uses queuing_number, 3 uses working_number, and
            // any other value uses the default item color.
            holder.setTextColorRes(R.id.call_item_queuing_number, item.getReceiveState() == 2 ? R.color.queuing_number : (item.getReceiveState() == 3 ? R.color.working_number : cn.drabevex.android.R.color.easy_item_text));
            holder.setText(R.id.call_item_queuing_number, new Spanny(item.getQueuingNumber0(), new StyleSpan(Typeface.BOLD)));
            holder.setText(R.id.call_item_queuing_phone, activity.getString(R.string.receive_detail_receive_queuing_phone) + item.getQueuingPhone1());
            holder.setVisible(R.id.call_item_queuing_phone, !TextUtils.isEmpty(item.getQueuingPhone()));

            holder.setText(R.id.call_item_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + item.getQueuingProject());
            holder.setVisible(R.id.call_item_queuing_project, !TextUtils.isEmpty(item.getQueuingProject()));
            // Built as label + step name + "(" + status + optional "：" + reason + ")". For
            // example, step "A", status "B" and no reason give "A(B)". The line is shown only when
            // the step name is non-empty.
            holder.setText(R.id.call_item_flow_step_current, activity.getString(R.string.call_flow_step_current) + item.getFlowingStepName() + "(" + item.getFlowingStatusName() + (TextUtils.isEmpty(item.getFlowingStatusReason()) ? "" : "：" + item.getFlowingStatusReason()) + ")");
            holder.setVisible(R.id.call_item_flow_step_current, !TextUtils.isEmpty(item.getFlowingStepName()));
            holder.setText(R.id.call_item_receive_state, activity.getString(R.string.receive_detail_receive_state) + item.getReceiveStateText());
            holder.setText(R.id.call_item_receive_time, activity.getString(R.string.receive_detail_receive_time) + item.getCreateTime());
            holder.setText(R.id.call_item_processing_time, item.getProcessingTitle() + "：" + item.getProcessingTime());
            holder.setText(R.id.call_item_queue_name, activity.getString(R.string.queue_add_name) + item.getQueueName());
            // Only store-wide rows show the queue name, since a single-queue list already implies
            // it.
            holder.setVisible(R.id.call_item_queue_name, TextUtils.isEmpty(queueId));
            // Without a nickname the user appears as "ID_" + id; with one it appears as
            // "nickname(id)". A non-empty remark is then appended in parentheses.
            if (TextUtils.isEmpty(item.getNickName())) {
                holder.setText(R.id.call_item_receive_user_nick_name, activity.getString(R.string.receive_detail_receive_user_nick_name) + "ID_" + item.getUserId());
            } else {
                holder.setText(R.id.call_item_receive_user_nick_name, activity.getString(R.string.receive_detail_receive_user_nick_name) + item.getNickName() + "(" + item.getUserId() + ")");
            }
            if (!TextUtils.isEmpty(item.getRemark())) {
                holder.append(R.id.call_item_receive_user_nick_name, "(" + activity.getString(R.string.receive_detail_receive_user_remark) + item.getRemark() + ")");
            }
            // Shown only when userId is non-empty and parses to a number above 0; Integer.parseInt
            // throws NumberFormatException for non-numeric ids.
            holder.setVisible(R.id.call_item_receive_user_nick_name, !TextUtils.isEmpty(item.getUserId()) && Integer.parseInt(item.getUserId()) > 0);
            holder.setText(R.id.call_item_receive_queuing_remark, activity.getString(R.string.receive_detail_receive_queuing_remark) + item.getQueuingRemark());
            holder.setVisible(R.id.call_item_receive_queuing_remark, !TextUtils.isEmpty(item.getQueuingRemark()));
            // Restore is offered only when the record's queuing serial number equals its serial
            // number and its state is 0 or 5.
            holder.setVisible(R.id.call_item_restore, item.getQueuingSerialNumber().equals(item.getSerialNumber()) && (item.getReceiveState() == 0 || item.getReceiveState() == 5));
            // Uses the same user id rule as the nickname line: non-empty and above 0.
            holder.setVisible(R.id.call_item_member_detail, TextUtils.isEmpty(item.getUserId()) || Integer.parseInt(item.getUserId()) <= 0 ? false : true);

            holder.setOnClickListener(R.id.call_item_restore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the insertion dialog inherited from CallBaseFragment for this record,
                    // with "1" as its second argument.
                    showReceiveRankInsertDialog(item, "1");
                }
            });
            holder.setOnClickListener(R.id.call_item_member_detail, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the member detail screen, passing the record's user id as "uid".
                    CallHistoryAdapter.this.activity.startActivity(new Intent(CallHistoryAdapter.this.activity, StoreMemberDetailActivity.class).putExtra("uid", item.getUserId()));
                }
            });
            holder.setOnClickListener(R.id.call_item_receive_user_nick_name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the nickname line opens the same member detail screen as the detail
                    // button.
                    CallHistoryAdapter.this.activity.startActivity(new Intent(CallHistoryAdapter.this.activity, StoreMemberDetailActivity.class).putExtra("uid", item.getUserId()));
                }
            });
        }
    }
}
