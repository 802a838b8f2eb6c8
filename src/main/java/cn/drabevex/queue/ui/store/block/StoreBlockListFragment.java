/*
 * Displays the current store's block list as a paged, swipe-to-refresh RecyclerView of JSON
 * entries, and lets the user add or remove blocked values. onResume either shows a login prompt or
 * calls onRefresh. onRefresh fetches page 1 and onLoad fetches the page after the adapter's
 * current one. Success and error paths alike feed onEventMainThread, which chooses between a login
 * prompt, a store-add prompt, an empty-list add prompt, or handing the page to the adapter. Adds
 * and deletes go through StoreHttpClient behind a loading dialog and call onRefresh on success, so
 * the list restarts from page 1 after a change.
 */
package cn.drabevex.queue.ui.store.block;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.ToastUtils;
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
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;

/**
 * Acts as its own refresh and load-more listener: RefreshLayout calls onRefresh on a pull-down and
 * onLoad when the RecyclerView asks for more, as wired at the end of onViewCreated.
 */
public class StoreBlockListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener
{
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;
    /**
     * Holds the raw JsonObject rows and also tracks paging state; getPage and getPageSize supply
     * the request parameters in onRefresh and onLoad.
     */
    protected CommonAdapter<JsonObject> mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_block_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading layout and list view ids come from the shared library's R, while the refresh
        // layout and title bar ids come from this module's R.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_block_list_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        ViewFindUtils.setOnClickListener(view, R.id.store_block_list_add, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bindBlockAdd();
            }
        });
        // Each row shows the value, createAt and expireAt fields, each falling back to an empty
        // string when missing. A null item sets nothing, so a recycled row keeps whatever its
        // views held before.
        mAdapter = new CommonAdapter<JsonObject>(activity, R.layout.store_block_list_item)
        {
            @Override
            public void convert(ViewHolder holder, final JsonObject item, int i)
            {
                if(item != null) {
                    holder.setText(R.id.store_block_list_item_uid, GsonUtils.get(item, "value", ""));
                    holder.setText(R.id.store_block_list_item_create_at, GsonUtils.get(item, "createAt", ""));
                    holder.setText(R.id.store_block_list_item_expire_at, GsonUtils.get(item, "expireAt", ""));
                    // The delete button first asks for confirmation, naming the value in the
                    // message. Only the positive button sends storeBlockDel; the negative button
                    // has no listener and sends nothing.
                    holder.setOnClickListener(R.id.store_block_list_item_del, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "STORE_BLOCK_LIST_ITEM_DEL");
                            EasyAlertDialogFragment.newInstance()
                                    .center(true)
                                    .title(cn.drabevex.android.R.string.dialog_notice)
                                    .content(String.format(activity.getString(R.string.store_block_list_item_del_tips), GsonUtils.get(item, "value", "")))
                                    .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(EasyAlertDialogFragment fragment, int which)
                                        {
                                            AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "STORE_BLOCK_DEL");
                                            LoadingDialogFragment.newInstance()
                                                    .text(cn.drabevex.android.R.string.tips_waiting)
                                                    .show(activity);
                                            // The row's value field is what gets deleted, so a row
                                            // holding 10086 sends the store id plus 10086; an
                                            // absent field sends an empty string.
                                            StoreHttpClient.storeBlockDel(activity, StoreUtils.getStoreId(activity), GsonUtils.get(item, "value", ""))
                                                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>()
                                                {
                                                    @Override
                                                    public void accept(EasyBaseEvent easyBaseEvent) throws Throwable
                                                    {
                                                        // On success the loading dialog is dismissed, the
                                                        // server message is toasted, and the fragment's
                                                        // onRefresh reloads page 1 so the list reflects the
                                                        // deletion.
                                                        LoadingDialogFragment.dismissCurrent(activity);
                                                        ToastUtils.show(activity, easyBaseEvent.message);
                                                        StoreBlockListFragment.this.onRefresh();
                                                    }
                                                }, new Consumer<Throwable>()
                                                {
                                                    @Override
                                                    public void accept(Throwable throwable) throws Throwable
                                                    {
                                                        // On failure only the dialog is dismissed and the
                                                        // throwable's message is toasted; the list stays as
                                                        // it was.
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
            }
        };
        // Both the refresh listener and the load listener tied to the RecyclerView are this
        // fragment.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadListener(mRecyclerView, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads while the fragment is not marked visible to the user, so a hidden page
        // starts no request when it resumes.
        if(!getUserVisibleHint()) {
            return;
        }
        // With no logged-in user the list is not fetched, and a button prompts login through
        // EasyTypeAction, with the class name and 20051 as arguments. Otherwise the loading layout
        // is hidden and page 1 is requested.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // A destroyed activity ends the refresh before the spinner is set or any request is made.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Requests page 1 with the adapter's page size, and passes both the result and any failure
        // on as page 1, so onEventMainThread treats them as a first page.
        StoreHttpClient.storeBlockList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), 1)
                .observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>()
                {
                    @Override
                    public void accept(EasyListEvent<JsonObject> easyListEvent) throws Throwable
                    {
                        onEventMainThread(easyListEvent, 1);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Throwable
                    {
                        // A failure becomes a list event with code -1, the throwable's message and
                        // an empty list, which onEventMainThread routes to the adapter rather than
                        // to the empty-list prompt.
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
                    }
                });
    }

    @Override
    public void onLoad() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // Requests the page after the adapter's current one, so getPage() returning 2 asks for
        // page 3. The callback recomputes getPage() + 1, which matches the requested page as long
        // as the adapter's page has not changed in between.
        StoreHttpClient.storeBlockList(activity, StoreUtils.getStoreId(activity), mAdapter.getPageSize(), mAdapter.getPage() + 1)
                .observeToEasyList(JsonObject.class).subscribe(new Consumer<EasyListEvent<JsonObject>>()
                {
                    @Override
                    public void accept(EasyListEvent<JsonObject> easyListEvent) throws Throwable
                    {
                        onEventMainThread(easyListEvent, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Throwable
                    {
                        onEventMainThread(new EasyListEvent<JsonObject>(-1, throwable.getMessage(), new ArrayList<>(), null), mAdapter.getPage() + 1);
                    }
                });
    }

    public void onEventMainThread(EasyListEvent<JsonObject> event, int page) {
        // The refresh and load indicators and the loading layout are reset before the destroyed
        // check, so the spinners stop even when the activity is gone.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // A login lost since the request was sent overrides any result: the login prompt is shown
        // and the result is dropped. This button opens UserLoginActivity directly.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // A code of -2 replaces the list with a button that opens StoreAddActivity, and no items
        // are set.
        if(event.code == -2) {
            mLoadingLayout.showButton(activity.getString(R.string.store_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "STORE_ADD_TITLE");
                    startActivity(new Intent(activity, StoreAddActivity.class));
                }
            });
            return;
        }
        // An empty first page gets its own add prompt. A non-empty result, a failure (code -1), or
        // any later page even if empty, goes to the adapter's paging handler together with the
        // code and message.
        if((event.list != null && event.list.size() > 0) || page != 1 || event.code == -1) {
            // setPageItems receives the code, message, items and page, together with a retry
            // listener that restarts from page 1.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // Clears the adapter and offers the same add flow as the title-bar add button.
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.store_block_list_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindBlockAdd();
                }
            });
        }
    }

    /**
     * Opens an input dialog for a value to block, but only for a logged-in user whom
     * StoreUtils.isStoreEmployee accepts; otherwise it returns without any feedback.
     */
    public void bindBlockAdd() {
        if(UserBaseUtils.getCurUser(activity) == null) {
            return;
        }
        if(!StoreUtils.isStoreEmployee(activity)) {
            return;
        }
        EasyInputDialogFragment.newInstance().center(true)
                .title(R.string.store_block_list_add_title)
                .hint(R.string.store_block_list_add_hint)
                .positiveButton(android.R.string.ok, new EasyInputDialogFragment.OnClickListener()
                {
                    @Override
                    public void onClick(EasyInputDialogFragment fragment, EditText editText)
                    {
                        // Empty input is ignored, but any other text, even whitespace only, is
                        // sent exactly as entered.
                        if(TextUtils.isEmpty(editText.getText().toString())) {
                            return;
                        }
                        AppAgentUtils.onEvent(activity, "STORE_BLOCK_LIST", "STORE_BLOCK_ADD");
                        LoadingDialogFragment.newInstance()
                                .text(cn.drabevex.android.R.string.tips_waiting)
                                .show(activity);
                        StoreHttpClient.storeBlockAdd(activity, StoreUtils.getStoreId(activity), editText.getText().toString())
                                .observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>()
                                {
                                    @Override
                                    public void accept(EasyBaseEvent easyBaseEvent) throws Throwable
                                    {
                                        // Success dismisses the loading dialog, toasts the server
                                        // message and reloads page 1; failure only dismisses the
                                        // dialog and toasts the error.
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, easyBaseEvent.message);
                                        onRefresh();
                                    }
                                }, new Consumer<Throwable>()
                                {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable
                                    {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, throwable.getMessage());
                                    }
                                });
                    }
                }).negativeButton(android.R.string.cancel, null)
                .show(activity);
    }
}
