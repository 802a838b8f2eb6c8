/*
 * Shows a titled screen with two copy buttons. After two store checks pass, each button puts a
 * store-specific link on the clipboard and confirms with a dialog. The two listeners differ only
 * in the link path, queue versus queue2, and both end with a storeId query parameter that
 * StoreUtils supplies at click time.
 */
package cn.drabevex.queue.ui.store.admin;

import android.os.Bundle;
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

public class StoreWebAdminFragment extends EasyFragment {
    protected TitleBar mTitleBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_web_admin_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title bar is looked up once and kept in a field, and its back action is bound to the
        // hosting activity.
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_web_admin_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        ViewFindUtils.setOnClickListener(view, R.id.store_web_admin_web_url1_copy, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both StoreUtils checks must pass, isStoreOwnerVip22 first and then
                // isStoreManage. If either fails, the click returns silently with nothing copied
                // and no message shown.
                if(!StoreUtils.isStoreOwnerVip22(activity)) {
                    return;
                }
                if(!StoreUtils.isStoreManage(activity)) {
                    return;
                }
                // The store id is read when the button is clicked, not when the view is created,
                // so a store id of 42 at that moment yields a link ending in storeId=42.
                ClipboardUtils.copyToClipboard(activity, "https://queue.example/queue?storeId=" + StoreUtils.getStoreId(activity), new ClipboardUtils.ClipboardListener<CharSequence>()
                {
                    @Override
                    public void onClipboard(int i, CharSequence s)
                    {
                        // The listener's int and text arguments are ignored, so the same
                        // confirmation dialog appears whatever they carry.
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(cn.drabevex.android.R.string.social_copy_success).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_web_admin_web_url2_copy, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same two guards as the first button, in the same order, with the same silent
                // return on failure.
                if(!StoreUtils.isStoreOwnerVip22(activity)) {
                    return;
                }
                if(!StoreUtils.isStoreManage(activity)) {
                    return;
                }
                ClipboardUtils.copyToClipboard(activity, "https://queue.example/queue2?storeId=" + StoreUtils.getStoreId(activity), new ClipboardUtils.ClipboardListener<CharSequence>()
                {
                    @Override
                    public void onClipboard(int i, CharSequence s)
                    {
                        EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(cn.drabevex.android.R.string.social_copy_success).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                    }
                });
            }
        });
    }
}
