/*
 * Screen for typing a call code on an on-screen keypad of letters and digits, then announcing it
 * by speech and, when a store id is saved, also posting it to the server. onViewCreated routes
 * every key to onClick. onClick handles editing keys by the tapped view's tag, and the voice,
 * submit and empty-voice buttons by view id. The announcement template lives in call_snap_voice:
 * it is read from preferences when the view is created and reread after VoiceSettingActivity
 * returns RESULT_OK. Submit refuses to announce while that template is empty. Otherwise it builds
 * a play list with CallUtils, turns it into audio with TTSUtils and hands the result to
 * prepareAndPlayVoices.
 */
package cn.drabevex.queue.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import cn.drabevex.android.user.UserBaseHttpClient;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.TTSUtils;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

public class CallSnapFragment extends VideoPlayBaseFragment implements View.OnClickListener {

    /**
     * Request code for every launch of VoiceSettingActivity from this screen; onActivityResult
     * reacts only to this code, so results for any other code are passed to super and otherwise
     * ignored.
     */
    public static final int REQUEST_CODE_SETTING_VOICE_SNAP = 1201;

    protected TitleBar mTitleBar;

    /**
     * Shows the code being typed; it is changed only through the keypad handlers in onClick.
     */
    protected TextView mInputValue;
    /**
     * The two keypad grids; the "switch" key flips both at once, so if the layout starts with one
     * shown and one gone, exactly one is visible at any time.
     */
    protected GridLayout grid1;
    protected GridLayout grid2;

    /**
     * Announcement template; an empty string means not configured, which shows the empty-voice
     * hint and makes submit open the settings screen instead of announcing.
     */
    protected String call_snap_voice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_fragment_snap, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.call_snap_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        mInputValue = ViewFindUtils.findView(view, R.id.call_snap_input_value);
        // Keeps the system keyboard from opening when the field gets focus, so only the keypad
        // buttons edit the text.
        mInputValue.setShowSoftInputOnFocus(false);
        grid1 = ViewFindUtils.findView(view, R.id.call_snap_grid_1);
        grid2 = ViewFindUtils.findView(view, R.id.call_snap_grid_2);

        // An empty default means a first run with no saved template counts as unconfigured.
        call_snap_voice = PreferencesUtils.get(activity, "call_snap_voice", "");
        ViewFindUtils.setText(view, R.id.call_snap_voice_value, call_snap_voice);
        // onClick decides what most keys do from their view tag, not their id, so a new key needs
        // both a listener here and a tag in the layout; a listed view without a tag only runs the
        // id-checked branches.
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_voice_value, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_2, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_3, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_4, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_5, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_6, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_7, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_8, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_9, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_0, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_a, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_b, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_c, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_d, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_e, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_f, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_g, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_h, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_i, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_j, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_k, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_l, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_m, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_n, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_o, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_p, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_q, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_r, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_s, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_t, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_u, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_v, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_w, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_x, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_y, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_z, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_clear1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_del1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_prev1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_next1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_switch1, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_switch2, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_button_submit, this);
        ViewFindUtils.setOnClickListener(view, R.id.call_snap_voice_empty, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint shows only when a user is logged in and no template is set; it is recomputed on
        // every resume, not when call_snap_voice changes in onActivityResult.
        ViewFindUtils.setVisible(view, R.id.call_snap_voice_empty, UserBaseUtils.getCurUser(activity, false) != null && TextUtils.isEmpty(call_snap_voice));
    }

    @Override
    public void onClick(final View view) {
        // Taps that ClickUtils counts as too fast are dropped whole, so no branch below runs for
        // them.
        if (!ClickUtils.isFastClick()) {
            // The id checks and the tag check are separate ifs, not an else chain, so a view with
            // a matching id and a tag runs both actions.
            if (view.getId() == R.id.call_snap_voice_value) {
                AppAgentUtils.onEvent(activity, "CALL_SNAP", "CALL_SNAP_VOICE_VALUE");
                activity.startActivityForResult(new Intent(activity, VoiceSettingActivity.class)
                                .putExtra("voice", call_snap_voice)
                                .putExtra("call_snap", "1")
                        , REQUEST_CODE_SETTING_VOICE_SNAP);
            }
            // Tags "clear", "del", "prev", "next" and "switch" are commands; any other tag text is
            // appended as typed, e.g. tag "A" after "12" gives "12A".
            if (!(view.getTag() == null)) {
                if (TextUtils.equals(view.getTag().toString(), "clear")) {
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", "CLEAR");
                    mInputValue.setText("");
                } else if (TextUtils.equals(view.getTag().toString(), "del")) {
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", "DEL");
                    // Removes the last character; on empty text nothing happens.
                    if (mInputValue.getText().toString().length() > 0) {
                        mInputValue.setText(mInputValue.getText().toString().substring(0, mInputValue.getText().toString().length() - 1));
                    }
                } else if (TextUtils.equals(view.getTag().toString(), "prev")) {
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", "PREV");
                    if (mInputValue.getText().toString().length() > 0) {
                        // Prev and next work only when the text ends in a digit; otherwise a
                        // notice dialog is shown and the text is kept.
                        if ("0123456789".contains(mInputValue.getText().toString().substring(mInputValue.getText().toString().length() - 1))) {
                            // Decrement the trailing number, never below 0
                            String[] sts = mInputValue.getText().toString().split("\\D");
                            String current = sts[sts.length - 1];
                            int currentlength = current.length();
                            int number = 0;
                            try {
                                // Clamped at 0, so "A0" stays "A0"; a digit run too long for an
                                // int throws on parse and the method returns with the text
                                // unchanged.
                                number = Integer.parseInt(current) > 0 ? Integer.parseInt(current) - 1 : 0;
                            } catch (Exception e) {
                                return;
                            }
                            mInputValue.setText(mInputValue.getText().toString().substring(0, mInputValue.getText().toString().length() - currentlength) + number);
                        } else {
                            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.call_snap_tips1).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                        }
                    }
                } else if (TextUtils.equals(view.getTag().toString(), "next")) {
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", "NEXT");
                    if (mInputValue.getText().toString().length() > 0) {
                        if ("0123456789".contains(mInputValue.getText().toString().substring(mInputValue.getText().toString().length() - 1))) {
                            // Increment the trailing number
                            String[] sts = mInputValue.getText().toString().split("\\D");
                            String current = sts[sts.length - 1];
                            int currentlength = current.length();
                            int number = 0;
                            try {
                                // "A9" becomes "A10" and "A09" also becomes "A10", because the run
                                // is replaced by the plain decimal of the parsed value plus one.
                                number = Integer.parseInt(current) + 1;
                            } catch (Exception e) {
                                return;
                            }
                            mInputValue.setText(mInputValue.getText().toString().substring(0, mInputValue.getText().toString().length() - currentlength) + (number));
                        } else {
                            EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).message(R.string.call_snap_tips1).positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                        }
                    }
                } else if (TextUtils.equals(view.getTag().toString(), "switch")) {
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", "SWITCH");
                    // Both grids are toggled together, so their visibility states swap.
                    grid1.setVisibility(grid1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    grid2.setVisibility(grid2.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    // The analytics event label is the tag text itself.
                    AppAgentUtils.onEvent(activity, "CALL_SNAP", view.getTag().toString());
                    mInputValue.append(view.getTag().toString());
                }
            }

            if (view.getId() == R.id.call_snap_button_submit) {
                AppAgentUtils.onEvent(activity, "CALL_SNAP", "CALL_SNAP_BUTTON_SUBMIT");
                // An empty code makes submit do nothing beyond logging the event.
                if (!TextUtils.isEmpty(mInputValue.getText())) {
                    // The loading dialog opens before the template check, so the empty-template
                    // path below must dismiss it again.
                    LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                    // Voice, speed, pitch, volume, chime and repeat settings are read at tap time,
                    // so changes made elsewhere apply to the next submit; the speaker is turned
                    // into a string by concatenation.
                    String currentSpeaker = "" + StoreUtils.getSpeaker(activity);
                    int currentSpeed = StoreUtils.getSpd(activity);
                    int currentPitch = StoreUtils.getPit(activity);
                    int currentGain = StoreUtils.getVol(activity);
                    int currentDing = StoreUtils.getDingdong(activity);
                    int currentRepeat = StoreUtils.getRpt(activity);
                    // With no template, nothing is announced or sent: the user gets a hint toast
                    // and the settings screen, whose result comes back through onActivityResult.
                    if (TextUtils.isEmpty(call_snap_voice)) {
                        ToastUtils.show(activity, R.string.voice_setting_voice_content_hint);
                        LoadingDialogFragment.dismissCurrent(activity);
                        activity.startActivityForResult(new Intent(activity, VoiceSettingActivity.class)
                                        .putExtra("voice", call_snap_voice)
                                        .putExtra("call_snap", "1")
                                , REQUEST_CODE_SETTING_VOICE_SNAP);
                    } else {
                        String currentSnap = mInputValue.getText().toString();
                        // The play list combines the template, an empty second argument, the typed
                        // code and the chime and repeat counts.
                        List<String> playList = CallUtils.getReceiveVoiceList(call_snap_voice, "", currentSnap, currentDing, currentRepeat);

                        // The callback always closes the loading dialog, but plays audio only for
                        // a non-null, non-empty list.
                        TTSUtils.requestVoices(activity, playList, currentSpeaker, currentSpeed, currentPitch, currentGain, new Consumer<List<String>>() {
                            @Override
                            public void accept(List<String> voices) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                if (voices != null && voices.size() > 0) {
                                    prepareAndPlayVoices(voices);
                                }
                            }
                        });
                        // The server post goes out right after the speech request is started,
                        // without waiting for it, and only when a store id is saved; its outcome
                        // never affects playback.
                        if (!TextUtils.isEmpty(StoreUtils.getStoreId(activity))) {
                            ArrayMap<String, String> params = UserBaseHttpClient.getDeviceParams(activity);
                            params.put("storeId", StoreUtils.getStoreId(activity));
                            // The posted text is built from the same template and code, with the
                            // same empty second argument as the play list.
                            params.put("voiceString", CallUtils.getVoiceString(call_snap_voice, "", currentSnap));
                            EasyHttp.post(activity)
                                    .url("/api/queueCommon/dapingSnapCalling")
                                    .params(params)
                                    .cacheTime(0)
                                    .sign(true).timestamp(true).nonce(true).encrypt(true)
                                    .observeToEasyBase()
                                    .subscribe(new Consumer<EasyBaseEvent>() {
                                        @Override
                                        public void accept(EasyBaseEvent data) throws Throwable {
                                            // The server's message is shown as a toast whatever it
                                            // says, so the user sees both success and error
                                            // replies from the server.
                                            ToastUtils.show(activity, data.message);
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable e) throws Throwable {
                                            // Transport or parsing failures show the exception
                                            // message as a toast.
                                            ToastUtils.show(activity, e.getMessage());
                                        }
                                    });
                        }
                    }
                }
            }
            // The empty-voice hint opens the same settings screen with the same extras as tapping
            // the voice value.
            if (view.getId() == R.id.call_snap_voice_empty) {
                AppAgentUtils.onEvent(activity, "CALL_SNAP", "CALL_VOICE_EMPTY");
                activity.startActivityForResult(new Intent(activity, VoiceSettingActivity.class)
                                .putExtra("voice", call_snap_voice)
                                .putExtra("call_snap", "1")
                        , REQUEST_CODE_SETTING_VOICE_SNAP);
            }
        }
    }

    /**
     * The new template is read back from preferences rather than from the result Intent, so the
     * settings screen must have saved it under "call_snap_voice" before returning RESULT_OK; a
     * cancel leaves the current template and label as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTING_VOICE_SNAP) {
            if (resultCode == Activity.RESULT_OK) {
                call_snap_voice = PreferencesUtils.get(activity, "call_snap_voice", "");
                ViewFindUtils.setText(view, R.id.call_snap_voice_value, call_snap_voice);
            }
        }
    }
}
