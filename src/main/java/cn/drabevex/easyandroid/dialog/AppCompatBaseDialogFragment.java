/*
 * Shared plumbing of the dialogs. Subclass builder calls put values into bundle, and show adds the
 * fragment in a transaction. Each subclass's onCreateDialog builds the common view with
 * createDialogView, adds its own parts, and wraps the result with createAlertDialog. Button taps
 * come back through onButtonClick, which subclasses override to call their own listeners; the
 * dialog is dismissed only after that call returns.
 */
package cn.drabevex.easyandroid.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.bind.ViewFindUtils;

/**
 * Base of the dialogs. The builder methods write into {@link #bundle}, which is the arguments
 * Bundle, and onCreateDialog reads it back. show(activity) works after onSaveInstanceState too.
 */
public class AppCompatBaseDialogFragment extends AppCompatDialogFragment {
    /**
     * This is the same object as the arguments Bundle set in the constructor, so builder writes
     * made before show travel with the fragment's arguments.
     */
    public Bundle bundle = new Bundle();

    public AppCompatBaseDialogFragment() {
        // This has to happen in the constructor because setArguments is refused once the
        // fragment's state is saved. The framework's no-argument recreation also passes through
        // here.
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the framework puts the saved arguments in place of the constructor's empty
        // Bundle, so bundle is pointed back at them. Without this, builder values would read as
        // missing.
        if (getArguments() != null) {
            bundle = getArguments();
        }
    }

    public void show(FragmentActivity activity) {
        // A finishing activity would only lose the dialog, so nothing is added.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        // The fragment is tagged with its class name. commitAllowingStateLoss lets the add go
        // through after onSaveInstanceState instead of throwing.
        fragmentManager.beginTransaction().add(this, getClass().getName()).commitAllowingStateLoss();
    }

    /**
     * The common dialog view (easy_dialog_layout): title ("title"/"titleId"), centred text when
     * "center", and the buttons of "positiveId"/"negativeId", which call
     * {@link #onButtonClick(int)} with DialogInterface.BUTTON_POSITIVE/NEGATIVE and dismiss.
     */
    protected View createDialogView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.easy_dialog_layout, null);
        // One flag aligns both title and message; a missing key reads as false, which gives START.
        int gravity = bundle.getBoolean("center") ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        ((TextView) contentView.findViewById(R.id.easy_dialog_title)).setGravity(gravity);
        ((TextView) contentView.findViewById(R.id.easy_dialog_message)).setGravity(gravity);
        // Only the title is filled here; subclasses fill the message or their own views after this
        // returns.
        setText(contentView, R.id.easy_dialog_title, "title");
        setButton(contentView, R.id.easy_dialog_button_positive, "positiveId", DialogInterface.BUTTON_POSITIVE);
        setButton(contentView, R.id.easy_dialog_button_negative, "negativeId", DialogInterface.BUTTON_NEGATIVE);
        return contentView;
    }

    /**
     * Shows the text of bundle key (or the string of key + "Id") in the view; hidden when empty.
     */
    protected void setText(View contentView, int viewId, String key) {
        CharSequence text = bundle.getCharSequence(key);
        // Literal text wins over the resource: when both "title" and "titleId" are set, the
        // CharSequence is shown. An id of 0 counts as unset.
        if (TextUtils.isEmpty(text) && bundle.getInt(key + "Id") != 0) {
            text = getString(bundle.getInt(key + "Id"));
        }
        ViewFindUtils.setText(contentView, viewId, text);
        // Empty text hides the view so that no blank row remains.
        ViewFindUtils.setVisible(contentView, viewId, !TextUtils.isEmpty(text));
    }

    private void setButton(View contentView, int viewId, String key, final int which) {
        // A zero id means the button was never configured, so its view keeps whatever the layout
        // gives it.
        if (bundle.getInt(key) == 0) {
            return;
        }
        ViewFindUtils.setText(contentView, viewId, bundle.getInt(key));
        ViewFindUtils.setVisible(contentView, viewId, true);
        ViewFindUtils.setOnClickListener(contentView, viewId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, so it can still read the dialog's views,
                // such as an input field.
                onButtonClick(which);
                dismissAllowingStateLoss();
            }
        });
    }

    protected void onButtonClick(int which) {
    }

    protected AlertDialog createAlertDialog(View contentView) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(contentView).create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
