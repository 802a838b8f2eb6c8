/*
 * Lists the user's TTS voices in a pull-to-refresh RecyclerView. In "manage" mode the list has an
 * add button and a delete action on each item; other modes are read-only and use a second title.
 * onResume checks for a login and calls onRefresh, which loads page 1 through TTSHttpClient.list.
 * Both success and failure go to onEventMainThread, which shows a login prompt, passes results to
 * the adapter's paging, or shows an empty state that offers to add a voice. Tapping an item
 * fetches audio with the store's speech settings through TTSUtils and plays it with
 * prepareAndPlayVoices. Deleting asks first, then refreshes on success.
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
import cn.drabevex.easyandroid.EasyActivity;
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

public class TTSListFragment extends VideoPlayBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private TitleBar mTitleBar;
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private TTSListAdapter mAdapter;
    /**
     * Set in onViewCreated. The adapter reads it in convert to decide whether delete buttons show.
     */
    private String type;

    {
        // The instance initializer runs before any caller's put, so the fragment has a "type"
        // argument even when none is supplied.
        put("type", "manage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tts_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same default applies here in case the arguments lack "type".
        type = BundleUtils.getExtra(getArguments(), "type", "manage");
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // Only "manage" shows and wires the add button; any other value keeps it hidden and uses
        // the second title.
        if(TextUtils.equals(type, "manage")) {
            mTitleBar.setTitle(R.string.tts_list_title);
            ViewFindUtils.setVisible(view,R.id.tts_list_add, true);
            ViewFindUtils.setOnClickListener(view,R.id.tts_list_add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, TTSAddActivity.class));
                }
            });
        } else {
            mTitleBar.setTitle(R.string.tts_list_title2);
        }
        mAdapter = new TTSListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        View navigationBarView = ViewFindUtils.findView(view, R.id.tts_list_add_layout);
        activity.setNavigationBar(-1, navigationBarView, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading while the fragment is not visible to the user.
        if(!getUserVisibleHint()) {
            return;
        }
        // Without a user, the loading layout shows a login button instead of the list. It starts
        // the login activity by class name with request code 20051, and the next resume checks the
        // login again.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            mLoadingLayout.hide();
            // Every resume reloads page 1, so returning from TTSAddActivity or the login screen
            // shows current data.
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        mRefreshLayout.setRefreshing(true);
        // The request always asks for page 1 with the adapter's page size, and the result is
        // handled as page 1.
        TTSHttpClient.list(activity, mAdapter.getPageSize(), 1).observeToEasyList(TTS.class).subscribe(new Consumer<EasyListEvent<TTS>>() {
            @Override
            public void accept(EasyListEvent<TTS> event) throws Throwable {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A thrown error becomes a list event with code -1 and the throwable's message, so
                // failures take the same path as server errors.
                onEventMainThread(new EasyListEvent<TTS>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    public void onEventMainThread(EasyListEvent<TTS> event, int page) {
        // Spinners are stopped before the destroyed check, so they are cleared even when the
        // result is then dropped.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mLoadingLayout.hide();
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The login is checked again because the user may have logged out while the request was in
        // flight.
        if(UserBaseUtils.getCurUser(activity, false) == null) {
            mLoadingLayout.showButton(activity.getString(cn.drabevex.android.R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "TIPS_LOGIN_FIRST");
                    activity.startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        // Reads as error || (non-empty list) || page != 1. Only a successful empty or null first
        // page takes the else branch. A failed page-1 load and empty later pages go through
        // setPageItems.
        if(event.code != 0 || event.list != null && event.list.size() > 0 || page != 1) {
            // setPageItems handles errors, non-empty pages and later pages; its listener retries
            // through onRefresh.
            mAdapter.setPageItems(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, event.code, event.message, event.list, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // A successful but empty first page clears the list and offers the add screen, in
            // every mode.
            mAdapter.setItems(null);
            mLoadingLayout.showButton(activity.getString(R.string.tts_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "TTS_ADD_TITLE");
                    activity.startActivity(new Intent(activity, TTSAddActivity.class));
                }
            });
        }
    }

    /**
     * An inner class, so it reads the fragment's type and activity and can call onRefresh and
     * prepareAndPlayVoices.
     */
    class TTSListAdapter extends CommonAdapter<TTS> {
        public TTSListAdapter(EasyActivity activity) {
            super(activity, R.layout.tts_item);
        }

        @Override
        public void convert(ViewHolder holder, TTS item, int position) {
            if (item == null) {
                return;
            }
            holder.setText(R.id.tts_item_voice, item.getVoice());
            // Only visibility depends on the mode; the delete listener is attached to every item.
            holder.setVisible(R.id.tts_item_delete, TextUtils.equals(type, "manage"));
            holder.setOnClickListener(R.id.tts_item_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "TTS_ITEM_DELETE");
                    EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice).content(R.string.tts_delete_tips).positiveButton(android.R.string.ok, new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            AppAgentUtils.onEvent(activity,"TTS_LIST", "TTS_DELETE_TIPS");
                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                            // Deletes by the item's voice string. Both outcomes dismiss the
                            // loading dialog, but only code 0 triggers onRefresh; other codes and
                            // errors toast and log the message.
                            TTSHttpClient.delete(activity, item.getVoice()).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent event) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    if(event.code == 0) {
                                        ToastUtils.show(activity, event.message);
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
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAgentUtils.onEvent(activity,"TTS_LIST", "ITEM_CLICK");
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                    // Concatenating with an empty string turns the stored speaker value into the
                    // string that requestVoices takes.
                    String speaker = StoreUtils.getSpeaker(activity)+"";
                    int spd = StoreUtils.getSpd(activity);
                    int pit = StoreUtils.getPit(activity);
                    int vol = StoreUtils.getVol(activity);
                    String voice = item.getVoice();
                    List<String> voices = new ArrayList<>();
                    // An empty voice leaves the list empty rather than adding a blank entry.
                    if(!TextUtils.isEmpty(voice)) {
                        voices.add(voice);
                    }
                    // The loading dialog is dismissed when this consumer runs, and playback starts
                    // only if at least one URI comes back.
                    TTSUtils.requestVoices(activity, voices, speaker, spd, pit, vol, new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> uris) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            if (uris != null && uris.size() > 0) {
                                prepareAndPlayVoices(uris);
                            }
                        }
                    });
                }
            });
        }
    }
}
