/*
 * Shows the store admin screen, with a title bar and two copy buttons. onViewCreated reads the
 * current store id and closes the host activity if the id is empty. Each button first checks that
 * the user owns and manages the store. It then puts a web address carrying that store id on the
 * clipboard and shows a success dialog. The store id is read once, when the view is created, and
 * both click handlers reuse it.
 */
package cn.drabevex.queue.ui.store.admin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreAdminFragment extends EasyFragment {
    protected TitleBar mTitleBar;
    /**
     * Set in onViewCreated and read later by both click handlers, so its value comes from when the
     * view was built, not from when a button is tapped.
     */
    protected String storeId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_admin_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity has already checked the id, but this fragment checks it again. An
        // empty id closes the activity before any view is wired.
        storeId = StoreUtils.getStoreId(activity) + "";
        if (TextUtils.isEmpty(storeId)) {
            activity.finish();
            return;
        }
        mTitleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_admin_title);
        // BackAction is given the host activity, so tapping the left action leaves the whole
        // screen, not just this fragment.
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        ViewFindUtils.setOnClickListener(view, R.id.store_admin_web_url1_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy goes ahead only if both the owner check and the manage check pass. If
                // either fails, the handler returns without copying anything.
                if (!StoreUtils.checkStoreOwner(activity)) {
                    return;
                }
                if (!StoreUtils.checkStoreManage(activity)) {
                    return;
                }
                // The copied text is a fixed web address with this store's id added as the storeId
                // query parameter. Both buttons build it the same way.
                ClipboardUtils.copyToClipboard(activity, "https://app.example/queue?storeId=" + storeId, new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int code, CharSequence text) {
                        // The result code is not checked, so the success notice appears whenever
                        // the clipboard callback fires.
                        EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice)
                                .content(cn.drabevex.android.R.string.social_copy_success).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        });
        // Same as the first button, except that the address uses a different path. Both checks run
        // again on each tap.
        ViewFindUtils.setOnClickListener(view, R.id.store_admin_web_url2_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StoreUtils.checkStoreOwner(activity)) {
                    return;
                }
                if (!StoreUtils.checkStoreManage(activity)) {
                    return;
                }
                ClipboardUtils.copyToClipboard(activity, "https://app.example/queue2?storeId=" + storeId, new ClipboardUtils.ClipboardListener<CharSequence>() {
                    @Override
                    public void onClipboard(int code, CharSequence text) {
                        EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice)
                                .content(cn.drabevex.android.R.string.social_copy_success).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        });
    }
}
