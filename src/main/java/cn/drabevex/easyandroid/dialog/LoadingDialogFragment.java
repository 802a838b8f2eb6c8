package cn.drabevex.easyandroid.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.R;

/**
 * Modal progress dialog with a text (tips_loading by default): newInstance().text(..).show(activity)
 * before a request, dismissCurrent(activity) when it ends. Back cancels it unless cancelable(false).
 */
public class LoadingDialogFragment extends AppCompatBaseDialogFragment {
    /**
     * Loading dialogs shown and not yet dismissed, including those whose show is still pending.
     */
    protected static final List<LoadingDialogFragment> SHOWING = new ArrayList<LoadingDialogFragment>();
    protected FragmentActivity host;

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    public LoadingDialogFragment text(int textId) {
        bundle.putInt("textId", textId);
        return this;
    }

    public LoadingDialogFragment cancelable(boolean cancelable) {
        bundle.putBoolean("cancelable", cancelable);
        return this;
    }

    @Override
    public void show(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        host = activity;
        SHOWING.add(this);
        super.show(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored by the framework: the request that showed it ended with the old screen.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.easy_loading_dialog_layout, null);
        int textId = bundle.getInt("textId");
        ((TextView) contentView.findViewById(R.id.easy_loading_dialog_text)).setText(textId != 0 ? textId : R.string.tips_loading);
        setCancelable(bundle.getBoolean("cancelable", true));
        return createAlertDialog(contentView);
    }

    @Override
    public void onDestroy() {
        SHOWING.remove(this);
        super.onDestroy();
    }

    /**
     * Dismisses the loading dialogs of this activity, if any; safe when none is shown.
     */
    public static void dismissCurrent(FragmentActivity activity) {
        for (LoadingDialogFragment fragment : new ArrayList<LoadingDialogFragment>(SHOWING)) {
            if (fragment.host == activity) {
                // Also works while the show is still pending: the removal is queued after it.
                SHOWING.remove(fragment);
                fragment.dismissAllowingStateLoss();
            }
        }
    }
}
