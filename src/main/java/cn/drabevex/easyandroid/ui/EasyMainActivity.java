/*
 * Sets the main layout and, when showExitDialog is on, replaces the default Back handling with a
 * confirmation dialog.
 */
package cn.drabevex.easyandroid.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;

/**
 * Base of the main screen: a container (main_frameLayout) above a bottom navigation bar
 * (main_bottomnavbar) that swaps the tab fragments. With showExitDialog, Back asks before leaving.
 */
public class EasyMainActivity extends EasyActivity {
    /**
     * Public and false by default, so Back works normally unless a subclass or caller turns it on.
     */
    public boolean showExitDialog = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easy_main_activity);
    }

    @Override
    public void onBackPressed() {
        if (!showExitDialog) {
            super.onBackPressed();
            return;
        }
        // Back is consumed without calling super. Only the positive button closes the activity,
        // through finish, and the negative button has no listener.
        EasyAlertDialogFragment.newInstance()
                .center(true)
                .title(R.string.dialog_notice)
                .message(R.string.easy_main_exit_tips)
                .positiveButton(R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        finish();
                    }
                })
                .negativeButton(R.string.dialog_cancel, null)
                .show(activity);
    }
}
