/*
 * Shows the signed-in user's saved voice texts as a refreshable list, either in a "manage" mode
 * with add and delete or in a read-only mode. onRefresh always requests page 1 through
 * TTSHttpClient.list. Both the result and the error path end in onEventMainThread, which stops the
 * spinners and picks the login prompt, the empty "add" prompt or the adapter's page display.
 * onResume checks the login state and reloads, so the list is fetched again after returning from
 * the add screen or login. Tapping a row synthesizes its text with the current StoreUtils settings
 * and plays it; deleting asks for confirmation and then refreshes.
 */
package cn.drabevex.queue.ui.tts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class TTSManageFragment extends VideoPlayBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected CommonAdapter<TTS> mAdapter;
    /**
     * Mode read from the arguments: "manage" shows the add button and the per-row delete buttons,
     * and any other value shows the second title with neither.
     */
    protected String type;

    /**
     * The default argument means a fragment created without put() still has a type;
     * TTSManageActivity then overwrites it with its own extra.
     */
    public TTSManageFragment() {
        put("type", "manage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tts_manage_fragment, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The type is read here instead of in the constructor, so the value set by put() after
        // construction is the one used.
        type = BundleUtils.getExtra(getArguments(), "type", "manage");

        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Only manage mode gets the add button and its click handler; in the other mode it keeps
        // whatever visibility the layout gives it.
        if (TextUtils.equals(type, "manage")) {
            mTitleBar.setTitle(R.string.tts_manage_title);
            ViewFindUtils.setVisible(view, R.id.tts_manage_add, true);
            ViewFindUtils.setOnClickListener(view, R.id.tts_manage_add, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, TTSAddActivity.class));
                }
            });
        } else {
            mTitleBar.setTitle(R.string.tts_manage_title2);
        }

        // The adapter binds one voice text per row; its delete and row-click handlers capture that
        // row's item.
        mAdapter = new CommonAdapter<TTS>(activity, R.layout.tts_manage_item) {
            @Override
            public void convert(ViewHolder holder, final TTS item, int i) {
                // A null item leaves the recycled row as it was instead of failing on getVoice.
                if (item == null)  {
                    return;
                }
                holder.setText(R.id.tts_manage_item_voice, item.getVoice());
                // Delete is shown only in manage mode, but its listener is attached in either
                // mode.
                holder.setVisible(R.id.tts_manage_item_delete, TextUtils.equals(type, "manage"));
                holder.setOnClickListener(R.id.tts_manage_item_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppAgentUtils.onEvent(activity, "TTS_MANAGE", "TTS_ITEM_DELETE");
                        // Nothing is sent until the user confirms; cancel just closes the dialog.
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(R.string.tts_delete_tips).positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                AppAgentUtils.onEvent(activity, "TTS_MANAGE", "TTS_DELETE_TIPS");
                                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_deleting).show(activity);
                                // The server is told which entry to delete by its text, not by an
                                // id.
                                TTSHttpClient.delete(activity, item.getVoice()).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                        @Override
                                        public void accept(EasyBaseEvent event) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            if (event.code == 0) {
                                                ToastUtils.show(activity, event.message);
                                                // After a delete succeeds the whole list reloads
                                                // from page 1 instead of removing the row locally,
                                                // so the rows match the server.
                                                onRefresh();
                                            } else {
                                                ToastUtils.show(activity, event.message);
                                                LogUtils.e(event.message);
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Throwable {
                                            LoadingDialogFragment.dismissCurrent(activity);
                                            ToastUtils.show(activity, throwable.getMessage());
                                            LogUtils.e(throwable, throwable.getMessage());
                                        }
                                    });
                            }
                        }).negativeButton(android.R.string.cancel, null).show(activity);
                    }
                });
                // Tapping a row plays its text with the present speech settings, which may differ
                // from those used when it was saved.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppAgentUtils.onEvent(activity, "TTS_MANAGE", "ITEM_CLICK");
                        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                        String speaker = "" + StoreUtils.getSpeaker(activity);
                        int spd = StoreUtils.getSpd(activity);
                        int pit = StoreUtils.getPit(activity);
                        int vol = StoreUtils.getVol(activity);
                        String text = item.getVoice();
                        List<String> items = new ArrayList<>();
                        // An item with empty text yields an empty request list; requestVoices is
                        // still called, and the callback dismisses the waiting dialog.
                        if (!TextUtils.isEmpty(text)) {
                            items.add(text);
                        }
                        TTSUtils.requestVoices(activity, items, speaker, spd, pit, vol, new Consumer<List<String>>() {
                            @Override
                            public void accept(List<String> files) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                if (files != null && files.size() > 0) {
                                    prepareAndPlayVoices(files);
                                }
                            }

                        });
                    }
                });
            }
        };
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // Pull-to-refresh calls onRefresh through this listener, the same path used by onResume,
        // deletion and the retry button.
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment not marked visible to the user skips both the login check and the load.
        if (!getUserVisibleHint()) {
            return;
        }
        // Without a user the loading layout offers login, and nothing is fetched until a later
        // resume finds a user.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "TTS_MANAGE", "TIPS_LOGIN_FIRST");
                    // Login is launched through EasyTypeAction by class name with this request
                    // code, unlike the plain startActivity used in onEventMainThread.
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", "", "", 20051);
                }
            });
            return;
        }
        // The loading layout is hidden first so the refresh spinner, not a stale prompt, shows
        // while the request runs.
        mLoadingLayout.hide();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A destroyed activity gets no request, so neither callback can touch views that are gone.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The spinner is set before the request; onEventMainThread turns it off on both success
        // and error.
        mRefreshLayout.setRefreshing(true);
        // Only page 1 is requested, with the adapter's page size as the count; a size below 1
        // would be sent as 20 by TTSHttpClient.list.
        TTSHttpClient.list(activity, mAdapter.getPageSize(), 1).observeToEasyList(TTS.class).subscribe(new Consumer<EasyListEvent<TTS>>() {
            @Override
            public void accept(EasyListEvent<TTS> event) throws Throwable {
                TTSManageFragment.this.onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Errors become an event with code -1 and an empty list, so one path stops the
                // spinners. The nonzero code skips the empty branch, so setPageItems shows the
                // error and its retry.
                TTSManageFragment.this.onEventMainThread(new EasyListEvent<TTS>(-1, throwable.getMessage(), new ArrayList<>(), null), 1);
            }
        });
    }

    /**
     * Applies one list result, real or built from an error, for the given page. The page number
     * chooses between the empty prompt and setPageItems.
     */
    public void onEventMainThread(EasyListEvent<TTS> event, final int page) {
        // Refresh, load-more and loading states are cleared before any early return, so no outcome
        // below leaves a spinner running.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        // The spinners are cleared even for a destroyed activity, but nothing else is drawn for
        // it.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The user may have signed out while the request ran, so login is checked again and wins
        // over any data received.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "TTS_MANAGE", "TIPS_LOGIN_FIRST");
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // A successful empty first page clears the rows and offers an add button instead of an
        // empty list. Errors and empty later pages fall through to setPageItems.
        if (event.code == 0 && (event.list == null || event.list.size() <= 0) && page == 1) {
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.tts_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppAgentUtils.onEvent(activity, "TTS_MANAGE", "TTS_ADD_TITLE");
                    activity.startActivity(new Intent(activity, TTSAddActivity.class));
                }
            });
            return;
        }
        // setPageItems takes the code and message as well as the rows, so an error such as code -1
        // from onRefresh can be shown in the layouts. The listener is its retry action, which
        // reloads page 1 through onRefresh.
        mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppAgentUtils.onEvent(activity, "TTS_MANAGE", "LIST_EMPTY");
                onRefresh();
            }
        });
    }
}
