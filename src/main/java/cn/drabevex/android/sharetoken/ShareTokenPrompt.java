/*
 * Reads the first clipboard item when called. If its text holds a web address and differs from the
 * text last offered, it stores that text in preferences. It then shows a dialog with the full
 * text, whose open button starts the first address found.
 */
package cn.drabevex.android.sharetoken;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import java.util.regex.Matcher;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.PreferencesUtils;

/**
 * Share token: text someone shared that holds a link and was copied to the clipboard. On return to
 * the app it is offered once for opening.
 */
public class ShareTokenPrompt {

    public static void show(final FragmentActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // An empty clipboard, a missing clipboard service or an item without text ends here with
        // nothing shown.
        if (clip == null || clip.getItemCount() == 0 || TextUtils.isEmpty(clip.getItemAt(0).getText())) {
            return;
        }
        String text = clip.getItemAt(0).getText().toString();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // The same text is offered only once.
        if (text.equals(PreferencesUtils.get(activity, "share_token_last", "")) || !matcher.find()) {
            return;
        }
        // The text is stored before the dialog shows, so it is not offered again whether the user
        // opens it or cancels.
        PreferencesUtils.set(activity, "share_token_last", text);
        // Only the first match is used; in text with two links, the second link is ignored.
        final String url = matcher.group();
        EasyAlertDialogFragment.newInstance().center(true).title(R.string.share_token_title).content(text)
                .positiveButton(R.string.share_token_open, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        EasyTypeAction.startAction(activity, "", "url", url);
                    }
                }).negativeButton(R.string.dialog_cancel, null).show(activity);
    }
}
