package cn.drabevex.easyandroid.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

public class AppCompatBaseDialogFragment extends AppCompatDialogFragment {
    public Bundle bundle = new Bundle();

    public AppCompatBaseDialogFragment() {
        setArguments(bundle);
    }

    public void show(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().add(this, getClass().getName()).commitAllowingStateLoss();
    }
}
