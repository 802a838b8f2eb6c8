/*
 * Shows the signed-in user's queues for the current shop and lets staff call the next person, pass
 * or confirm the one being called, with spoken announcements. onRefresh resolves a shop id,
 * loading and saving the first shop from the server when none is stored. It then fetches that
 * shop's queues off the main thread and hands the result to showQueueResult, which picks a login
 * prompt, an add-shop prompt, the list or an add-queue prompt. CallAdapter's buttons call the
 * server, then reload the list or synthesize clips that play in turn through the shared
 * videoPlayView, chained by the voiceListener field. A title-bar action previews a chosen voice on
 * the same player, and the lifecycle methods start, pause, stop and release that player once
 * initialized is set.
 */
package cn.drabevex.queue.ui.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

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
import cn.drabevex.queue.ui.queue.QueueAddActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveApi;
import cn.drabevex.queue.ui.shop.Shop;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopApi;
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
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.text.SpanText;
import com.yuanhang.easyandroid.http.result.ApiResponse;
import com.yuanhang.easyandroid.http.result.ApiResult;
import com.yuanhang.easyandroid.http.result.EasyList;
import com.yuanhang.easyandroid.util.res.DisplayUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.util.umeng.UmengManager;
import com.yuanhang.easyandroid.video.VideoPlayView;
import com.yuanhang.easyandroid.view.loadinglayout.LoadingLayout;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import com.yuanhang.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import com.yuanhang.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pull-to-refresh listener and as the click handler for the empty-voice banner, so
 * onRefresh is reached from the swipe gesture and also from direct calls in onResume, the retry
 * action and the pass and confirm buttons.
 */
public class CallFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private CallAdapter adapter;
    /**
     * Single player shared by the voice preview and the call announcements; each of them stops and
     * rewinds it before playing its own clip.
     */
    private VideoPlayView videoPlayView;
    /**
     * Voices from the most recent preview fetch, kept so the index chosen in the dialog maps back
     * to the same TTS entry, since the dialog shows only their voice names in list order.
     */
    private List<TTS> ttsList;
    /**
     * Listener that starts the next announcement clip when one ends; it is replaced on each
     * successful call, and it is removed and cleared before a preview plays.
     */
    private Player.EventListener voiceListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoPlayView = (VideoPlayView) ViewBinder.findView(view, R.id.call_video_play_view);
        loadingLayout = (LoadingLayout) ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = (RefreshLayout) ViewBinder.findView(view, R.id.refresh_layout);
        recyclerView = (RecyclerView) ViewBinder.findView(view, R.id.swipe_target);
        titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.call_title);
        // Title-bar action that previews a voice: fetch the available voices, let the user pick
        // one, synthesize the stored preview text with it and play the result.
        titleBar.addAction(new TitleBar.ImageAction(R.drawable.ic_action_voice) {
            @Override
            public void performAction(View v) {
                // The waiting dialog is dismissed first thing in both the success and the error
                // consumer, so it closes however the request ends.
                LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(activity);
                TtsApi.getTtsList(activity, 100, 1).observeToEasyList(TTS.class).subscribe(new Consumer<EasyList<TTS>>() {
                    @Override
                    public void accept(EasyList<TTS> tTSEasyList) throws Throwable {
                        LoadingDialogFragment.dismiss(activity);
                        // Only code 0 opens the picker; any other code just closes the waiting
                        // dialog without a message.
                        if (tTSEasyList.code == 0) {
                            ttsList = tTSEasyList.data;
                            List<CharSequence> ttsItem = new ArrayList<>();
                            for (TTS item : ttsList) {
                                ttsItem.add(item.getVoice());
                            }
                            EasyAlertDialogFragment.newInstance().title(R.string.tts_list_title).items(ttsItem, new EasyAlertDialogFragment.OnItemClickListener() {
                                @Override
                                public void onItemClick(EasyAlertDialogFragment fragment, int index) {
                                    UmengAnalytics.onEvent(activity, "CALL", "TTS_LIST_TITLE");
                                    LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(activity);
                                    TTS tts = ttsList.get(index);
                                    // Passes the shop's stored speed, volume, pitch and preview
                                    // text, so the preview reflects the currently saved voice
                                    // settings.
                                    TtsPlayer.synthesize(activity, tts.getVoice(), ShopManager.getVoiceSpeed(activity), ShopManager.getVoiceVolume(activity), ShopManager.getVoicePitch(activity), ShopManager.getVoicePreviewText(activity), new Consumer<String>() {
                                        @Override
                                        public void accept(String result) throws Throwable {
                                            LoadingDialogFragment.dismiss(activity);
                                            // An empty result plays nothing; a non-empty one is
                                            // handed to the player as its source.
                                            if (!TextUtils.isEmpty(result)) {
                                                // Dropping the chaining listener keeps clips left
                                                // over from an earlier call from starting when the
                                                // preview clip ends.
                                                if (voiceListener != null) {
                                                    videoPlayView.getPlayer().removeListener(voiceListener);
                                                    voiceListener = null;
                                                }
                                                // Stop and rewind before playing, so a clip already
                                                // in progress is cut off and the new one starts from
                                                // the beginning.
                                                videoPlayView.stop();
                                                videoPlayView.seekTo(0, true);
                                                videoPlayView.play(result);
                                            }
                                        }
                                    });
                                }
                            }).show(activity);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismiss(activity);
                    }
                });
            }
        });

        // The page size of 1000 is also passed to the shop and queue requests in onRefresh, which
        // always ask for page 1.
        adapter = new CallAdapter(activity);
        adapter.setPageSize(1000);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);

        // Tapping the empty-voice banner routes to this fragment's onClick, which opens voice
        // settings.
        ViewBinder.setOnClickListener(view, R.id.call_voice_empty, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips all work while the fragment isn't visible to the user, so a hidden tab neither
        // refreshes nor resumes playback.
        if (!getUserVisibleHint()) {
            return;
        }
        // Logged-out users get a message whose action starts the login screen by class name;
        // logged-in users see the content and a refresh starts.
        if (UserManager.getLoginUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "CALL", "TIPS_LOGIN_FIRST");
                    EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                }
            });
        } else {
            loadingLayout.showContent();
            onRefresh();
        }
        // initialized comes from the base class; the player is resumed only once it has been set.
        if (initialized) {
            if (videoPlayView != null) {
                videoPlayView.resume();
            }
        }
        // The empty-voice banner shows only when a user is logged in and no voice content is
        // saved; it is re-evaluated on every visible resume, so saving content in voice settings
        // and coming back hides it.
        ViewBinder.setVisible(rootView, R.id.call_voice_empty, UserManager.getLoginUser(activity, false) != null && TextUtils.isEmpty(ShopManager.getVoiceContent(activity)));
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRefresh() {
        // Returns early if the host activity is gone, because the chain below reads activity and
        // the adapter.
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // The spinner is switched off again in showQueueResult, which both the success and the
        // error consumer call.
        refreshLayout.setRefreshing(true);
        // getShopId is read on the calling thread when just() builds the source; both map steps
        // run on an io thread because of subscribeOn, so their blocking execute calls stay off the
        // main thread, and results come back on the main thread.
        Observable.just(ShopManager.getShopId(activity)).map(new Function<String, String>() {
            @Override
            public String apply(String shopId) throws Throwable {
                // With no stored shop, the first shop from the server is saved and used, so later
                // refreshes read it from ShopManager. Example: stored id empty, server returns
                // shops A and B, so A is saved and A's id flows on. A failed or empty list leaves
                // the id empty.
                if (TextUtils.isEmpty(shopId)) {
                    EasyList<Shop> shopList = ShopApi.shopListRequest(activity, adapter.getPageSize(), 1).executeToEasyList(Shop.class);
                    if (shopList != null && shopList.code == 0 && shopList.data.size() > 0) {
                        ShopManager.saveShop(activity, shopList.data.get(0));
                        shopId = shopList.data.get(0).getShopId();
                    }
                }
                return shopId;
            }
        }).map(new Function<String, EasyList<Queue>>() {
            @Override
            public EasyList<Queue> apply(String shopId) throws Throwable {
                // An empty id becomes the sentinel code -2, which showQueueResult turns into the
                // add-shop prompt.
                if (!TextUtils.isEmpty(shopId)) {
                    return CallQueueApi.getQueueList(activity, shopId, adapter.getPageSize(), 1).executeToEasyList(Queue.class);
                } else {
                    return new EasyList<>(-2, "shopId is empty", null, null);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyList<Queue>>() {
            @Override
            public void accept(EasyList<Queue> listApiResult) throws Throwable {
                showQueueResult(listApiResult, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Throwable {
                // Errors are folded into an EasyList with code -1 and no data; since data is null,
                // showQueueResult sends it to the add-queue branch.
                showQueueResult(new EasyList<Queue>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    /**
     * Turns one queue-list result into screen state; the checks run in order: login first, then
     * the -2 no-shop sentinel, then whether any queues came back. Every caller here passes page 1.
     */
    public void showQueueResult(EasyList<Queue> listResult, int page) {
        // Refresh and load indicators are cleared before the destroyed check, so they are stopped
        // on every exit path.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Login is checked again because it can lapse between request and result; this prompt
        // opens the login activity directly.
        if (UserManager.getLoginUser(activity, false) == null) {
            loadingLayout.showMessage(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "CALL", "TIPS_LOGIN_FIRST");
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
            return;
        }
        if (listResult.code == -2) {
            loadingLayout.showMessage(getString(R.string.shop_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "CALL", "SHOP_ADD_TITLE");
                    startActivity(new Intent(activity, ShopAddActivity.class));
                }
            });
            return;
        }
        // A non-empty list goes to the adapter together with the result code and message; the
        // click action passed along retries through onRefresh.
        if (listResult.data != null && listResult.data.size() > 0) {
            adapter.showPageResult(activity, loadingLayout, refreshLayout, recyclerView, listResult.code, listResult.message, listResult.data, page, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "CALL", "LIST_EMPTY");
                    onRefresh();
                }
            });
        } else {
            // Empty or missing data, including the -1 error case, clears the list and offers to
            // add a queue.
            adapter.setData(null);
            loadingLayout.showMessage(getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengAnalytics.onEvent(activity, "CALL", "QUEUE_ADD_TITLE");
                    // Any user type other than 1 gets a toast and stays on this screen instead of
                    // opening the add-queue activity.
                    if (ShopManager.getUserType(activity) != 1) {
                        ToastUtils.showRes(activity, R.string.shop_tips_not_owner);
                        return;
                    }
                    startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The banner is the only view registered with this listener, so any other id is ignored.
        if (v.getId() == R.id.call_voice_empty) {
            UmengAnalytics.onEvent(activity, "CALL", "CALL_VOICE_EMPTY");
            startActivity(new Intent(activity, VoiceSettingActivity.class));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start, resume, pause, stop and release are spread across the lifecycle callbacks, each
        // guarded by initialized and a null check on the player.
        if (initialized) {
            if (videoPlayView != null) {
                videoPlayView.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (initialized) {
            if (videoPlayView != null) {
                videoPlayView.stop();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (initialized) {
            if (videoPlayView != null) {
                videoPlayView.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Analytics teardown runs on every destroy; the player is released only if initialized was
        // set.
        UmengManager.onDestroy(activity);
        if (initialized) {
            if (videoPlayView != null) {
                videoPlayView.release();
            }
        }
    }

    /**
     * Non-static inner adapter, so its click handlers can use the fragment's player,
     * voiceListener, onRefresh and startActivity. Each row binds one Queue and wires its call,
     * pass, confirm and detail actions.
     */
    class CallAdapter extends CommonAdapter<Queue> {

        public CallAdapter(EasyActivity context) {
            super(context, R.layout.call_item);
        }

        @Override
        public void convert(ViewHolder holder, final Queue queue, int position) {
            // A null queue leaves the row as it was, with no text or listeners bound.
            if (queue != null) {
                // A logo that is an http or https URL is used as is; any other value falls back to
                // the current shop's logo. Both get 10dp rounded corners.
                if (URLUtil.isNetworkUrl(queue.getQueueLogo())) {
                    ImageLoader.with(context).load(queue.getQueueLogo()).transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(context, 10.0F), 0)).into((ImageView) holder.getView(R.id.call_item_logo));
                } else {
                    ImageLoader.with(context).load(ShopManager.getShopLogo(context)).transform(new RoundedCornersTransformation(DisplayUtils.dpToPx(context, 10.0F), 0)).into((ImageView) holder.getView(R.id.call_item_logo));
                }
                holder.setText(R.id.call_item_name, queue.getQueueName());
                // The template's three-character "{n}" placeholder is replaced by the queuing
                // count in the action colour. Example: in "Waiting {n}" the placeholder sits at
                // index 8, so characters 8 to 11 are replaced by the count.
                holder.setText(R.id.call_item_receive_queuing, new SpanText(context.getString(R.string.receive_queuing)).replace(context.getString(R.string.receive_queuing).indexOf("{n}"), context.getString(R.string.receive_queuing).indexOf("{n}") + 3, new SpanText(queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.easy_action_color)))));
                // With no calling entry the row shows the empty text; otherwise the called number
                // replaces "{n}" in bold, at 1.2 times the size and in the action colour.
                if (queue.getCallingReceiveInfo() == null) {
                    holder.setTextRes(R.id.call_item_receive_calling, R.string.receive_calling_empty);
                } else {
                    holder.setText(R.id.call_item_receive_calling, new SpanText(context.getString(R.string.receive_calling)).replace(context.getString(R.string.receive_calling).indexOf("{n}"), context.getString(R.string.receive_calling).indexOf("{n}") + 3, new SpanText(queue.getCallingReceiveInfo().getQueueNumber(), new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.2f), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.easy_action_color)))));
                }
                holder.setOnClickListener(R.id.call_item_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL", "CALL_ITEM_CALL");
                        // A call needs saved voice content that contains "{n}"; otherwise a hint
                        // toast is shown, voice settings open and no request is sent.
                        if (TextUtils.isEmpty(ShopManager.getVoiceContent(context)) || !ShopManager.getVoiceContent(context).contains("{n}")) {
                            ToastUtils.showRes(context, R.string.voice_setting_voice_content_hint);
                            startActivity(new Intent(context, VoiceSettingActivity.class));
                            return;
                        }
                        LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(context);
                        CallQueueApi.callNext(context, queue.getQueueId()).observeToEasyObject(Receive.class).subscribe(new Consumer<ApiResponse<Receive>>() {
                            @Override
                            public void accept(ApiResponse<Receive> response) throws Throwable {
                                // On success the row shows the new calling entry at once, while
                                // the waiting dialog stays up until synthesis finishes and the
                                // server message is toasted only then.
                                if (response.code == 0) {
                                    queue.setCallingReceiveInfo(response.data);
                                    notifyDataSetChanged();
                                    // CallUtils builds the clips from the new calling entry and
                                    // all are synthesized together; the callback gets a list of
                                    // sources that is played from the front.
                                    TtsPlayer.synthesizeAll(context, CallUtils.getReceiveVoices(context, queue.getCallingReceiveInfo()), new Consumer<List<String>>() {
                                        @Override
                                        public void accept(List<String> voiceList) throws Throwable {
                                            LoadingDialogFragment.dismiss(context);
                                            ToastUtils.show(context, response.message);
                                            if (voiceList != null && voiceList.size() > 0) {
                                                videoPlayView.stop();
                                                videoPlayView.seekTo(0, true);
                                                // Play the synthesized clips one after another
                                                if (voiceListener != null) {
                                                    // The previous call's listener is removed, so only
                                                    // one listener advances the player.
                                                    videoPlayView.getPlayer().removeListener(voiceListener);
                                                }
                                                voiceListener = new Player.EventListener() {
                                                    @Override
                                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                        // Each STATE_ENDED drops the finished head and plays
                                                        // the new head. Example: clips [a, b, c] play a;
                                                        // when a ends it is removed and b plays; once c ends
                                                        // the list is empty and playback stops.
                                                        if (playbackState == Player.STATE_ENDED) {
                                                            if (voiceList.size() > 0) {
                                                                voiceList.remove(0);
                                                            }
                                                            if (voiceList.size() > 0) {
                                                                videoPlayView.play(voiceList.get(0));
                                                            }
                                                        }
                                                    }
                                                };
                                                videoPlayView.getPlayer().addListener(voiceListener);
                                                // Only the first clip is started here; the listener
                                                // takes over from the end of each clip.
                                                videoPlayView.play(voiceList.get(0));
                                            }
                                        }
                                    });
                                } else {
                                    // A non-zero code leaves the row unchanged and shows the
                                    // server's message.
                                    LoadingDialogFragment.dismiss(context);
                                    ToastUtils.show(context, response.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, throwable.getMessage());
                            }
                        });
                    }
                });
                holder.setOnClickListener(R.id.call_item_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL", "CALL_ITEM_PASS");
                        // Does nothing if no one is currently being called in this queue.
                        if (queue.getCallingReceiveInfo() == null) {
                            return;
                        }
                        LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(context);
                        // Sends status "5" for the called receive; on code 0 the local calling
                        // entry is cleared and the whole list is reloaded from the server.
                        ReceiveApi.updateStatus(context, queue.getCallingReceiveInfo().getReceiveId(), "5").observeToEasyBase().subscribe(new Consumer<ApiResult>() {
                            @Override
                            public void accept(ApiResult apiResult) throws Throwable {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, apiResult.message);
                                if (apiResult.code == 0) {
                                    queue.setCallingReceiveInfo(null);
                                    onRefresh();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, throwable.getMessage());
                            }
                        });
                    }
                });
                holder.setOnClickListener(R.id.call_item_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL", "CALL_ITEM_CONFIRM");
                        if (queue.getCallingReceiveInfo() == null) {
                            return;
                        }
                        LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(context);
                        // Same flow as pass but with status "4": the entry is cleared and the list
                        // reloaded only on code 0.
                        ReceiveApi.updateStatus(context, queue.getCallingReceiveInfo().getReceiveId(), "4").observeToEasyBase().subscribe(new Consumer<ApiResult>() {
                            @Override
                            public void accept(ApiResult apiResult) throws Throwable {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, apiResult.message);
                                if (apiResult.code == 0) {
                                    queue.setCallingReceiveInfo(null);
                                    onRefresh();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.dismiss(context);
                                ToastUtils.show(context, throwable.getMessage());
                            }
                        });
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengAnalytics.onEvent(context, "CALL", "CALL_DETAIL_ACTIVITY");
                        // Opens the detail screen with the queue id under the "queueId" extra.
                        startActivity(new Intent(context, CallDetailActivity.class).putExtra("queueId", queue.getQueueId()));
                    }
                });
            }
        }
    }
}
