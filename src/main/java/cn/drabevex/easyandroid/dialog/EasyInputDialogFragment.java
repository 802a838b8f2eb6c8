/*
 * Text input dialog on the shared base. Builder calls store title, hint, starting content and
 * button labels in the arguments Bundle. onCreateDialog shows the common view's EditText and fills
 * it. The EditText is kept in a field so that onButtonClick can hand it to the pressed button's
 * listener, which reads the text before the dialog closes.
 */
package cn.drabevex.easyandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.android.R;

/**
 * Single-line input dialog: title, hint, content (the text it starts with) and buttons whose
 * listener receives the EditText; the dialog closes after a button.
 */
public class EasyInputDialogFragment extends AppCompatBaseDialogFragment {
    protected OnClickListener positiveClickListener;
    protected OnClickListener negativeClickListener;
    /**
     * This is set only in onCreateDialog and is null before the dialog is created.
     */
    protected EditText editText;

    public interface OnClickListener {
        void onClick(EasyInputDialogFragment dialog, EditText editText);
    }

    public static EasyInputDialogFragment newInstance() {
        return new EasyInputDialogFragment();
    }

    public EasyInputDialogFragment center(boolean center) {
        bundle.putBoolean("center", center);
        return this;
    }

    public EasyInputDialogFragment title(int titleId) {
        bundle.putInt("titleId", titleId);
        return this;
    }

    public EasyInputDialogFragment title(CharSequence title) {
        bundle.putCharSequence("title", title);
        return this;
    }

    /**
     * Only a resource id is accepted, and 0 leaves the hint as the layout defines it.
     */
    public EasyInputDialogFragment hint(int hintId) {
        bundle.putInt("hintId", hintId);
        return this;
    }

    public EasyInputDialogFragment content(CharSequence content) {
        bundle.putCharSequence("content", content);
        return this;
    }

    public EasyInputDialogFragment positiveButton(int textId, OnClickListener listener) {
        bundle.putInt("positiveId", textId);
        positiveClickListener = listener;
        return this;
    }

    public EasyInputDialogFragment negativeButton(int textId, OnClickListener listener) {
        bundle.putInt("negativeId", textId);
        negativeClickListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = createDialogView();
        editText = contentView.findViewById(R.id.easy_dialog_input);
        editText.setVisibility(View.VISIBLE);
        if (bundle.getInt("hintId") != 0) {
            editText.setHint(bundle.getInt("hintId"));
        }
        CharSequence content = bundle.getCharSequence("content");
        // A null content leaves the field as inflated.
        if (content != null) {
            editText.setText(content);
            // Places the cursor after the starting text, for example after the 5th character of
            // "hello", so typing appends.
            editText.setSelection(editText.length());
        }
        return createAlertDialog(contentView);
    }

    @Override
    protected void onButtonClick(int which) {
        // Any which other than BUTTON_POSITIVE goes to the negative listener; both listeners
        // receive the same EditText.
        OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? positiveClickListener : negativeClickListener;
        if (listener != null) {
            listener.onClick(this, editText);
        }
    }
}
