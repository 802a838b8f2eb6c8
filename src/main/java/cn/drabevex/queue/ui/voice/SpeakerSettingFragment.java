/*
 * Edits the store's voice settings: a repeat choice, speed, pitch and volume bars, a dingdong
 * switch, and the speaker picked in SpeakerChooseActivity. The controls start from the values in
 * StoreUtils. The listen button synthesizes the test phrase with the current, unsaved control
 * values and plays it through the base class player. Save sends every value to the server through
 * StoreHttpClient.voiceUpdate; only when the reply code is 0 does it copy them into StoreUtils and
 * close with RESULT_OK. The chosen speaker comes back through onActivityResult into the speaker
 * and speakerName fields, which listen and save read.
 */
package cn.drabevex.queue.ui.voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import cn.drabevex.android.feedback.FeedbackActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.PackageManagerUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.TTSUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * <pre>
 *     desc   : 参数设置
 * </pre>
 */
public class SpeakerSettingFragment extends VideoPlayBaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Request code passed when starting the chooser and checked in onActivityResult before its
     * extras are read.
     */
    public static final int REQUEST_CODE_CHOOSE_SPEAKER = 1309;
    protected RadioGroup rptRadioGroup;
    protected AppCompatSeekBar spdSeekBar;
    protected AppCompatSeekBar pitSeekBar;
    protected AppCompatSeekBar volSeekBar;
    protected SwitchCompat dingdongSwitch;
    /**
     * Pending speaker choice. It is loaded from StoreUtils at the end of onViewCreated and
     * replaced by the chooser result; listen and save fall back to the stored speaker when it is
     * empty.
     */
    protected String speaker;
    protected String speakerName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speaker_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.speaker_setting_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        rptRadioGroup = ViewFindUtils.findView(view, R.id.speaker_setting_rpt);
        ((RadioButton) rptRadioGroup.getChildAt(StoreUtils.getRpt(activity))).setChecked(true);
        spdSeekBar = ViewFindUtils.findView(view, R.id.speaker_setting_spd_seekbar);
        // The listener is set before setProgress, so loading a stored value that differs from the
        // bar's current progress also updates the label through onProgressChanged.
        spdSeekBar.setOnSeekBarChangeListener(this);
        spdSeekBar.setProgress(StoreUtils.getSpd(activity));
        pitSeekBar = ViewFindUtils.findView(view, R.id.speaker_setting_pit_seekbar);
        pitSeekBar.setOnSeekBarChangeListener(this);
        pitSeekBar.setProgress(StoreUtils.getPit(activity));
        volSeekBar = ViewFindUtils.findView(view, R.id.speaker_setting_vol_seekbar);
        volSeekBar.setOnSeekBarChangeListener(this);
        volSeekBar.setProgress(StoreUtils.getVol(activity));
        dingdongSwitch = ViewFindUtils.findView(view, R.id.speaker_setting_dingdong_switch);
        // Unlike the other settings, dingdong is written to StoreUtils as soon as it toggles, not
        // on save. Because the listener is attached before setChecked, loading the state can write
        // the same value back.
        dingdongSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StoreUtils.setDingdong(activity, isChecked ? 1 : 0);
            }
        });
        dingdongSwitch.setChecked(StoreUtils.getDingdong(activity) == 1);
        ViewFindUtils.setOnClickListener(view, R.id.speaker_setting_speaker, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "SPEAKER_SETTING", "SPEAKER");
                // Started through the host activity; the result is matched by
                // REQUEST_CODE_CHOOSE_SPEAKER in onActivityResult.
                activity.startActivityForResult(new Intent(activity, SpeakerChooseActivity.class), REQUEST_CODE_CHOOSE_SPEAKER);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.speaker_setting_listen, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "SPEAKER_SETTING", "LISTEN");
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                String speaker = TextUtils.isEmpty(SpeakerSettingFragment.this.speaker) ? StoreUtils.getSpeaker(activity) : SpeakerSettingFragment.this.speaker;
                int spd = spdSeekBar.getProgress();
                int pit = pitSeekBar.getProgress();
                int vol = volSeekBar.getProgress();
                int dingdong = dingdongSwitch.isChecked() ? 1 : 0;
                // The repeat value is the tag of the checked radio button, looked up from the root
                // view and parsed as an int.
                int rpt = Integer.parseInt(ViewFindUtils.getTag(view, rptRadioGroup.getCheckedRadioButtonId()).toString());
                String test = activity.getString(R.string.speaker_setting_test);
                // Dingdong and repeat go to the phrase builder so the preview follows those
                // settings; speed, pitch and volume go to the synthesis request.
                List<String> testList = CallUtils.getReceiveVoiceList(test, dingdong, rpt);
                TTSUtils.requestVoices(activity, testList, speaker, spd, pit, vol, new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> list) throws Throwable {
                        // The loading dialog closes when voices arrive; a null or empty list plays
                        // nothing.
                        LoadingDialogFragment.dismissCurrent(activity);
                        if (list != null && list.size() > 0) {
                            prepareAndPlayVoices(list);
                        }
                    }
                });
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.speaker_setting_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "SPEAKER_SETTING", "FEEDBACK");
                activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra("title", "投诉举报").putExtra("tag", "投诉举报"));
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.speaker_setting_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "SPEAKER_SETTING", "SAVE");
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);
                String storeId = StoreUtils.getStoreId(activity);
                String speaker = TextUtils.isEmpty(SpeakerSettingFragment.this.speaker) ? StoreUtils.getSpeaker(activity) : SpeakerSettingFragment.this.speaker;
                int spd = spdSeekBar.getProgress();
                int pit = pitSeekBar.getProgress();
                int vol = volSeekBar.getProgress();
                int dingdong = dingdongSwitch.isChecked() ? 1 : 0;
                int rpt = Integer.parseInt(ViewFindUtils.getTag(view, rptRadioGroup.getCheckedRadioButtonId()).toString());
                // The two empty strings fill the third and fourth parameters; the remaining values
                // are sent as strings in the order speaker, speed, pitch, volume, dingdong,
                // repeat.
                StoreHttpClient.voiceUpdate(activity, storeId, "", "", speaker + "", spd + "", pit + "", vol + "", dingdong + "", rpt + "").observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 means saved. Only then are repeat, speaker, speaker name, speed,
                        // pitch and volume copied locally; dingdong is already stored. The caller
                        // then gets RESULT_OK and the screen closes.
                        if (event.code == 0) {
                            StoreUtils.setRpt(activity, rpt);
                            StoreUtils.setSpeaker(activity, speaker);
                            StoreUtils.setSpeakerName(activity, speakerName);
                            StoreUtils.setSpd(activity, spd);
                            StoreUtils.setPit(activity, pit);
                            StoreUtils.setVol(activity, vol);
                            ToastUtils.show(activity, event.message);
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        } else {
                            // On a non-zero code the message is shown and logged, nothing is
                            // stored locally, and the screen stays open.
                            ToastUtils.show(activity, event.message);
                            LogUtils.e(event.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A request failure is handled like a rejected save: the dialog closes,
                        // the message is shown and logged, and local values are unchanged.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                        LogUtils.e(throwable, throwable.getMessage());
                    }
                });
            }
        });

        // The fields are initialized after the click handlers are set up; the speaker row shows
        // the name followed by >.
        speaker = StoreUtils.getSpeaker(activity);
        speakerName = StoreUtils.getSpeakerName(activity);
        ViewFindUtils.setText(view, R.id.speaker_setting_speaker, speakerName + ">");
        // The feedback entry is shown only when the channel metadata equals one fixed value,
        // ignoring case; a missing value compares false.
        ViewFindUtils.setVisible(view, R.id.speaker_setting_feedback, "huawei".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(activity, "UMENG_CHANNEL")));
        activity.setNavigationBar(Color.WHITE, null, null);
    }

    /**
     * Updates the label of the bar that moved; for example, speed progress 7 gives the speed label
     * followed by (7). It runs for user and programmatic changes alike.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.speaker_setting_spd_seekbar) {
            ViewFindUtils.setText(view, R.id.speaker_setting_spd, activity.getString(R.string.speaker_setting_spd) + "(" + progress + ")");
        }
        if (seekBar.getId() == R.id.speaker_setting_pit_seekbar) {
            ViewFindUtils.setText(view, R.id.speaker_setting_pit, activity.getString(R.string.speaker_setting_pit) + "(" + progress + ")");
        }
        if (seekBar.getId() == R.id.speaker_setting_vol_seekbar) {
            ViewFindUtils.setText(view, R.id.speaker_setting_vol, activity.getString(R.string.speaker_setting_vol) + "(" + progress + ")");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code replaces the pending speaker. The extras default
        // to empty strings, and the label is refreshed while the new values wait for save.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_SPEAKER) {
            speaker = BundleUtils.getExtra(data, "speaker", "");
            speakerName = BundleUtils.getExtra(data, "speakerName", "");
            ViewFindUtils.setText(view, R.id.speaker_setting_speaker, speakerName + ">");
        }
    }
}
