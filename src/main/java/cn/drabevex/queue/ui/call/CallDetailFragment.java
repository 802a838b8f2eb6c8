/*
 * Shows one queue's detail screen for staff: a header with the queue's logo, name, queuing count,
 * wait time and the number being called, above a list of waiting receives. Loading follows the
 * lifecycle: onResume checks the login and calls onRefresh, which fetches the queue detail and
 * hands it to onQueueLoaded, which binds the header through bindQueue and fills the adapter.
 * Header buttons and row buttons call the next receive, call a chosen one, or change a receive's
 * status on the server, then rebind the header and reload. Calling synthesizes speech clips and
 * plays them one after another on the shared video player, chained by a single listener kept in
 * clipListener.
 */
package cn.drabevex.queue.ui.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveApi;
import cn.drabevex.queue.ui.shop.ShopManager;
import cn.drabevex.queue.ui.tts.TTS;
import cn.drabevex.queue.ui.tts.TtsApi;
import cn.drabevex.queue.ui.tts.TtsPlayer;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

import com.google.android.exoplayer2.Player;
import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.EasyAlertDialogFragment;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.json.JsonUtils;
import com.yuanhang.easyandroid.helper.span.SpannableText;
import com.yuanhang.easyandroid.http.result.EasyObject;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.util.umeng.UmengShare;
import com.yuanhang.easyandroid.video.VideoPlayView;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the pull-to-refresh listener so that swiping the refresh layout reloads the queue
 * detail through onRefresh.
 */
public class CallDetailFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared player for both the voice preview and the called-number clips; each playback path
     * stops it and seeks to zero before playing a new URL.
     */
    VideoPlayView playerView;
    protected LoadingLayout loadingLayout;
    protected RefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected TitleBar titleBar;

    /**
     * Created in onViewCreated with the header view attached and a page size of 1000; onRefresh
     * always requests page 1 with that size.
     */
    protected CallDetailAdapter adapter;
    /**
     * Read from the fragment arguments under "queueId"; the screen closes in onViewCreated when it
     * is empty, so later requests can rely on it being set.
     */
    protected String queueId;
    /**
     * Last queue bound into the header; null until the first successful load, which is why the
     * call buttons return early while it is null.
     */
    protected Queue queue;
    /**
     * Voices fetched by the title bar action, kept so the dialog's item index can be mapped back
     * to the chosen entry in the same order.
     */
    protected List<TTS> ttsList;
    /**
     * Listener that chains called-number clips; each new call removes the previous one before
     * adding its own, so at most one is attached at a time.
     */
    private Player.EventListener clipListener;

    //头部信息
    protected RelativeLayout headLayout;
    protected ImageView logoView;
    protected TextView nameView;
    protected TextView queuingView;
    protected TextView waitingView;
    protected TextView callingView;

    /**
     * Handles a queue detail response. The refresh and loading indicators are cleared first so
     * they stop on every exit path, including the early returns. A non-zero code closes the
     * screen; a missing login shows a tip whose click opens the login screen; otherwise the header
     * is bound and the receive list is given to the adapter for the given page.
     */
    public void onQueueLoaded(EasyObject<Queue> response, int page) {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        if (response.code != 0) {
            activity.finish();
            return;
        }
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showTips(getString(R.string.tips_login_first), (v) -> {
                UmengAnalytics.onEvent(activity, "CALL_DETAIL", "TIPS_LOGIN_FIRST");
                startActivity(new Intent(activity, UserLoginActivity.class));
            });
            return;
        }
        // Binding the header also stores the queue that the row and header click handlers check
        // and update.
        this.bindQueue(response.data);
        // onRefresh always passes page 1 here. The final lambda is the click action for the empty
        // state and simply reloads.
        this.adapter.updateData(activity, null, refreshLayout, recyclerView, response.code, response.message, response.data.getReceiveList(), page, (view1) -> {
            UmengAnalytics.onEvent(activity, "CALL_DETAIL", "LIST_EMPTY");
            onRefresh();
        });
    }

    /**
     * Stores the queue and redraws the header from it; the call, pass and confirm handlers call it
     * again after changing the calling receive so the header matches without waiting for a reload.
     * Logos that are not http or https URLs fall back to the shop's default logo, both drawn with
     * 10 dp rounded corners.
     */
    public void bindQueue(Queue queue) {
        this.queue = queue;
        if (URLUtil.isNetworkUrl(this.queue.getQueueLogo())) {
            ImageLoader.withFragment(this).load(this.queue.getQueueLogo()).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 10.0F), 0)).into(logoView);
        } else {
            ImageLoader.withFragment(this).load(ShopManager.getDefaultLogo(activity)).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(activity, 10.0F), 0)).into(logoView);
        }
        this.nameView.setText(this.queue.getQueueName());
        // Each count is spliced into its string resource by replacing the three characters of the
        // "{n}" placeholder with a coloured number. For a template "Queue {n} people" with 7
        // queued, indexOf gives 6, so the range 6 to 9 becomes "7", giving "Queue 7 people". The
        // resource must contain "{n}", as indexOf otherwise returns -1.
        this.queuingView.setText(new SpannableText(activity.getString(R.string.receive_queuing))
                .replace(activity.getString(R.string.receive_queuing).indexOf("{n}"), activity.getString(R.string.receive_queuing).indexOf("{n}") + 3, new SpannableText(this.queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));
        this.waitingView.setText(new SpannableText(activity.getString(R.string.receive_waiting))
                .replace(activity.getString(R.string.receive_waiting).indexOf("{n}"), activity.getString(R.string.receive_waiting).indexOf("{n}") + 3, new SpannableText(this.queue.getWaitTime() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));
        // Without a calling receive the header shows a placeholder string in the secondary text
        // colour; with one it shows that receive's queue number in the action colour.
        this.callingView.setText(this.queue.getCallingReceiveInfo() != null ? this.queue.getCallingReceiveInfo().getQueueNumber() : activity.getString(R.string.receive_calling_empty));
        this.callingView.setTextColor(this.queue.getCallingReceiveInfo() != null ? ContextCompat.getColor(activity, R.color.easy_action_color) : ContextCompat.getColor(activity, R.color.easy_item_second_text));
        this.headLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout holding the video player, title bar, loading layout and refresh list
     * that onViewCreated looks up.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment, container, false);
    }

    /**
     * Releases share resources and, if the fragment is visible, the player. The same visibleToUser
     * guard wraps the player call in each lifecycle method here, so these methods drive the player
     * only while the fragment is shown to the user.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UmengShare.release(activity);
        if (visibleToUser && this.playerView != null) {
            this.playerView.release();
        }
    }

    /**
     * Pauses playback when the host pauses; onResume resumes it under the same visibility guard.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (visibleToUser && this.playerView != null) {
            this.playerView.pause();
        }
    }

    /**
     * Reloads page 1 of the queue detail with the adapter's page size and routes the result to
     * onQueueLoaded. Does nothing once the activity is finishing, so a response never updates a
     * closing screen. Any error from the request hides the loading layout and closes the screen
     * rather than showing an error state.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        if (ActivityUtils.isFinished(activity)) {
            return;
        }
        // Shows the spinner here; onQueueLoaded turns it off again when the response arrives.
        refreshLayout.setRefreshing(true);
        CallQueueApi.getQueueDetail(activity, queueId, adapter.getPageSize(), 1).observeToEasyObject(Queue.class).subscribe((result) -> {
            CallDetailFragment.this.onQueueLoaded(result, 1);
        }, (throwable -> {
            loadingLayout.hide();
            activity.finish();
        }));
    }

    /**
     * Reloads each time the visible fragment resumes, so coming back from login, voice settings or
     * another screen shows fresh data. When no user is logged in a tip is shown instead and no
     * request is made; its click starts the login screen through the type-action helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Fragments not currently shown to the user skip both the reload and the player resume.
        if (!getUserVisibleHint()) {
            return;
        }
        if (UserManager.getUser(activity, false) == null) {
            loadingLayout.showTips(getString(R.string.tips_login_first), (v) -> {
                UmengAnalytics.onEvent(activity, "CALL_DETAIL", "TIPS_LOGIN_FIRST");
                EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
            });
        } else {
            loadingLayout.hide();
            onRefresh();
        }
        if (visibleToUser && this.playerView != null) {
            this.playerView.resume();
        }
    }

    /**
     * Starts the player here and stops it in onStop, under the same visibility guard as the other
     * lifecycle methods.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (visibleToUser && this.playerView != null) {
            this.playerView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (visibleToUser && this.playerView != null) {
            this.playerView.stop();
        }
    }

    /**
     * Reads the queue id, binds the views, installs the title bar voice action, builds the header
     * and adapter, and wires the header buttons. No data is loaded here; the first load comes from
     * onResume.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must not be null, so the host has to pass a Bundle carrying "queueId".
        queueId = getArguments().getString("queueId");
        if (TextUtils.isEmpty(queueId)) {
            activity.finish();
            return;
        }

        view.setBackgroundResource(R.color.white);
        this.playerView = ViewBinder.findView(view, R.id.call_video_play_view);
        this.loadingLayout = ViewBinder.findView(view, R.id.loading_layout);
        this.refreshLayout = ViewBinder.findView(view, R.id.refresh_layout);
        this.recyclerView = ViewBinder.findView(view, R.id.swipe_target);
        this.titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        this.titleBar.setTitle(R.string.call_detail_title);
        this.titleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The right title bar action previews a voice: it loads up to 100 voices from page 1,
        // shows them as a dialog list, then synthesizes the chosen entry's voice value with the
        // shop's speed, volume, pitch and repeat settings and plays the resulting URL.
        this.titleBar.setRightAction(new TitleBar.ImageAction(R.drawable.ic_action_voice) {
            @Override
            public void performAction(View v) {
                LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(activity);
                TtsApi.list(activity, 100, 1).observeToEasyList(TTS.class).subscribe(ttsResult -> {
                    LoadingDialogFragment.dismiss(activity);
                    // A non-zero code only dismisses the loading dialog, with no message shown.
                    if (ttsResult.code == 0) {
                        ttsList = ttsResult.data;
                        // Labels are built in the same order as ttsList, so the dialog's which
                        // index picks the matching entry below.
                        List<CharSequence> list = new ArrayList<>();
                        for (TTS tts : ttsList) {
                            list.add(tts.getVoice());
                        }
                        EasyAlertDialogFragment.newInstance().setTitle(R.string.tts_list_title).setItems(list, (fragment, which) -> {
                            UmengAnalytics.onEvent(activity, "CALL_DETAIL", "TTS_LIST_TITLE");
                            LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(activity);
                            TTS tts = ttsList.get(which);
                            TtsPlayer.synthesize(activity, tts.getVoice(), ShopManager.getVoiceSpeed(activity), ShopManager.getVoiceVolume(activity), ShopManager.getVoicePitch(activity), ShopManager.getVoiceRepeat(activity), url -> {
                                LoadingDialogFragment.dismiss(activity);
                                // On an empty URL nothing is played and the player is left as it
                                // is.
                                if (!TextUtils.isEmpty(url)) {
                                    // Stopping and seeking to zero first cuts off any clip already
                                    // playing, so the preview starts from its beginning.
                                    playerView.stop();
                                    playerView.seekTo(0, true);
                                    playerView.play(url);
                                }
                            });
                        }).show(activity);
                    }
                }, (Consumer<Throwable>) throwable -> {
                    LoadingDialogFragment.dismiss(activity);
                    ToastUtils.show(activity, throwable.getMessage());
                });
            }
        });

        // Inflated without a parent because the adapter places it as its header row.
        View headView = LayoutInflater.from(activity).inflate(R.layout.call_detail_head_layout, null);

        adapter = new CallDetailAdapter(activity);
        // Page size used by onRefresh's request; since only page 1 is ever requested, at most the
        // first 1000 receives can be listed.
        adapter.setPageSize(1000);
        adapter.addHeaderView(headView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        this.recyclerView.setAdapter(adapter);
        this.refreshLayout.setOnRefreshListener(this);

        // Header child views are looked up in headView, not in the fragment's view, because the
        // header lives inside the RecyclerView.
        headLayout = ViewBinder.findView(headView, R.id.call_detail_head_layout);
        logoView = ViewBinder.findView(headView, R.id.call_detail_logo);
        nameView = ViewBinder.findView(headView, R.id.call_detail_name);
        queuingView = ViewBinder.findView(headView, R.id.call_detail_receive_queuing);
        waitingView = ViewBinder.findView(headView, R.id.call_detail_receive_waiting);
        callingView = ViewBinder.findView(headView, R.id.call_detail_receive_calling);
        titleBar = ViewBinder.findView(headView, R.id.titlebar);
        // Calls the next receive in the queue. Calling requires a voice template containing "{n}";
        // without one the user is sent to voice settings. The click is ignored until a queue has
        // been loaded.
        ViewBinder.setOnClickListener(headView, R.id.call_detail_call, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengAnalytics.onEvent(activity, "CALL_DETAIL", "CALL_DETAIL_CALL");
                if (TextUtils.isEmpty(ShopManager.getVoiceContent(activity)) || !ShopManager.getVoiceContent(activity).contains("{n}")) {
                    ToastUtils.showResId(activity, R.string.voice_setting_voice_content_hint);
                    startActivity(new Intent(activity, VoiceSettingActivity.class));
                    return;
                }

                if (queue == null) {
                    return;
                }
                // The loading dialog stays up through both the call request and speech synthesis;
                // on success it is dismissed in the synthesis callback, on failure directly.
                LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(activity);
                CallQueueApi.callNext(activity, queueId).observeToEasyObject(Receive.class).subscribe(response -> {
                    if (response.code == 0) {
                        // The receive returned by the server becomes the calling one, and the
                        // header is rebound at once, before any audio is ready.
                        queue.setCallingReceiveInfo(response.data);
                        bindQueue(queue);
                        // Builds the clips for the calling receive and synthesizes them; the
                        // server message is only toasted once synthesis finishes, and the
                        // callback's list is what the player then plays in order.
                        TtsPlayer.synthesizeList(activity, CallUtils.getReceiveVoices(activity, queue.getCallingReceiveInfo()), list -> {
                            LoadingDialogFragment.dismiss(activity);
                            ToastUtils.show(activity, response.message);
                            if (list != null && list.size() > 0) {
                                playerView.stop();
                                playerView.seekTo(0, true);
                                // Detaches the chain from an earlier call so two listeners never
                                // advance the same list or compete for the player.
                                if (clipListener != null) {
                                    playerView.getPlayer().removeListener(clipListener);
                                }
                                // Plays clips in sequence by consuming the list: when a clip ends
                                // its head is removed and the new head is played. For [a, b, c]: a
                                // plays and ends, a is removed, b plays; then c; when c ends the
                                // list is empty and playback stops. The listener stays attached
                                // until the next call replaces it.
                                clipListener = new Player.EventListener() {
                                    @Override
                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                        if (playbackState == Player.STATE_ENDED) {
                                            if (list.size() > 0) {
                                                list.remove(0);
                                            }
                                            if (list.size() > 0) {
                                                playerView.play(list.get(0));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onRepeatModeChanged(int repeatMode) {

                                    }
                                };
                                // The listener is added before the first play so the end of the
                                // first clip is not missed.
                                playerView.getPlayer().addListener(clipListener);
                                playerView.play(list.get(0));
                            }
                        });
                    } else {
                        // A non-zero code leaves the header unchanged and shows the server's
                        // message.
                        LoadingDialogFragment.dismiss(activity);
                        ToastUtils.show(activity, response.message);
                    }
                }, throwable -> {
                    LoadingDialogFragment.dismiss(activity);
                    ToastUtils.show(activity, throwable.getMessage());
                });
            }
        });
        // Passes the receive currently being called. It does nothing when no queue is loaded or
        // nobody is being called; on success the calling slot is cleared, the header redrawn and
        // the list reloaded.
        ViewBinder.setOnClickListener(headView, R.id.call_detail_pass, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengAnalytics.onEvent(activity, "CALL_DETAIL", "CALL_DETAIL_PASS");
                if (queue != null && queue.getCallingReceiveInfo() != null) {
                    LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(activity);
                    ReceiveApi.updateStatus(activity, queue.getCallingReceiveInfo().getReceiveId(), "5").observeToEasyBase().subscribe(result1 -> {
                        LoadingDialogFragment.dismiss(activity);
                        ToastUtils.show(activity, result1.message);
                        if (result1.code == 0) {
                            // Clearing the calling receive locally makes the header show the empty
                            // placeholder at once, before onRefresh brings back the server's
                            // state.
                            queue.setCallingReceiveInfo(null);
                            bindQueue(queue);
                            onRefresh();
                        }
                    }, throwable -> {
                        LoadingDialogFragment.dismiss(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    });
                }
            }
        });
        // Confirms the receive currently being called; it follows the pass handler step by step
        // and differs only in sending status "4" instead of "5".
        ViewBinder.setOnClickListener(headView, R.id.call_detail_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengAnalytics.onEvent(activity, "CALL_DETAIL", "CALL_DETAIL_CONFIRM");
                if (queue != null && queue.getCallingReceiveInfo() != null) {
                    LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(activity);
                    ReceiveApi.updateStatus(activity, queue.getCallingReceiveInfo().getReceiveId(), "4").observeToEasyBase().subscribe(result1 -> {
                        LoadingDialogFragment.dismiss(activity);
                        ToastUtils.show(activity, result1.message);
                        if (result1.code == 0) {
                            queue.setCallingReceiveInfo(null);
                            bindQueue(queue);
                            onRefresh();
                        }
                    }, throwable -> {
                        LoadingDialogFragment.dismiss(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Row adapter for waiting receives with one header view; as an inner class its click handlers
     * can read and update the fragment's queue, player and clip listener.
     */
    class CallDetailAdapter extends CommonHeaderFooterAdapter<Receive> {

        public CallDetailAdapter(EasyActivity activity) {
            super(activity, R.layout.call_detail_item);
        }

        /**
         * Binds one receive row: avatar, queue number and waited minutes, plus call, pass and
         * confirm buttons for that specific receive. Each bind logs the item as JSON.
         */
        @Override
        public void convert(ViewHolder holder, Receive item, int position) {
            LogUtils.log(JsonUtils.toJson(item));
            if (item != null) {
                // Network avatars are cropped to a circle, while the default avatar gets 10 dp
                // rounded corners instead.
                if (URLUtil.isNetworkUrl(item.getAvatar())) {
                    ImageLoader.withContext(context).load(item.getAvatar()).circleCrop().into((ImageView) holder.getView(R.id.call_detail_item_avatar));
                } else {
                    ImageLoader.withContext(context).loadResource(R.drawable.avatar_default).transform(new RoundedCornersTransformation(DisplayUtils.dp2px(context, 10.0F), 0)).into(holder.getView(R.id.call_detail_item_avatar));
                }
                holder.setText(R.id.call_detail_item_queue_number, item.getQueueNumber());
                // Same "{n}" splice as in the header, here filled with the receive's waited
                // minutes.
                holder.setText(R.id.call_detail_item_waited_time, new SpannableText(context.getString(R.string.call_detail_item_waited_time))
                        .replace(context.getString(R.string.call_detail_item_waited_time).indexOf("{n}"), context.getString(R.string.call_detail_item_waited_time).indexOf("{n}") + 3, new SpannableText(item.getWaitedMinute() + "", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.easy_action_color)))));
                // Calls this particular receive rather than the next one; otherwise it follows the
                // header call button, with the same voice template and loaded-queue checks.
                holder.setOnClickListener(R.id.call_detail_item_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL_DETAIL", "CALL_DETAIL_ITEM_CALL");
                        if (TextUtils.isEmpty(ShopManager.getVoiceContent(context)) || !ShopManager.getVoiceContent(context).contains("{n}")) {
                            ToastUtils.showResId(context, R.string.voice_setting_voice_content_hint);
                            context.startActivity(new Intent(context, VoiceSettingActivity.class));
                            return;
                        }
                        if (queue == null) {
                            return;
                        }
                        LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(context);
                        CallQueueApi.callReceive(context, item.getReceiveId()).observeToEasyBase().subscribe(result -> {
                            if (result.code == 0) {
                                // The row item itself becomes the calling receive, since the
                                // response is read with observeToEasyBase and carries no receive.
                                queue.setCallingReceiveInfo(item);
                                bindQueue(queue);
                                // Rebinds every row once the call succeeds.
                                notifyDataSetChanged();
                                TtsPlayer.synthesizeList(context, CallUtils.getReceiveVoices(context, queue.getCallingReceiveInfo()), list -> {
                                    LoadingDialogFragment.dismiss(context);
                                    ToastUtils.show(context, result.message);
                                    if (list != null && list.size() > 0) {
                                        playerView.stop();
                                        playerView.seekTo(0, true);
                                        // Shares clipListener with the header call button, so a
                                        // call from either place replaces the other's clip chain.
                                        if (clipListener != null) {
                                            playerView.getPlayer().removeListener(clipListener);
                                        }
                                        clipListener = new Player.EventListener() {
                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                if (playbackState == Player.STATE_ENDED) {
                                                    if (list.size() > 0) {
                                                        list.remove(0);
                                                    }
                                                    if (list.size() > 0) {
                                                        playerView.play(list.get(0));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onRepeatModeChanged(int repeatMode) {

                                            }
                                        };
                                        playerView.getPlayer().addListener(clipListener);
                                        playerView.play(list.get(0));
                                    }
                                });
                            } else {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, result.message);
                            }
                        }, throwable -> {
                            LoadingDialogFragment.dismiss(context);
                            ToastUtils.show(context, throwable.getMessage());
                        });
                    }
                });
                // Passes this row's receive whether or not it is the one being called, then clears
                // the calling slot, redraws the header and reloads.
                holder.setOnClickListener(R.id.call_detail_item_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL_DETAIL", "CALL_DETAIL_ITEM_PASS");
                        LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(context);
                        ReceiveApi.updateStatus(context, item.getReceiveId(), "5").observeToEasyBase().subscribe(result -> {
                            LoadingDialogFragment.dismiss(context);
                            ToastUtils.show(context, result.message);
                            if (result.code == 0) {
                                queue.setCallingReceiveInfo(null);
                                bindQueue(queue);
                                onRefresh();
                            }
                        }, throwable -> {
                            LoadingDialogFragment.dismiss(context);
                            ToastUtils.show(context, throwable.getMessage());
                        });
                    }
                });
                // Confirms this row's receive with status "4"; on success it, like the pass
                // button, clears the calling slot and reloads the queue.
                holder.setOnClickListener(R.id.call_detail_item_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL_DETAIL", "CALL_DETAIL_ITEM_CONFIRM");
                        LoadingDialogFragment.newInstance().setMessage(R.string.tips_waiting).show(context);
                        ReceiveApi.updateStatus(context, item.getReceiveId(), "4").observeToEasyBase().subscribe(result -> {
                            LoadingDialogFragment.dismiss(context);
                            ToastUtils.show(context, result.message);
                            if (result.code == 0) {
                                queue.setCallingReceiveInfo(null);
                                bindQueue(queue);
                                onRefresh();
                            }
                        }, throwable -> {
                            LoadingDialogFragment.dismiss(context);
                            ToastUtils.show(context, throwable.getMessage());
                        });
                    }
                });
            }
        }
    }
}
