/*
 * The caller builds and configures the request; this helper only subscribes to it and ties the
 * reply to the loading dialog, a toast and closing the screen.
 */
package cn.drabevex.android.util;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class SubmitUtils {

    /**
     * Sends a form screen's request behind a loading dialog and shows the reply's message (or the
     * error's); success (code 0) closes the screen.
     */
    public static void submit(final EasyActivity activity, EasyHttpPost request) {
        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
        request.observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                // The screen may have closed while the request was in flight; then neither the
                // dialog nor a toast is touched.
                if (ActivityUtils.isDestroyed(activity)) {
                    return;
                }
                // The dialog goes before the toast, so the message is not shown under it.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, event.message);
                // Any other code leaves the screen open with its input, and the user sees only the
                // message.
                if (event.code == 0) {
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // On failure the screen always stays open.
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }
}
