package cn.drabevex.easyandroid.dialog;

import java.util.List;

public class EasyAlertDialogFragment extends AppCompatBaseDialogFragment {

    public interface OnClickListener {
        void onClick(EasyAlertDialogFragment dialog, int which);
    }

    public static EasyAlertDialogFragment newInstance() {
        return new EasyAlertDialogFragment();
    }

    public EasyAlertDialogFragment center(boolean center) {
        return this;
    }

    public EasyAlertDialogFragment title(int titleId) {
        return this;
    }

    public EasyAlertDialogFragment title(CharSequence title) {
        return this;
    }

    public EasyAlertDialogFragment message(int messageId) {
        return this;
    }

    public EasyAlertDialogFragment message(CharSequence message) {
        return this;
    }

    public EasyAlertDialogFragment content(int contentId) {
        return this;
    }

    public EasyAlertDialogFragment content(CharSequence content) {
        return this;
    }

    public EasyAlertDialogFragment items(CharSequence[] items, OnClickListener listener) {
        return this;
    }

    public EasyAlertDialogFragment items(List<? extends CharSequence> items, OnClickListener listener) {
        return this;
    }

    public EasyAlertDialogFragment positiveButton(int textId, OnClickListener listener) {
        return this;
    }

    public EasyAlertDialogFragment negativeButton(int textId, OnClickListener listener) {
        return this;
    }
}
