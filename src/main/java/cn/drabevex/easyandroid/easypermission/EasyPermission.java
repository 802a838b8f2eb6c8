/*
 * Runtime permission helper. The builder collects permissions and alert texts. start checks which
 * permissions are missing and then does one of three things: answers at once, shows an explaining
 * alert first, or calls request directly. request hands this object and the callback to a headless
 * RequestFragment, whose result handler calls back into onResult. onResult checks the permissions
 * again instead of reading the grant array, and may offer the settings page before reporting the
 * denial.
 */
package cn.drabevex.easyandroid.easypermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Runtime permissions: with(activity).permissions(..).askAlertContent(..).start(callback).
 * Permissions already held are reported granted at once. Otherwise the ask-alert text is shown
 * first (only the first time with askAlertShowOnce), then the system asks; when a permission was
 * denied for good, the never-ask text offers the app's settings page.
 */
public class EasyPermission {

    /**
     * The same code is passed to the system request and to both callback methods.
     */
    private static final int REQUEST_CODE = 10031;
    /**
     * One headless fragment per activity, found again by this tag.
     */
    private static final String FRAGMENT_TAG = "easy_permission";

    private final FragmentActivity activity;
    /**
     * Empty by default, so calling start without permissions reports granted at once.
     */
    private String[] permissions = new String[0];
    private boolean askAlertShowOnce;
    private int askAlertContent;
    private int neverAskAlertContent;

    private EasyPermission(Activity activity) {
        // The cast throws ClassCastException for an Activity that is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }

    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    public EasyPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public EasyPermission askAlertShowOnce(boolean showOnce) {
        this.askAlertShowOnce = showOnce;
        return this;
    }

    public EasyPermission askAlertContent(int resId) {
        this.askAlertContent = resId;
        return this;
    }

    public EasyPermission neverAskAlertContent(int resId) {
        this.neverAskAlertContent = resId;
        return this;
    }

    public void start(PermissionCallback callback) {
        if (denied().length == 0) {
            callback.onPermissionGranted(REQUEST_CODE, permissions);
            return;
        }
        // The key follows the given order of permissions; for example, CAMERA then RECORD_AUDIO
        // gives a different key from the reverse order.
        String askedKey = "easy_permission_asked_" + TextUtils.join(",", permissions);
        // The alert shows when a text is set, unless askAlertShowOnce is on and this key is
        // already stored. The key is stored before the alert is shown.
        if (askAlertContent != 0 && !(askAlertShowOnce && PreferencesUtils.get(activity, askedKey, false))) {
            PreferencesUtils.set(activity, askedKey, true);
            EasyAlertDialogFragment.newInstance().center(true).title(R.string.dialog_notice).content(askAlertContent)
                    .positiveButton(R.string.dialog_ok, (dialog, which) -> request(callback))
                    .negativeButton(R.string.dialog_cancel, (dialog, which) -> callback.onPermissionDenied(REQUEST_CODE, denied()))
                    .show(activity);
        } else {
            request(callback);
        }
    }

    private String[] denied() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    private void request(PermissionCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            // commitNow adds the fragment synchronously, so requestPermissions can be called on it
            // a few lines below.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        // Owner and callback are overwritten on each request, so the shared fragment answers only
        // the latest one.
        fragment.owner = this;
        fragment.callback = callback;
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    void onResult(PermissionCallback callback) {
        // Permission state is read afresh rather than taken from grantResults.
        String[] denied = denied();
        if (denied.length == 0) {
            callback.onPermissionGranted(REQUEST_CODE, permissions);
            return;
        }
        boolean deniedForGood = false;
        for (String permission : denied) {
            // After a denial, a false rationale for any one permission marks the whole set as
            // denied for good.
            deniedForGood |= !activity.shouldShowRequestPermissionRationale(permission);
        }
        if (deniedForGood && neverAskAlertContent != 0) {
            EasyAlertDialogFragment.newInstance().center(true).title(R.string.dialog_notice).content(neverAskAlertContent)
                    .positiveButton(R.string.easy_permission_settings, (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                    .negativeButton(R.string.dialog_cancel, null).show(activity);
        }
        // The denial is reported at once, even while the settings alert is still open.
        callback.onPermissionDenied(REQUEST_CODE, denied);
    }

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode, String[] permissions);

        void onPermissionDenied(int requestCode, String[] permissions);
    }

    /** Headless fragment that receives the system's answer. */
    public static class RequestFragment extends Fragment {

        EasyPermission owner;
        PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE && owner != null) {
                // owner is cleared before onResult runs, so a repeated delivery is ignored.
                EasyPermission finished = owner;
                owner = null;
                finished.onResult(callback);
            }
        }
    }
}
