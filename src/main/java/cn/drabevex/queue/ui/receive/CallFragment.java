/*
 * Shows the queues of the current shop and lets staff call the next number, skip it, or confirm
 * it, then plays the call announcement as audio. A refresh starts on an IO thread: it reads the
 * saved shop id, and if there is none it fetches the shop list and saves the first shop before
 * fetching that shop's details. The result always comes back to showShopResult on the main thread,
 * which shows a login, add-shop or add-queue prompt, or hands the queue list to the adapter. The
 * adapter keeps the latest call per queue id and a shared playlist that one player listener steps
 * through clip by clip.
 */
package cn.drabevex.queue.ui.receive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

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
import cn.drabevex.queue.ui.shop.Shop;
import cn.drabevex.queue.ui.shop.ShopAddActivity;
import cn.drabevex.queue.ui.shop.ShopApi;
import cn.drabevex.queue.ui.shop.ShopPrefs;
import cn.drabevex.queue.ui.tts.TtsHelper;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

import com.google.android.exoplayer2.Player;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.EasyTypeAction;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.glide.transformation.RoundedCornersTransformation;
import com.yuanhang.easyandroid.helper.NetworkUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.activity.ActivityUtils;
import com.yuanhang.easyandroid.helper.image.ImageLoader;
import com.yuanhang.easyandroid.helper.span.SpannableBuilder;
import com.yuanhang.easyandroid.http.result.EasyBaseResult;
import com.yuanhang.easyandroid.http.result.EasyListResult;
import com.yuanhang.easyandroid.http.result.EasyObjectResult;
import com.yuanhang.easyandroid.util.res.DensityUtils;
import com.yuanhang.easyandroid.util.umeng.UmengUtils;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to an EasyActivity-backed host, since `activity`, `rootView` and `isActive`
 * come from EasyFragment. The views are bound in onViewCreated, so onResume and onRefresh depend
 * on that having run first.
 */
public class CallFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private TitleBar titleBar;
    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private QueueReceiveAdapter queueAdapter;
    /**
     * Package-private so the inner adapter can drive playback of the announcement clips. It is
     * looked up in onViewCreated and may be null before then, which is why each lifecycle hook
     * checks it.
     */
    VideoPlayView videoPlayView;

    /**
     * Only the missing-voice banner is registered with this listener. It leads to the voice
     * settings screen, which is also where the call button sends the user while no voice is saved.
     */
    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.call_voice_empty){
		    startActivity(new Intent(activity, VoiceSettingActivity.class));
		}
	}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment, container, false);
    }

    /**
     * The player is released in onDestroy, not onDestroyView. Any playback still running after the
     * view is gone keeps its resources until the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UmengUtils.onDestroy(activity);
        // 释放内存资源
        if(isActive && videoPlayView != null){
            videoPlayView.release();
        }
    }

    /**
     * onPause/onResume and onStart/onStop each forward the matching lifecycle step to the player.
     * Each step runs only while isActive is set and the view has been bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(isActive && videoPlayView != null){
            videoPlayView.pause();
        }
    }

    /**
     * Serves both the swipe gesture and direct calls from onResume, the retry button, and
     * successful pass or confirm actions. Each call starts a new request chain, and nothing
     * cancels one that is already running.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // The spinner is turned on by hand because calls that don't come from a swipe would not
        // show it otherwise. showShopResult or the adapter's onLoadResult turns it off again.
        refreshLayout.setRefreshing(true);
        // 两次网络连接：第一次在没有店铺ID时获取店铺列表并保存第一个店铺，第二次获取当前的shop信息
        Observable.just(ShopPrefs.getId(activity))
                .map(new Function<String, String>() {
                    // Runs on the IO thread because of subscribeOn, so the blocking
                    // executeToEasyList call here is allowed. The page size reused here is the
                    // adapter's, which is 100.
                    @Override
                    public String apply(String shopId) throws Throwable {
                        // Only a shop id that is missing or empty starts the list request. The
                        // first shop returned is saved, so later refreshes skip this request.
                        if(TextUtils.isEmpty(shopId)){
                            EasyListResult shopResult = ShopApi.shopListRequest(activity, queueAdapter.getPageSize(), 1).executeToEasyList(Shop.class);
                            // A failed or empty list leaves shopId empty. The next step then turns
                            // that into a code -1 result with no data, and the user sees the
                            // add-shop prompt.
                            if(shopResult != null && shopResult.code == 0 && shopResult.list.size() > 0){
                                ShopPrefs.saveShop(activity, (Shop) shopResult.list.get(0));
                                shopId = ((Shop) shopResult.list.get(0)).getShopId();
                            }
                        }
                        return shopId;
                    }
                })
                .map(new Function<String, EasyObjectResult<Shop>>() {
                    // Turns the shop id into the shop's details, which include the queue list
                    // shown by the adapter.
                    @Override
                    public EasyObjectResult<Shop> apply(String shopId) throws Throwable {
                        if(!TextUtils.isEmpty(shopId)){
                            EasyObjectResult<Shop> shopResultObject = ShopApi.shopDetailRequest(activity, shopId, queueAdapter.getPageSize(), 1).executeToEasyObject(Shop.class);
                            if(shopResultObject != null && shopResultObject.code == 0){
                                return shopResultObject;
                            }
                        }
                        // Any failure in this step lands here: an empty id, a null result, or a
                        // nonzero code. The result carries null data, so showShopResult picks the
                        // add-shop branch whenever a user is logged in.
                        return new EasyObjectResult<Shop>(-1, "shopId is empty", null, null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EasyObjectResult<Shop>>() {
                    @Override
                    public void accept(EasyObjectResult<Shop> shopResultObject) throws Throwable {
                        showShopResult(shopResultObject, 1);
                    }
                }, new Consumer<Throwable>() {
                    // Exceptions thrown in either map step, such as network errors, are wrapped in
                    // the same shape of failure result. So both the error path and the success
                    // path go through showShopResult and update the UI the same way.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        showShopResult(new EasyObjectResult<Shop>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    /**
     * Every time the fragment becomes visible, it checks the connection and the login and then
     * reloads. Data is never refreshed while the device is offline or no user is logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(NetworkUtils.isConnected(activity)){
            // Passing false to getUser seems to mean "don't force a login here". The prompt leaves
            // the choice to the user, and the tap launches the login activity through
            // EasyTypeAction with request code 20051.
            if(UserManager.getUser(activity, false) == null){
                loadingLayout.b(getString(R.string.tips_login_first), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyTypeAction.startAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "", 20051);
                    }
                });
            } else {
                // Calls `a()` on the loading layout before refreshing, so a prompt left over from
                // an earlier state does not stay over the list.
                loadingLayout.a();
                onRefresh();
            }
        } else {
            loadingLayout.i(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }

        if(isActive && videoPlayView != null){
            videoPlayView.resume();
		}
        // The banner shows whenever no voice is saved. This check runs on every resume, so it
        // picks up changes made in VoiceSettingActivity.
        ViewBinder.setVisible(rootView, R.id.call_voice_empty, TextUtils.isEmpty(ShopPrefs.getVoice(activity)));
    }

    @Override
    public void onStart() {
        super.onStart();
        if(isActive && videoPlayView != null){
            videoPlayView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(isActive && videoPlayView != null){
            videoPlayView.stop();
        }
    }

    /**
     * The page size is set to 100 before any refresh. onRefresh passes it to both the shop list
     * and the shop detail requests.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoPlayView = ViewBinder.findView(view, R.id.call_video_play_view);
        loadingLayout = ViewBinder.findView(view, R.id.loading_layout);
        refreshLayout = ViewBinder.findView(view, R.id.refresh_layout);
        recyclerView = ViewBinder.findView(view, R.id.swipe_target);
        titleBar = ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.call_title);
        queueAdapter = new QueueReceiveAdapter(activity);
        queueAdapter.setPageSize(100);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(queueAdapter);
        refreshLayout.setOnRefreshListener(this);
        ViewBinder.setOnClickListener(view, R.id.call_voice_empty, this);
    }

    /**
     * Checks run in a fixed order: login first, then whether shop data exists, then whether the
     * queue list is non-empty. So a logged-out user always gets the login prompt, even when shop
     * data is present. notifyPosition is only forwarded to onLoadResult.
     */
    public void showShopResult(EasyObjectResult<Shop> shopResultObject, int notifyPosition){
        if(ActivityUtils.isFinishing(activity)){
            return;
        }
        // Each prompt branch clears both the refresh and the load-more spinners itself, because
        // onLoadResult is not called on these paths.
        if(UserManager.getUser(activity, false) == null){
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            loadingLayout.b(getString(R.string.tips_login_first), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, UserLoginActivity.class));
                }
            });
        } else if(shopResultObject.data == null){
            // A null data field covers every failure from onRefresh, including network errors, so
            // all of them show the add-shop prompt.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            loadingLayout.b(getString(R.string.shop_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, ShopAddActivity.class));
                }
            });
        } else if(shopResultObject.data.getQueueList() == null || shopResultObject.data.getQueueList().size() <= 0){
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
            loadingLayout.b(getString(R.string.queue_add_title), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, QueueAddActivity.class));
                }
            });
        } else {
            // The result code and message are forwarded here, even though this branch is reached
            // only when shop data is present. The retry listener starts a full onRefresh again.
            queueAdapter.onLoadResult(activity, loadingLayout, refreshLayout, recyclerView, shopResultObject.code, shopResultObject.message, shopResultObject.data.getQueueList(), notifyPosition, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }
    }

    /**
     * An inner class, so it can reach the fragment's videoPlayView, onRefresh and startActivity.
     * Its state lives as long as the adapter, which is created again each time the view is
     * created.
     */
    class QueueReceiveAdapter extends CommonAdapter<Queue>{

        /**
         * Keyed by queue id, it holds the most recent successful call for that queue. Calling the
         * same queue again replaces the entry, and a successful pass or confirm removes it.
         * Refreshes leave it unchanged, so the calling number stays after a reload.
         */
        Map<String, Receive> receives = new HashMap<>();
        // The clips of the sequence now playing, read by the single end-of-playback handler.
        List<String> playingVoices;
        // The player that already carries the end-of-playback handler.
        Object listenedPlayer;
        public QueueReceiveAdapter(EasyActivity activity) {
            super(activity, R.layout.call_item);
        }

        /**
         * Returns null both when the queue has no current call and when the map is null. Callers
         * treat null as "nothing is being called".
         */
        final Receive getReceive(String queueId){
            if(receives != null && receives.containsKey(queueId)){
                return receives.get(queueId);
            }
            return null;
        }

        final void removeReceive(String queueId){
            if(receives != null){
                receives.remove(queueId);
            }
        }

        final void putReceive(String queueId, Receive receive){
            if(receives != null){
                receives.put(queueId, receive);
            }
        }

        /**
         * Binds one queue row: the logo, the name, the waiting count, and the calling number if
         * there is one. It also wires the three action buttons. Each listener captures this row's
         * `queue` object.
         */
        @Override
        public void convert(ViewHolder holder, Queue queue, int position) {
            if(queue != null){
                // Only http and https logos are loaded from the queue itself. Any other value,
                // including an empty one, falls back to the shop logo saved in ShopPrefs.
                if(URLUtil.isNetworkUrl(queue.getQueueLogo())){
                    ImageLoader.with(activity).load(queue.getQueueLogo()).transform(new RoundedCornersTransformation(DensityUtils.dpToPx(activity, 5), 0)).into(holder.getView(R.id.call_item_logo));
                } else {
                    ImageLoader.with(activity).load(ShopPrefs.getLogo(activity)).transform(new RoundedCornersTransformation(DensityUtils.dpToPx(activity, 5), 0)).into(holder.getView(R.id.call_item_logo));
                }
                holder.setText(R.id.call_item_name, queue.getQueueName());
                // Replaces the three-character "{n}" placeholder in the string resource with the
                // waiting count in the action color. For a template with "{n}" at index 4,
                // characters 4 to 6 are replaced. The end index is start plus 3, the length of
                // "{n}".
                holder.setText(R.id.call_item_receive_queuing, new SpannableBuilder(activity.getString(R.string.receive_queuing)).replace(activity.getString(R.string.receive_queuing).indexOf("{n}"), activity.getString(R.string.receive_queuing).indexOf("{n}") + 3, new SpannableBuilder(queue.getQueuingQty() + "", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));
                // The calling label is set to INVISIBLE rather than GONE, so it keeps its space
                // and rows stay the same height whether or not a number is being called. Its text
                // is cleared because the holder may be reused from a row that showed a number.
                if(getReceive(queue.getQueueId()) == null){
                    holder.setVisibility(R.id.call_item_receive_calling, View.INVISIBLE);
                    holder.setText(R.id.call_item_receive_calling, "");
                } else {
                    holder.setVisibility(R.id.call_item_receive_calling, View.VISIBLE);
                    // Same placeholder substitution as above, but for the called number, drawn 1.5
                    // times larger in the action color.
                    holder.setText(R.id.call_item_receive_calling, new SpannableBuilder(activity.getString(R.string.receive_calling)).replace(activity.getString(R.string.receive_calling).indexOf("{n}"), activity.getString(R.string.receive_calling).indexOf("{n}") + 3, new SpannableBuilder(getReceive(queue.getQueueId()).getQueueNumber(), new RelativeSizeSpan(1.5f), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))));
                }
                holder.setOnClickListener(R.id.call_item_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling needs a saved voice, because the announcement is built from it.
                        // Without one, the user goes to voice settings and no request is sent.
                        if(TextUtils.isEmpty(ShopPrefs.getVoice(activity))){
                            startActivity(new Intent(activity, VoiceSettingActivity.class));
                            return;
                        }
                        // The waiting dialog stays up through the call request and the speech
                        // generation. On success it is hidden only in the speakList callback, and
                        // on failure in the error branches.
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        ReceiveRequests.callQueue(activity, queue.getQueueId()).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectResult<Receive>>() {
                            @Override
                            public void accept(EasyObjectResult<Receive> result) throws Throwable {
                                if(result.code == 0){
                                    // The call is stored before the redraw, so the row shows the
                                    // new number right away. speakList then reads the number back
                                    // through getReceive.
                                    QueueReceiveAdapter.this.putReceive(queue.getQueueId(), result.data);
                                    QueueReceiveAdapter.this.notifyDataSetChanged();
                                    // The clip list is built from the saved voice and the stored
                                    // call. The callback's list is what gets played, and the
                                    // dialog is dismissed and the message shown there even if that
                                    // list is empty.
                                    TtsHelper.speakList(activity, CallUtils.getReceiveVoices(activity, getReceive(queue.getQueueId())), new Consumer<List<String>>() {
                                        @Override
                                        public void accept(List<String> async) throws Throwable {
                                            LoadingDialogFragment.hide(activity);
                                            ToastUtils.show(activity, result.message);
                                            if(async != null && async.size() > 0){
                                                // Stopping and seeking to 0 cuts off any
                                                // announcement still playing, so a new call replaces
                                                // it instead of queueing behind it.
                                                videoPlayView.stop();
                                                videoPlayView.seekTo(0, true);
                                                // The shared field is replaced, not appended to. The
                                                // existing listener reads this field, so any clips
                                                // left from the previous call are dropped. The list
                                                // object from speakList is the one shortened as
                                                // clips finish.
                                                playingVoices = async;
                                                // The listener is added only when the player
                                                // instance changes. If it were added on every call,
                                                // each finished clip would remove more than one
                                                // entry and skip announcements.
                                                if(listenedPlayer != videoPlayView.getPlayer()){
                                                    listenedPlayer = videoPlayView.getPlayer();
                                                    videoPlayView.getPlayer().E(new Player.EventListener() {
                                                        @Override
                                                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                                            // Example: with clips [A, B, C], playing A ends, A
                                                            // is removed, and B starts. After C ends the list is
                                                            // empty and playback stops.
                                                            if(playbackState == Player.STATE_ENDED && playingVoices != null) {
                                                                // 删除已经播放的
                                                                if(playingVoices.size() > 0){
                                                                    playingVoices.remove(0);
                                                                }
                                                                if(playingVoices.size()>0) {
                                                                    // 播放
                                                                    videoPlayView.play(playingVoices.get(0));
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // Starts the first clip here. The listener removes
                                                // each clip only after it has finished, so the head
                                                // of the list is always the one playing.
                                                videoPlayView.play(async.get(0));
                                            }
                                        }
                                    });
                                } else {
                                    // A nonzero code from the call request leaves the stored call
                                    // and the row unchanged. It only dismisses the dialog and
                                    // shows the server message.
                                    LoadingDialogFragment.hide(activity);
                                    ToastUtils.show(activity, result.message);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.hide(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                            }
                        });
                    }
                });
                // Skips the current number by sending status "5" for the stored call. Without a
                // current call the button does nothing and no dialog appears.
                holder.setOnClickListener(R.id.call_item_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 过号
                        if(getReceive(queue.getQueueId()) == null){
                            return;
                        }
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        ReceiveRequests.receiveUpdate(activity, getReceive(queue.getQueueId()).getReceiveId(), "5").observeToEasyBase().subscribe(new Consumer<EasyBaseResult>() {
                            @Override
                            public void accept(EasyBaseResult result) throws Throwable {
                                LoadingDialogFragment.hide(activity);
                                ToastUtils.show(activity, result.message);
                                // The stored call is removed only on success. On failure, or on an
                                // error in the request, the calling number stays so the user can
                                // try again.
                                if(result.code == 0){
                                    removeReceive(queue.getQueueId());
                                    onRefresh();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.hide(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                            }
                        });
                    }
                });
                // Confirms the current number by sending status "4" for the stored call. The guard
                // and the success handling match the pass button.
                holder.setOnClickListener(R.id.call_item_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 确认
                        if(getReceive(queue.getQueueId()) == null){
                            return;
                        }
                        LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
                        ReceiveRequests.receiveUpdate(activity, getReceive(queue.getQueueId()).getReceiveId(), "4").observeToEasyBase().subscribe(new Consumer<EasyBaseResult>() {
                            @Override
                            public void accept(EasyBaseResult result) throws Throwable {
                                LoadingDialogFragment.hide(activity);
                                ToastUtils.show(activity, result.message);
                                // Removing the call hides the calling label. The refresh that
                                // follows reloads the queue counts from the server.
                                if(result.code == 0){
                                    removeReceive(queue.getQueueId());
                                    onRefresh();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Throwable {
                                LoadingDialogFragment.hide(activity);
                                ToastUtils.show(activity, throwable.getMessage());
                            }
                        });
                    }
                });
            }
        }
    }
}
