/*
 * Builds an AlertDialog that asks for a nickname, a phone number and a choice among queue
 * projects, then hands the entered values to caller-supplied listeners. Callers chain the builder
 * methods, which record labels and flags in a bundle and keep listeners in fields; onCreateDialog
 * later reads those values back from getArguments() and wires up the views. While the dialog is
 * open, text watchers and chip click handlers keep the nickName, phone and selectedProject fields
 * current. The positive button joins the selection into one string before calling its listener,
 * while the cancel and negative paths report three empty strings.
 */
package cn.drabevex.queue.ui.common;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.res.ColorUtils;
import cn.drabevex.easyandroid.util.res.DimenUtils;
import cn.drabevex.easyandroid.util.res.DrawableUtils;
import cn.drabevex.easyandroid.view.flowlayout.FlowLayout;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Builder methods return this so they can be chained, and they take effect only when
 * onCreateDialog runs, so they must be called before the dialog is created.
 */
public class ReceiveDialogFragment extends AppCompatBaseDialogFragment {
    /**
     * Listeners are kept as plain fields rather than bundle entries, unlike the labels and flags.
     */
    protected OnClickListener cancelListener;
    protected OnClickListener positiveClickListener;
    protected OnClickListener negativeClickListener;

    /**
     * Holds the current input: it starts from the arguments and is replaced on each edit by the
     * text watchers in onCreateDialog.
     */
    protected String nickName = "";
    protected String phone = "";
    protected String project = "";
    /**
     * Holds the names of the currently selected project chips; as a set, it keeps a name only once
     * even if the project list repeats it.
     */
    protected HashSet<String> selectedProject = new HashSet<>();

    public static ReceiveDialogFragment newInstance() {
        return new ReceiveDialogFragment();
    }

    public ReceiveDialogFragment title(CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    public ReceiveDialogFragment title(int titleId) {
        bundle.putInt("titleId", titleId);
        return this;
    }

    /**
     * The nickname row is shown only when this value is exactly "1"; any other value, such as
     * "true", hides it.
     */
    public ReceiveDialogFragment useNickName(String used){
        bundle.putString("useNickName", used);
        return this;
    }

    public ReceiveDialogFragment nickName(String nickName) {
        bundle.putString("nickName", nickName);
        return this;
    }

    public ReceiveDialogFragment usePhone(String used){
        bundle.putString("usePhone", used);
        return this;
    }

    public ReceiveDialogFragment phone(String phone) {
        bundle.putString("phone", phone);
        return this;
    }

    public ReceiveDialogFragment queueProject(String queueProject) {
        bundle.putString("queueProject", queueProject);
        return this;
    }

    public ReceiveDialogFragment cancelable(boolean cancelable) {
        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    /**
     * Registering a cancel listener also turns the cancelable flag on, since onCancel calls the
     * listener only while that flag is true.
     */
    public ReceiveDialogFragment cancelListener(OnClickListener listener) {
        this.cancelListener = listener;
        bundle.putBoolean("cancelable", true);
        return this;
    }

    /**
     * The text and its resource id are stored under separate keys; in onCreateDialog the id is
     * used only when no text is stored.
     */
    public ReceiveDialogFragment positiveButton(CharSequence positive, OnClickListener listener) {
        bundle.putCharSequence("positiveText", positive);
        this.positiveClickListener = listener;
        return this;
    }

    public ReceiveDialogFragment positiveButton(int positiveId, OnClickListener listener) {
        bundle.putInt("positiveTextId", positiveId);
        this.positiveClickListener = listener;
        return this;
    }

    public ReceiveDialogFragment negativeButton(CharSequence negative, OnClickListener listener) {
        bundle.putCharSequence("negativeText", negative);
        this.negativeClickListener = listener;
        return this;
    }

    public ReceiveDialogFragment negativeButton(int negativeId, OnClickListener listener) {
        bundle.putInt("negativeTextId", negativeId);
        this.negativeClickListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.receive_dialog_layout, null);
        FrameLayout buttonLayout = (FrameLayout)ViewFindUtils.findView(contentView, R.id.receive_dialog_button_layout);
        // The shared horizontal button bar is inflated into this dialog's button container and
        // right-aligned; the positive and negative buttons used later live inside it.
        LayoutInflater.from(getContext()).inflate(cn.drabevex.android.R.layout.easy_dialog_button_horizontal_layout, buttonLayout);
        ViewFindUtils.setGravity(contentView, cn.drabevex.android.R.id.easy_dialog_button_horizontal_layout, Gravity.RIGHT);

        // 初始化标题
        CharSequence title = BundleUtils.getExtra(getArguments(), "title", getArguments().getInt("titleId") == 0 ? new Spanny() : getText(getArguments().getInt("titleId")));
        if(!TextUtils.isEmpty(title)) {
            ViewFindUtils.setTextFt(contentView, R.id.receive_dialog_title, title);
            ViewFindUtils.setGravity(contentView, R.id.receive_dialog_title, Gravity.CENTER);
        }

        nickName = BundleUtils.getExtra(getArguments(), "nickName", "");
        if(!TextUtils.equals(BundleUtils.getExtra(getArguments(), "useNickName", ""), "1")){
            ViewFindUtils.setVisible(contentView, R.id.receive_dialog_nick_name_layout, false);
        }

        // The label and the {nickname} placeholder in the hint both take the same scene-specific
        // wording from StoreUtils.
        ViewFindUtils.setText(contentView, R.id.receive_dialog_nick_name_title, StoreUtils.getQueueSceneString(getContext(), "queue_scene_nickname"));
        ViewFindUtils.setHint(contentView, R.id.receive_dialog_nick_name, getContext().getString(R.string.receive_dialog_nick_name_hint).replace("{nickname}", StoreUtils.getQueueSceneString(getContext(), "queue_scene_nickname")));
        // The prefilled nickname is shown as given; only text the user edits is trimmed into the
        // field.
        ViewFindUtils.setText(contentView, R.id.receive_dialog_nick_name, nickName);
        phone = BundleUtils.getExtra(getArguments(), "phone", "");
        if(!TextUtils.equals(BundleUtils.getExtra(getArguments(), "usePhone", ""), "1")){
            ViewFindUtils.setVisible(contentView, R.id.receive_dialog_phone_layout, false);
        }
        ViewFindUtils.setText(contentView, R.id.receive_dialog_phone, phone);
        EditText nickNameView = ViewFindUtils.getView(contentView, R.id.receive_dialog_nick_name);
        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Because of the trim, a nickname made only of spaces reaches the listener as an
                // empty string.
                nickName = editable.toString().trim();
            }
        });
        EditText phoneView = ViewFindUtils.getView(contentView, R.id.receive_dialog_phone);
        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                phone = editable.toString().trim();
            }
        });

        // Project names are separated by semicolons, so "A;B;C" yields three chips; an empty value
        // hides the whole project section.
        String queueProject = BundleUtils.getExtra(getArguments(), "queueProject", "");
        if(!TextUtils.isEmpty(queueProject)){
            FlowLayout projectFlowLayout = ViewFindUtils.findView(contentView, R.id.receive_dialog_queue_project_flowlayout);
            for(String item : queueProject.split(";")){
                View queueLine = LayoutInflater.from(getContext()).inflate(R.layout.queue_project_setting_item, null);
                ViewFindUtils.setText(queueLine, R.id.queue_project_setting_item_text, item);
                // The name is stored as the view tag so the click handler can add or remove it
                // without reading the displayed text.
                ViewFindUtils.setTag(queueLine, R.id.queue_project_setting_item_text, item);
                ViewFindUtils.setSelected(queueLine, R.id.queue_project_setting_item_text, false);
                ViewFindUtils.setOnClickListener(queueLine, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The handler flips the selection state first and then mirrors it in
                        // selectedProject, so clicking "B" twice leaves the set as it was.
                        view.setSelected(!view.isSelected());
                        if(view.isSelected()){
                            selectedProject.add(view.getTag().toString());
                        }else{
                            selectedProject.remove(view.getTag().toString());
                        }
                    }
                });
                projectFlowLayout.addView(queueLine);
            }
        }
        ViewFindUtils.setVisible(contentView, R.id.receive_dialog_queue_project_layout, !TextUtils.isEmpty(queueProject));

        // 确定按钮
        CharSequence positiveText = BundleUtils.getExtra(getArguments(), "positiveText", getArguments().getInt("positiveTextId") == 0 ? new Spanny() : getText(getArguments().getInt("positiveTextId")));
        if(!TextUtils.isEmpty(positiveText)) {
            String defColor = ColorUtils.colorToString(ContextCompat.getColor(getContext(), cn.drabevex.android.R.color.easy_action_color));
            // A non-empty "button_color" preference overrides the default action color; either
            // string goes through Color.parseColor, which throws on a value it cannot parse.
            String buttonColor = !TextUtils.isEmpty(PreferencesUtils.get(getContext(), "button_color", "")) ? PreferencesUtils.get(getContext(), "button_color", "") : defColor;
            // Sets a rounded background whose 32dp radius is converted to pixels before being
            // passed to DrawableUtils.
            ViewFindUtils.setBackground(contentView, cn.drabevex.android.R.id.easy_dialog_button_positive, DrawableUtils.getRadiusGradientDrawable(getContext(), Color.parseColor(buttonColor), true, DimenUtils.dp2px(getContext(), 32F)));
            ViewFindUtils.setVisible(contentView, cn.drabevex.android.R.id.easy_dialog_button_positive, true);
            ViewFindUtils.setTextFt(contentView, cn.drabevex.android.R.id.easy_dialog_button_positive, positiveText);
            ViewFindUtils.setOnClickListener(contentView, cn.drabevex.android.R.id.easy_dialog_button_positive, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (positiveClickListener != null) {
                        // Joins the selected names with ";" and drops the trailing one, so {A, C}
                        // becomes "A;C" (HashSet order is not defined, so "C;A" is possible); with
                        // nothing selected the listener gets "".
                        String projects = "";
                        Iterator<String> iterator = selectedProject.iterator();
                        while(iterator.hasNext()){
                            projects += iterator.next()+";";
                        }
                        if(projects.endsWith(";")){
                            projects = projects.substring(0, projects.length()-1);
                        }
                        positiveClickListener.onClick(ReceiveDialogFragment.this, nickName, phone, projects);
                    }
                    // The dialog closes whether or not a listener is set; allowing state loss
                    // keeps a click after the state is saved from throwing.
                    dismissAllowingStateLoss();
                }
            });
        }
        // 取消按钮
        CharSequence negativeText = BundleUtils.getExtra(getArguments(), "negativeText", getArguments().getInt("negativeTextId") == 0 ? new Spanny() : getText(getArguments().getInt("negativeTextId")));
        if(!TextUtils.isEmpty(negativeText)) {
            ViewFindUtils.setVisible(contentView, cn.drabevex.android.R.id.easy_dialog_button_negative, true);
            ViewFindUtils.setTextFt(contentView, cn.drabevex.android.R.id.easy_dialog_button_negative, negativeText);
            ViewFindUtils.setOnClickListener(contentView, cn.drabevex.android.R.id.easy_dialog_button_negative,  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeClickListener != null) {
                        // The negative path discards the typed values and reports empty strings.
                        negativeClickListener.onClick(ReceiveDialogFragment.this, "", "", "");
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        // The back key can cancel the dialog when a cancel listener exists or when the flag is
        // unset or true; only cancelable(false) with no listener blocks it.
        setCancelable(cancelListener != null || BundleUtils.getExtra(getArguments(), "cancelable", true));

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .create();
        // Taps outside never dismiss the dialog, so it ends only through its buttons or, where
        // allowed, the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The listener runs only while the stored flag is true, even though the dialog stays
        // cancelable whenever a listener exists.
        if(cancelListener != null && BundleUtils.getExtra(getArguments(), "cancelable", true)) {
            cancelListener.onClick(ReceiveDialogFragment.this, "", "", "");
        }
    }

    /**
     * Receives the dialog and three result strings; for cancel and negative clicks all three are
     * empty.
     */
    public interface OnClickListener {
        void onClick(ReceiveDialogFragment dialog, String nickName, String phone, String queueProject);
    }
}
