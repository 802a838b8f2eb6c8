package cn.drabevex.easyandroid.dialog;

import androidx.fragment.app.FragmentActivity;

public class LoadingDialogFragment extends AppCompatBaseDialogFragment {

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    public LoadingDialogFragment text(int textId) {
        return this;
    }

    public LoadingDialogFragment cancelable(boolean cancelable) {
        return this;
    }

    public static void dismissCurrent(FragmentActivity activity) {
    }
}
