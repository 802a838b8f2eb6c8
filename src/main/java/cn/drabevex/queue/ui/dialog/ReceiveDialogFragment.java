/*
 * Builds a form dialog that can collect a nickname, a phone number and a person count, and hands
 * the entered values to caller callbacks. Callers chain the setters after newInstance to record
 * the title, button texts, row switches and listeners, and onCreateDialog later reads those
 * options from getArguments() to decide which rows and buttons appear. Three text watchers copy
 * each edit into fields that the positive button passes to its listener, while the negative button
 * and a cancel pass empty strings. Listeners live only in instance fields, so a fragment rebuilt
 * from saved state starts with all three null.
 */
package cn.drabevex.queue.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.common.BundleUtils;
import cn.drabevex.easyandroid.common.PreferencesUtils;
import cn.drabevex.easyandroid.common.span.SpannableText;
import cn.drabevex.easyandroid.util.res.ColorUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.res.DrawableUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreCache;

public class ReceiveDialogFragment extends AppCompatBaseDialogFragment {
    /**
     * Each listener is set by its matching setter and may stay null; the button then only
     * dismisses, and a cancel reports nothing.
     */
    protected ResultListener cancelListener;
    protected ResultListener positiveListener;
    protected ResultListener negativeListener;
    /**
     * These hold the latest text of each input and start empty, so a hidden or untouched field is
     * reported as "".
     */
    private String nickName = "";
    private String phone = "";
    private String personQty = "";

    /**
     * Returns a fragment with no options set; everything else comes from the chained setters
     * before show.
     */
    public static ReceiveDialogFragment newInstance() {
        ReceiveDialogFragment fragment = new ReceiveDialogFragment();
        return fragment;
    }

    /**
     * 设置取消/back按钮
     */
    public ReceiveDialogFragment setCancelCallback(@NonNull ResultListener cancelCallback) {
        // Registering a cancel callback also forces the cancelable flag to true, overriding an
        // earlier setCancelableFlag(false); a later setCancelableFlag call still replaces it.
        this.cancelListener = cancelCallback;
        args.putBoolean("cancelable", true);
        return this;
    }

    /**
     * 设置取消/back按钮可用
     *
     * @param state true允许back/空白退出对话框，false为不允许
     */
    public ReceiveDialogFragment setCancelableFlag(boolean state) {
        // With false and no cancel callback, back cannot close the dialog; tapping outside never
        // cancels it whatever this flag says, because onCreateDialog turns that off.
        args.putBoolean("cancelable", state);
        return this;
    }

    /**
     * 设置negative文字
     */
    public ReceiveDialogFragment setNegativeButton(@StringRes int resId, @NonNull ResultListener negativeCallback) {
        // onCreateDialog uses the text behind this id only as the fallback when no negativeText is
        // stored, so setNegativeText wins if both are called; both setters replace the same
        // listener.
        args.putInt("negativeTextId", resId);
        this.negativeListener = negativeCallback;
        return this;
    }

    /**
     * 设置negative文字
     */
    public ReceiveDialogFragment setNegativeText(@NonNull CharSequence negative, @NonNull ResultListener negativeCallback) {
        args.putCharSequence("negativeText", negative);
        this.negativeListener = negativeCallback;
        return this;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener runs only while the cancelable argument is true, an absent key counting as
        // true; so after setCancelCallback followed by setCancelableFlag(false) the dialog can
        // still be cancelled, but the cancel is not reported.
        if (cancelListener != null && BundleUtils.getBoolean(getArguments(), "cancelable", true)) {
            cancelListener.onResult(this, "", "", "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because AlertDialog.setView attaches it later; the
        // shared horizontal button bar is then inflated into the button frame so the
        // easy_dialog_button ids used below exist inside root.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.receive_dialog_layout, null);
        FrameLayout buttonLayout = (FrameLayout) ViewFindUtils.findView(root, R.id.receive_dialog_button_layout);
        LayoutInflater.from(getContext()).inflate(R.layout.easy_dialog_button_horizontal_layout, buttonLayout);
        ViewFindUtils.setGravity(root, R.id.easy_dialog_button_horizontal_layout, Gravity.CENTER_HORIZONTAL | Gravity.RIGHT);

        // A title from setTitleText wins; otherwise titleId is resolved as a string, and an id of
        // 0 (also the value when unset) gives empty text, in which case the layout's own title is
        // left unchanged.
        CharSequence title = BundleUtils.getCharSequence(getArguments(), "title", getArguments().getInt("titleId") == 0 ? new SpannableText() : getText(getArguments().getInt("titleId")));
        if (!TextUtils.isEmpty(title)) {
            ViewFindUtils.setText(root, R.id.receive_dialog_title, title);
            ViewFindUtils.setGravity(root, R.id.receive_dialog_title, Gravity.CENTER);
        }

        // Each optional row stays visible only when its flag is exactly the string "1"; for
        // example setUsePhone("1") shows the phone row, while "0", "true" or an unset flag hides
        // it.
        if (!TextUtils.equals(BundleUtils.getString(getArguments(), "useNickName", ""), "1")) {
            ViewFindUtils.setVisible(root, R.id.receive_dialog_nick_name_layout, false);
        }
        // The nickname title and hint are looked up by key through StoreCache.getSceneText rather
        // than taken from string resources.
        ViewFindUtils.setTextContent(root, R.id.receive_dialog_nick_name_title, StoreCache.getSceneText(getContext(), "queue_scene_dialog_nick_name"));
        TextView nickNameInput = (TextView) ViewFindUtils.findViewById(root, R.id.receive_dialog_nick_name);
        nickNameInput.setHint(StoreCache.getSceneText(getContext(), "queue_scene_dialog_nick_name_hint"));
        if (!TextUtils.equals(BundleUtils.getString(getArguments(), "usePhone", ""), "1")) {
            ViewFindUtils.setVisible(root, R.id.receive_dialog_phone_layout, false);
        }
        if (!TextUtils.equals(BundleUtils.getString(getArguments(), "personMultiple", ""), "1")) {
            ViewFindUtils.setVisible(root, R.id.receive_dialog_person_qty_layout, false);
        }
        ((EditText) ViewFindUtils.findView(root, R.id.receive_dialog_nick_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                nickName = s.toString();
            }
        });
        ((EditText) ViewFindUtils.findView(root, R.id.receive_dialog_phone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phone = s.toString();
            }
        });
        ((EditText) ViewFindUtils.findView(root, R.id.receive_dialog_person_qty)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                personQty = s.toString();
            }
        });
        // The person-count title is also looked up by key through StoreCache.getSceneText.
        ViewFindUtils.setTextContent(root, R.id.receive_dialog_person_qty_title, StoreCache.getSceneText(getContext(), "queue_scene_person_qty"));
        // The positive button is shown only when text was given through setPositiveText or
        // setPositiveButton.
        CharSequence positiveText = BundleUtils.getCharSequence(getArguments(), "positiveText", getArguments().getInt("positiveTextId") == 0 ? new SpannableText() : getText(getArguments().getInt("positiveTextId")));
        if (!TextUtils.isEmpty(positiveText)) {
            // The default colour is the easy_action_color resource turned into a string so both
            // sources share one parse; a non-empty button_color preference replaces it and must be
            // a form Color.parseColor accepts, such as "#3F51B5", or that call throws
            // IllegalArgumentException while the dialog is built.
            String buttonColor = ColorUtils.colorToString(ContextCompat.getColor(getContext(), R.color.easy_action_color));
            if (!TextUtils.isEmpty(PreferencesUtils.getString(getContext(), "button_color", ""))) {
                buttonColor = PreferencesUtils.getString(getContext(), "button_color", "");
            }
            // The positive button gets a filled round background of the chosen colour with a 32dp
            // radius converted to pixels for this screen.
            ViewFindUtils.setBackground(root, R.id.easy_dialog_button_positive, DrawableUtils.createRoundDrawable(getContext(), Color.parseColor(buttonColor), true, DimenUtils.dp2px(getContext(), 32.0F)));
            ViewFindUtils.setVisible(root, R.id.easy_dialog_button_positive, true);
            ViewFindUtils.setText(root, R.id.easy_dialog_button_positive, positiveText);
            ViewFindUtils.setOnClickListener(root, R.id.easy_dialog_button_positive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The three values go out exactly as typed, with no trimming or checks, and
                    // the dialog dismisses after the listener returns, even when no listener was
                    // set.
                    if (positiveListener != null) {
                        positiveListener.onResult(ReceiveDialogFragment.this, nickName, phone, personQty);
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
        // Same precedence as the title: stored negativeText first, then the negativeTextId string,
        // and an empty result leaves the negative button untouched.
        CharSequence negativeText = BundleUtils.getCharSequence(getArguments(), "negativeText", getArguments().getInt("negativeTextId") == 0 ? new SpannableText() : getText(getArguments().getInt("negativeTextId")));
        if (!TextUtils.isEmpty(negativeText)) {
            ViewFindUtils.setVisible(root, R.id.easy_dialog_button_negative, true);
            ViewFindUtils.setText(root, R.id.easy_dialog_button_negative, negativeText);
            ViewFindUtils.setOnClickListener(root, R.id.easy_dialog_button_negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        // The negative choice reports three empty strings whatever was typed,
                        // matching what a reported cancel passes.
                        negativeListener.onResult(ReceiveDialogFragment.this, "", "", "");
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
        // Cancelable when a cancel listener exists or the flag is true or absent; for example
        // setCancelableFlag(false) with no cancel callback gives false || false, so back is
        // ignored.
        setCancelable((cancelListener != null || BundleUtils.getBoolean(getArguments(), "cancelable", true)) ? true : false);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(root).create();
        // Touching outside never cancels, so a cancel can only come from back while the dialog is
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 设置是否填写人数
     */
    public ReceiveDialogFragment setPersonMultiple(String state) {
        // Only the string "1" shows the person-count row; any other value hides it.
        args.putString("personMultiple", state);
        return this;
    }

    /**
     * 设置positive文字
     */
    public ReceiveDialogFragment setPositiveButton(@StringRes int resId, @NonNull ResultListener positiveCallback) {
        // The id is used only when setPositiveText has stored no text; both setters replace the
        // same listener.
        args.putInt("positiveTextId", resId);
        this.positiveListener = positiveCallback;
        return this;
    }

    /**
     * 设置positive文字
     */
    public ReceiveDialogFragment setPositiveText(@NonNull CharSequence positive, @NonNull ResultListener positiveCallback) {
        args.putCharSequence("positiveText", positive);
        this.positiveListener = positiveCallback;
        return this;
    }

    /**
     * 设置标题文字
     */
    public ReceiveDialogFragment setTitleId(@StringRes int resId) {
        // Ignored when setTitleText also supplies a title.
        args.putInt("titleId", resId);
        return this;
    }

    /**
     * 设置标题文字
     */
    public ReceiveDialogFragment setTitleText(@NonNull CharSequence title) {
        args.putCharSequence("title", title);
        return this;
    }

    /**
     * 设置是否使用用户昵称
     */
    public ReceiveDialogFragment setUseNickName(String state) {
        // Only the string "1" shows the nickname row.
        args.putString("useNickName", state);
        return this;
    }

    /**
     * 设置是否使用用户手机号
     */
    public ReceiveDialogFragment setUsePhone(String state) {
        // Only the string "1" shows the phone row.
        args.putString("usePhone", state);
        return this;
    }

    /**
     * Receives the dialog plus the three field values; from the negative button or a cancel all
     * three are empty strings.
     */
    public interface ResultListener {
        void onResult(ReceiveDialogFragment fragment, String nickName, String phone, String personQty);
    }
}
