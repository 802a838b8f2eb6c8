/*
 * Lets the user choose a speaker, adjust speed, pitch and volume, pick a radio option, preview the
 * voice and save the settings for the current shop. onViewCreated fills the controls from the
 * values stored in ShopManager and wires one click handler for three buttons. Listen sends the
 * chosen values to TtsPlayer and plays the returned URL in the embedded player. Save sends the
 * values to ShopApi; after a success code it writes them back to ShopManager and finishes the
 * activity with RESULT_OK. The speakerName field links the picker dialog to both actions. The
 * lifecycle callbacks pass pause, resume, start, stop and release on to the player.
 */
package cn.drabevex.queue.ui.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import cn.drabevex.android.user.UserManager;
import cn.drabevex.android.user.UserVipInfoActivity;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.shop.ShopApi;
import cn.drabevex.queue.ui.shop.ShopManager;
import cn.drabevex.queue.ui.tts.TtsPlayer;

import com.yuanhang.easyandroid.EasyConfig;
import com.yuanhang.easyandroid.EasyFragment;
import com.yuanhang.easyandroid.bind.ViewBinder;
import com.yuanhang.easyandroid.dialog.EasyAlertDialogFragment;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.helper.ClickUtils;
import com.yuanhang.easyandroid.helper.LogUtils;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.http.model.ApiResult;
import com.yuanhang.easyandroid.util.res.ResourceUtils;
import com.yuanhang.easyandroid.util.umeng.UmengAgent;
import com.yuanhang.easyandroid.util.umeng.UmengAnalytics;
import com.yuanhang.easyandroid.video.VideoPlayView;
import com.yuanhang.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class VoiceSpeakerSettingFragment extends EasyFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Plays the preview audio URL; the lifecycle callbacks below keep it in step with the
     * fragment.
     */
    private VideoPlayView videoPlayView;
    /**
     * Selection is set by child position at startup, but Save reads the checked child's tag as an
     * integer.
     */
    private RadioGroup radioGroup;
    private AppCompatSeekBar speedSeekBar;
    private AppCompatSeekBar pitchSeekBar;
    private AppCompatSeekBar volumeSeekBar;
    /**
     * Stays null until a dialog item is picked; while it is empty, listen and save use
     * ShopManager's default speaker.
     */
    private String speakerName;

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps so one burst cannot open two dialogs or send two requests.
        if(ClickUtils.isFastClick()) {
            return;
        }

        if(v.getId() == R.id.voice_speaker_setting_speaker) {
            UmengAnalytics.onEvent(activity, "VOICE_SPEAKER_SETTING", "VOICE_SPEAKER_SETTING_SPEAKER");
            // values and labels are parallel lists: position i pairs a stored speaker value with
            // its displayed label, so a new speaker must be added to both at the same position.
            List<CharSequence> values = new ArrayList<>();
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_0));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_1));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_3));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_4));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_5));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_5118));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_5003));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_106));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_103));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_111));
            values.add(getString(R.string.voice_speaker_setting_speaker_val_baidu_110));

            List<CharSequence> labels = new ArrayList<>();
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_0));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_1));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_3));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_4));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_5));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_5118));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_5003));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_106));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_103));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_111));
            labels.add(getString(R.string.voice_speaker_setting_speaker_baidu_110));

            EasyAlertDialogFragment.newInstance().title(R.string.voice_speaker_setting_speaker).items(labels, new EasyAlertDialogFragment.OnItemClickListener() {
                @Override
                public void onItemClick(EasyAlertDialogFragment fragment, int item) {
                    // Logs the same event a second time, so opening the dialog and picking an item
                    // records two events.
                    UmengAnalytics.onEvent(activity, "VOICE_SPEAKER_SETTING", "VOICE_SPEAKER_SETTING_SPEAKER");
                    // For example, picking item 2 stores the baidu_3 value string here and shows
                    // the baidu_3 label on the button; nothing is persisted until Save succeeds.
                    speakerName = values.get(item).toString();
                    CharSequence label = labels.get(item);
                    ViewBinder.setText(rootView, R.id.voice_speaker_setting_speaker, label);
                }
            }).show(activity);
        }

        if(v.getId() == R.id.voice_speaker_setting_listen) {
            UmengAnalytics.onEvent(activity, "VOICE_SPEAKER_SETTING", "LISTEN");
            // Unless free mode is on, a non-VIP user gets a notice and the VIP info screen, and no
            // audio is requested.
            if(!EasyConfig.isFreeMode(activity) && !UserManager.isVip(activity)) {
                ToastUtils.show(activity, R.string.shop_tips_not_vip);
                startActivity(new Intent(activity, UserVipInfoActivity.class));
                return;
            }
            // The preview passes the app name where Save passes the shop name.
            String shopName = getString(R.string.app_name);
            String speaker = TextUtils.isEmpty(speakerName) ? ShopManager.getDefaultSpeaker(activity) : speakerName;
            // Progress values are passed as-is; their range comes from the seekbars in the layout.
            int speed = speedSeekBar.getProgress();
            int pitch = pitchSeekBar.getProgress();
            int volume = volumeSeekBar.getProgress();
            // The loading dialog stays up until the callback dismisses it.
            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
            TtsPlayer.play(activity, shopName, speaker, speed, pitch, volume, new Consumer<String>() {
                @Override
                public void accept(String url) throws Throwable {
                    LoadingDialogFragment.dismissDialog(activity);
                    // An empty URL only closes the dialog. Otherwise the player is stopped and
                    // rewound to 0 so each preview plays from the start.
                    if(!TextUtils.isEmpty(url)) {
                        videoPlayView.stop();
                        videoPlayView.seekTo(0, true);
                        videoPlayView.play(url);
                    }
                }
            });
        }

        if(v.getId() == R.id.voice_speaker_setting_save) {
            UmengAnalytics.onEvent(activity, "VOICE_SPEAKER_SETTING", "SAVE");
            // Uses the same VIP gate as Listen; a blocked user's values are not sent.
            if(!EasyConfig.isFreeMode(activity) && !UserManager.isVip(activity)) {
                ToastUtils.show(activity, R.string.shop_tips_not_vip);
                startActivity(new Intent(activity, UserVipInfoActivity.class));
                return;
            }
            String shopName = ShopManager.getShopName(activity);
            // Concatenating with "" always yields a String; a null id would become the text
            // "null". The activity only opens this screen when the id is non-empty.
            String shopId = "" + ShopManager.getShopId(activity);
            String speaker = TextUtils.isEmpty(speakerName) ? ShopManager.getDefaultSpeaker(activity) : speakerName;
            int speed = speedSeekBar.getProgress();
            int pitch = pitchSeekBar.getProgress();
            int volume = volumeSeekBar.getProgress();
            // Needs a checked button whose tag is a number; onViewCreated checks one at startup,
            // so a button is normally selected.
            int index = Integer.parseInt(ViewBinder.getView(rootView, radioGroup.getCheckedRadioButtonId()).getTag().toString());

            LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
            // Uses the success consumer for any server reply and the error consumer for a thrown
            // failure.
            ShopApi.saveVoiceSetting(activity, shopId, shopName, speaker, speed, pitch, volume, index).observeToEasyBase().subscribe(new Consumer<ApiResult>() {
                @Override
                public void accept(@NonNull ApiResult result) throws Throwable {
                    LoadingDialogFragment.dismissDialog(activity);
                    // Code 0 means the server accepted the settings; only then are they written
                    // locally.
                    if(result.code == 0) {
                        // Stores the radio index with setSpeaker and the speaker value string with
                        // setSpeakerName.
                        ShopManager.setSpeaker(activity, index);
                        ShopManager.setSpeakerName(activity, speaker);
                        ShopManager.setSpeed(activity, speed);
                        ShopManager.setPitch(activity, pitch);
                        ShopManager.setVolume(activity, volume);
                        // Appending "" shows "null" rather than failing if the message is missing.
                        ToastUtils.showText(activity, result.message + "");
                        // RESULT_OK tells the calling screen that the settings changed.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        // On a non-zero code the screen stays open with the user's values still in
                        // place.
                        ToastUtils.showText(activity, result.message);
                        LogUtils.log(result.message + "");
                    }

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Throwable {
                    // Closes the dialog and shows the error message; nothing is stored.
                    LoadingDialogFragment.dismissDialog(activity);
                    ToastUtils.showText(activity, throwable.getMessage());
                    LogUtils.log(throwable.getMessage() + "");
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all binding happens in onViewCreated.
        return inflater.inflate(R.layout.voice_speaker_setting_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UmengAgent.onDestroy(activity);
        // Both the initialized flag and the null check must pass before the player is touched, as
        // in every lifecycle callback here.
        if(initialized) {
            if(videoPlayView != null) {
                // Release comes last, after the stop call that onStop already made.
                videoPlayView.release();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(initialized) {
            if(videoPlayView != null) {
                videoPlayView.pause();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar.getId() == R.id.voice_speaker_setting_spd_seekbar) {
            ViewBinder.setText(rootView, R.id.voice_speaker_setting_spd, activity.getString(R.string.voice_speaker_setting_spd) + "(" + progress + ")");
        }
        if(seekBar.getId() == R.id.voice_speaker_setting_pit_seekbar) {
            ViewBinder.setText(rootView, R.id.voice_speaker_setting_pit, activity.getString(R.string.voice_speaker_setting_pit) + "(" + progress + ")");
        }
        if(seekBar.getId() == R.id.voice_speaker_setting_vol_seekbar) {
            ViewBinder.setText(rootView, R.id.voice_speaker_setting_vol, activity.getString(R.string.voice_speaker_setting_vol) + "(" + progress + ")");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(initialized) {
            if(videoPlayView != null) {
                videoPlayView.resume();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(initialized) {
            if(videoPlayView != null) {
                videoPlayView.start();
            }
        }
    }

    /**
     * Intentionally empty; labels update through onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        super.onStop();
        if(initialized) {
            if(videoPlayView != null) {
                videoPlayView.stop();
            }
        }
    }

    /**
     * Intentionally empty, like onStartTrackingTouch.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoPlayView = (VideoPlayView) ViewBinder.findView(view, R.id.voice_speaker_setting_play_view);
        TitleBar titleBar = (TitleBar) ViewBinder.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.voice_speaker_setting_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        radioGroup = (RadioGroup) ViewBinder.findView(view, R.id.voice_speaker_setting_rpt);
        // Assumes the stored index is a valid child position; getChildAt returns null for an index
        // out of range.
        RadioButton rb = (RadioButton) radioGroup.getChildAt(ShopManager.getSpeakerIndex(activity));
        rb.setChecked(true);
        speedSeekBar = (AppCompatSeekBar) ViewBinder.findView(view, R.id.voice_speaker_setting_spd_seekbar);
        // The listener is set before setProgress so the stored value reaches the label. This only
        // happens when the value differs from the bar's current progress.
        speedSeekBar.setOnSeekBarChangeListener(this);
        speedSeekBar.setProgress(ShopManager.getSpeed(activity));
        pitchSeekBar = (AppCompatSeekBar) ViewBinder.findView(view, R.id.voice_speaker_setting_pit_seekbar);
        pitchSeekBar.setOnSeekBarChangeListener(this);
        pitchSeekBar.setProgress(ShopManager.getPitch(activity));
        volumeSeekBar = (AppCompatSeekBar) ViewBinder.findView(view, R.id.voice_speaker_setting_vol_seekbar);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setProgress(ShopManager.getVolume(activity));
        // The stored default speaker must match the suffix of a label resource name, because the
        // button text is looked up by that composed name.
        ViewBinder.setTextString(view, R.id.voice_speaker_setting_speaker, ResourceUtils.getStringByName(activity, "voice_speaker_setting_speaker_" + ShopManager.getDefaultSpeaker(activity)));
        // All three buttons share onClick, which branches on the view id.
        ViewBinder.setOnClickListener(view, R.id.voice_speaker_setting_speaker, this);
        ViewBinder.setOnClickListener(view, R.id.voice_speaker_setting_listen, this);
        ViewBinder.setOnClickListener(view, R.id.voice_speaker_setting_save, this);
    }
}
