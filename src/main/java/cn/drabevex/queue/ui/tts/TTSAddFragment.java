/*
 * Lets a signed-in user type a text, hear it spoken with the stored speech settings, and save it
 * to the server. The listen and save buttons read the same input field and the same StoreUtils
 * settings (speaker, speed, pitch, volume). Listening hands the text to TTSUtils.requestVoices and
 * plays the returned files through the inherited prepareAndPlayVoices. Saving posts through
 * TTSHttpClient.add and closes the screen with RESULT_OK on success. A list of suggested texts is
 * loaded from StoreHttpClient; tapping one marks it and copies it into the input.
 */
package cn.drabevex.queue.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.PackageManagerUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.store.StoreHttpClient;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class TTSAddFragment extends VideoPlayBaseFragment {
    /**
     * Shows the suggested texts; it gets its adapter and layout manager near the end of
     * onViewCreated.
     */
    protected RecyclerView recyclerView;
    protected CommonAdapter<String> adapter;
    /**
     * The one input read by listen and save and written by taps on suggestion rows.
     */
    protected EditText mEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tts_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = ViewFindUtils.findView(view, R.id.tts_add_hot_list);
        mEditText = ViewFindUtils.findView(view, R.id.tts_add_input);

        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.tts_add_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Listen: it checks the text, shows a waiting dialog and synthesizes the text with the
        // current settings, so what is heard matches what save would store.
        ViewFindUtils.setOnClickListener(view, R.id.tts_add_listen, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String speaker = "" + StoreUtils.getSpeaker(activity);
                int spd = StoreUtils.getSpd(activity);
                int pit = StoreUtils.getPit(activity);
                int vol = StoreUtils.getVol(activity);
                String text = mEditText.getText().toString();
                // An empty input gets a notice dialog and focus back on the field, and no request
                // is sent.
                if (TextUtils.isEmpty(text)) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.tts_add_input_hint).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                    mEditText.requestFocus();
                    return;
                }
                AppAgentUtils.onEvent(activity, "TTS_ADD", "LISTEN");
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                // requestVoices takes a list, so the single text is wrapped as a one-item list.
                List<String> items = new ArrayList<>();
                if (!TextUtils.isEmpty(text)) {
                    items.add(text);
                }
                // The callback first dismisses the waiting dialog, so it closes even when no files
                // come back.
                TTSUtils.requestVoices(activity, items, speaker, spd, pit, vol, new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> files) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // A null or empty result plays nothing and shows no message.
                        if (files != null && files.size() > 0) {
                            prepareAndPlayVoices(files);
                        }
                    }
                });
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.tts_add_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppAgentUtils.onEvent(activity, "TTS_ADD", "FEEDBACK");
                activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra("title", "投诉举报").putExtra("tag", "投诉举报"));
            }
        });

        // Save: it sends the text with the speech settings that are current when tapped, and the
        // server normalizes them through TTSHttpClient.add.
        ViewFindUtils.setOnClickListener(view, R.id.tts_add_save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = mEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.tts_add_input_hint).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                    mEditText.requestFocus();
                    return;
                }
                AppAgentUtils.onEvent(activity, "TTS_ADD", "SAVE");
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
                String speaker = "" + StoreUtils.getSpeaker(activity);
                int spd = StoreUtils.getSpd(activity);
                int pit = StoreUtils.getPit(activity);
                int vol = StoreUtils.getVol(activity);
                // Both the result and the error consumer dismiss the loading dialog first, so it
                // never stays on screen whichever way the request ends.
                TTSHttpClient.add(activity, text, speaker, spd, pit, vol).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        // Code 0 means saved: the server's message is shown, RESULT_OK tells the
                        // caller the list changed, and the screen closes. Any other code keeps the
                        // screen and the typed text so the user can retry.
                        if (event.code == 0) {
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
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                        LogUtils.e(throwable, throwable.getMessage());
                    }
                });
            }
        });

        // Adapter for the suggestion rows; it keeps a single selection so that only one row shows
        // its radio as checked.
        adapter = new CommonAdapter<String>(activity, R.layout.voice_setting_hot_list_item) {
            // -1 means no row is chosen yet, so every radio starts unchecked.
            int selectedPosition = -1;
            @Override
            public void convert(ViewHolder holder, final String item, final int i) {
                // Each bind compares its own position with the stored one, so after a tap only the
                // tapped row shows selected.
                holder.setSelected(R.id.voice_setting_hot_list_item_radio, selectedPosition == i);
                holder.setText(R.id.voice_setting_hot_list_item_title, item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time is stored, and notifyDataSetChanged
                        // rebinds every row so the old selection clears.
                        selectedPosition = i;
                        notifyDataSetChanged();
                        // Copying the row text into the input makes listen and save act on the
                        // chosen suggestion, which the user may still edit.
                        mEditText.setText(item);
                    }
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Nested scrolling is turned off for this list, so it does not take part in nested
        // scrolling with its parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // The suggestions load once per view creation and replace the adapter's items with the
        // returned strings.
        StoreHttpClient.ttsHotList(activity).observeToEasyList(String.class).subscribe(new Consumer<EasyListEvent<String>>() {
            @Override
            public void accept(EasyListEvent<String> event) throws Throwable {
                adapter.setItems(event.list);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // A failed load is only logged, so the suggestion list stays empty and the input
                // still works.
                LogUtils.e(throwable, throwable.getMessage());
            }
        });

        // The complaint entry is only shown on the huawei channel
        ViewFindUtils.setVisible(view, R.id.tts_add_feedback, "huawei".equalsIgnoreCase(PackageManagerUtils.getMetaDataValue(activity, "UMENG_CHANNEL")));

        activity.setNavigationBar(Color.WHITE, null, null);
    }
}
