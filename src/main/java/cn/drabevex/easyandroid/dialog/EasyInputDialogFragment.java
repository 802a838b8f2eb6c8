package cn.drabevex.easyandroid.dialog;

import android.widget.EditText;

public class EasyInputDialogFragment extends AppCompatBaseDialogFragment {

    public interface OnClickListener {
        void onClick(EasyInputDialogFragment dialog, EditText editText);
    }

    public static EasyInputDialogFragment newInstance() {
        return new EasyInputDialogFragment();
    }

    public EasyInputDialogFragment center(boolean center) {
        return this;
    }

    public EasyInputDialogFragment title(int titleId) {
        return this;
    }

    public EasyInputDialogFragment title(CharSequence title) {
        return this;
    }

    public EasyInputDialogFragment hint(int hintId) {
        return this;
    }

    public EasyInputDialogFragment content(CharSequence content) {
        return this;
    }

    public EasyInputDialogFragment positiveButton(int textId, OnClickListener listener) {
        return this;
    }

    public EasyInputDialogFragment negativeButton(int textId, OnClickListener listener) {
        return this;
    }
}
