/*
 * Edits the text spoken when a ticket is called, previews it as speech and saves it, in a mode set
 * by the arguments. A non-empty call_snap keeps the text only in the local call_snap_voice
 * preference. Otherwise the text goes to the server through StoreHttpClient.voiceUpdate: an empty
 * queueId means the store-wide text, which is also cached through StoreUtils.setVoice, and a
 * non-empty one means one queue's text. Preview expands the text with CallUtils, turns it into
 * audio with TTSUtils and plays it through the inherited prepareAndPlayVoices.
 */
package cn.drabevex.queue.ui.voice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.android.feedback.FeedbackActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.PackageManagerUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.TTSUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

public class VoiceSettingFragment extends VideoPlayBaseFragment {
    protected RecyclerView recyclerView;
    protected EditText mEditText;
    protected CommonAdapter<String> adapter;
    protected String call_snap;
    protected String queueId;

    /**
     * Seeds the three argument keys with empty strings; VoiceSettingActivity's chained put calls
     * then overwrite them with the intent's values.
     */
    public VoiceSettingFragment() {
        put("call_snap", "");
        put("voice", "");
        put("queueId", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here so the click handlers below can see the mode: call_snap and queueId decide the
        // title, whether empty text may be saved, and where saving goes.
        call_snap = BundleUtils.getExtra(getArguments(), "call_snap", "");
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        recyclerView = ViewFindUtils.findView(view, R.id.voice_setting_voice_hot_list);
        mEditText = ViewFindUtils.findView(view, R.id.voice_setting_voice_content);
        mEditText.setText(BundleUtils.getExtra(getArguments(), "voice", ""));

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        // call_snap takes priority over queueId. For example, call_snap "1" with a queueId set
        // still shows the snap title, and both empty gives the general title.
        titleBar.setTitle(!TextUtils.isEmpty(call_snap) ? R.string.call_snap_setting_title : (!TextUtils.isEmpty(queueId) ? R.string.voice_setting_queue_title : R.string.voice_setting_general_title));
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Both tips carry a {nickname} placeholder, which is replaced with the scene-specific word
        // from StoreUtils.getQueueSceneString.
        ViewFindUtils.setText(view, R.id.voice_setting_voice_content_tips, activity.getString(R.string.voice_setting_voice_content_tips).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
        ViewFindUtils.setText(view, R.id.voice_setting_voice_insert_nick_tips, activity.getString(R.string.voice_setting_voice_insert_nick_tips).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));

        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_listen, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Voice parameters are read from StoreUtils at each click, so changes made in the
                // speaker settings apply to the next preview; the speaker is turned into a string
                // by concatenation.
                String speaker = StoreUtils.getSpeaker(activity) + "";
                int spd = StoreUtils.getSpd(activity);
                int pit = StoreUtils.getPit(activity);
                int vol = StoreUtils.getVol(activity);
                int dingdong = StoreUtils.getDingdong(activity);
                int rpt = StoreUtils.getRpt(activity);
                String call = mEditText.getText().toString();

                // Preview needs text in every mode. Empty text shows a notice and puts focus back
                // in the editor without making any request.
                if (TextUtils.isEmpty(call)) {
                    EasyAlertDialogFragment.newInstance().center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.voice_setting_voice_content_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                    mEditText.requestFocus();
                    return;
                }
                AppAgentUtils.onEvent(activity, "VOICE_SETTING", "LISTEN");
                // The loading dialog stays until the TTS callback dismisses it; if no audio parts
                // come back, nothing plays.
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                // Preview with a sample nickname and ticket number
                List<String> receiveVoiceList = CallUtils.getReceiveVoiceList(call, "张三", "A101", dingdong, rpt);
                TTSUtils.requestVoices(activity, receiveVoiceList, speaker, spd, pit, vol, new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> voices) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        if (voices != null && voices.size() > 0) {
                            prepareAndPlayVoices(voices);
                        }
                    }
                });
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppAgentUtils.onEvent(activity, "VOICE_SETTING", "FEEDBACK");
                activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra("title", "投诉举报").putExtra("tag", "投诉举报"));
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String call = mEditText.getText().toString();
                // Empty text is refused only when no queueId is set. A queue's text may therefore
                // be saved empty, while the store-wide and call-snap texts may not.
                if (TextUtils.isEmpty(queueId) && TextUtils.isEmpty(call)) {
                    EasyAlertDialogFragment.newInstance().center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.voice_setting_voice_content_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                    mEditText.requestFocus();
                    return;
                }

                // Call-snap mode stores the text on the device only and closes with RESULT_OK. No
                // server request is made, and the splash screen reads this preference again in
                // onResume.
                if (!TextUtils.isEmpty(call_snap)) {
                    PreferencesUtils.set(activity, "call_snap_voice", call);
                    activity.setResult(Activity.RESULT_OK);
                    activity.onBackClick();
                    return;
                }

                AppAgentUtils.onEvent(activity, "VOICE_SETTING", "SAVE");
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_updating).show(activity);

                String storeId = StoreUtils.getStoreId(activity);
                // Only the store id, queueId and text are filled in; the other six arguments are
                // sent as empty strings.
                StoreHttpClient.voiceUpdate(activity, storeId, queueId, call, "", "", "", "", "", "").observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 means success. Only the store-wide text is cached locally, since
                        // the splash screen shows StoreUtils.getVoice; a queue's text leaves that
                        // cache untouched. Any other code keeps the screen open and shows the
                        // server message.
                        if (event.code == 0) {
                            if (TextUtils.isEmpty(queueId)) {
                                StoreUtils.setVoice(activity, call);
                            }
                            ToastUtils.show(activity, event.message);
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        } else {
                            ToastUtils.show(activity, event.message);
                            LogUtils.e(event.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request also closes the loading dialog. The screen stays open
                        // with the error message, so the user can retry.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                        LogUtils.e(throwable, throwable.getMessage());
                    }
                });
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_voice_insert_number, v -> {
            AppAgentUtils.onEvent(activity, "VOICE_SETTING", "VOICE_SETTING_VOICE_INSERT_NUMBER");
            String text = activity.getString(R.string.voice_setting_voice_insert_number);
            // Inserts the token at the cursor. getSelectionStart is -1 without a cursor, and a
            // cursor at the end equals the length; both cases append. For example, with "abc" and
            // the cursor after "a", the token goes in at index 1. Only the start is used, so a
            // selected range is kept rather than replaced.
            int start = mEditText.getSelectionStart();
            Editable editable = mEditText.getEditableText();
            if (start < 0 || start >= editable.length()) {
                editable.append(text);
            } else {
                editable.insert(start, text);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.voice_setting_voice_insert_nick, v -> {
            AppAgentUtils.onEvent(activity, "VOICE_SETTING", "VOICE_SETTING_VOICE_INSERT_NICK");
            String text = activity.getString(R.string.voice_setting_voice_insert_nick);
            // Same cursor rule as the number token above.
            int start = mEditText.getSelectionStart();
            Editable editable = mEditText.getEditableText();
            if (start < 0 || start >= editable.length()) {
                editable.append(text);
            } else {
                editable.insert(start, text);
            }
        });

        adapter = new CommonAdapter<String>(activity, R.layout.voice_setting_hot_list_item) {
            // Index of the highlighted row, -1 for none. It is held in the adapter so only one
            // radio is selected at a time.
            int selectedPosition = -1;

            @Override
            public void convert(ViewHolder holder, final String item, final int i) {
                holder.setSelected(R.id.voice_setting_hot_list_item_radio, selectedPosition == i);
                holder.setText(R.id.voice_setting_hot_list_item_title, item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // notifyDataSetChanged rebinds every row, so the earlier radio is cleared.
                        // setText then replaces the whole editor text with the chosen row,
                        // dropping any edits.
                        selectedPosition = i;
                        notifyDataSetChanged();
                        mEditText.setText(item);
                    }
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // Loaded after the adapter is attached. A failure is only logged; the list stays empty
        // while typing, preview and saving still work.
        StoreHttpClient.voiceHotList(activity).observeToEasyList(String.class).subscribe(new Consumer<EasyListEvent<String>>() {
            @Override
            public void accept(EasyListEvent<String> event) throws Throwable {
                adapter.setItems(event.list);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LogUtils.e(throwable, throwable.getMessage());
            }
        });

        // The feedback entry is shown only when the UMENG_CHANNEL manifest metadata matches one
        // channel name, ignoring case; otherwise it stays hidden.
        ViewFindUtils.setVisible(view, R.id.voice_setting_feedback, "huawei".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(activity, "UMENG_CHANNEL")));

        activity.setNavigationBar(Color.WHITE, null, null);
    }
}
