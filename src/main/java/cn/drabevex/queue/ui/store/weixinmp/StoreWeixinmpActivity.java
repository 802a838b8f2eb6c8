/*
 * Shows a signed-in user with a saved current store how to reach that store in the mini-program.
 * The layout text holds placeholders, and onCreate swaps each one for a highlighted, tappable
 * value. Each value is a ClickableColorSpan that draws in the action color without an underline.
 * Tapping it copies its value to the clipboard and then opens a notice dialog naming what was
 * copied. The link movement method set on each text view is what lets those spans receive taps at
 * all.
 */
package cn.drabevex.queue.ui.store.weixinmp;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

public class StoreWeixinmpActivity extends EasyActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen closes before any layout is set when no user is signed in or no store id is
        // saved, and each return keeps the rest of onCreate from running on a finishing activity.
        if (UserBaseUtils.getCurUser(activity) == null) {
            activity.finish();
            return;
        }

        if (TextUtils.isEmpty(StoreUtils.getStoreId(activity))) {
            activity.finish();
            return;
        }

        setContentView(R.layout.store_weixinmp_activity);

        final TitleBar mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_weixinmp_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Page path given to the mini-program, built from the saved store id; for a store id of 42
        // it becomes "/pages/index/index?storeId=42".
        final String path = "/pages/index/index?storeId=" + StoreUtils.getStoreId(activity);

        final TextView storeWeixinmpAppidTextView = ViewFindUtils.findView(view, R.id.store_weixinmp_appid);
        final String storeWeixinmpAppid = storeWeixinmpAppidTextView.getText().toString();
        final Spanny storeWeixinmpAppidSpanny = new Spanny(storeWeixinmpAppid);
        // Each {token} found in the layout text is replaced by a span whose visible text and
        // copied value are the same string; the span's first argument is only the label shown in
        // the copy dialog.
        storeWeixinmpAppidSpanny.replace(storeWeixinmpAppid.indexOf("{appid}"), storeWeixinmpAppid.indexOf("{appid}") + "{appid}".length(), new Spanny("YOUR_WEIXIN_MP_APPID", new ClickableColorSpan("小程序APPID", "YOUR_WEIXIN_MP_APPID", ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
        storeWeixinmpAppidSpanny.replace(storeWeixinmpAppid.indexOf("{appname}"), storeWeixinmpAppid.indexOf("{appname}") + "{appname}".length(), new Spanny("排队一点通", new ClickableColorSpan("小程序名称", "排队一点通", ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
        // Without LinkMovementMethod the TextView would not pass taps on to its ClickableSpans, so
        // the values could not be copied.
        storeWeixinmpAppidTextView.setMovementMethod(LinkMovementMethod.getInstance());
        storeWeixinmpAppidTextView.setText(storeWeixinmpAppidSpanny);

        final TextView storeWeixinmpPathTextView = ViewFindUtils.findView(view, R.id.store_weixinmp_path);
        final String storeWeixinmpPath = storeWeixinmpPathTextView.getText().toString();
        final Spanny storeWeixinmpPathSpanny = new Spanny(storeWeixinmpPath);
        storeWeixinmpPathSpanny.replace(storeWeixinmpPath.indexOf("{path}"), storeWeixinmpPath.indexOf("{path}") + "{path}".length(), new Spanny(path, new ClickableColorSpan("小程序路径", path, ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
        storeWeixinmpPathTextView.setMovementMethod(LinkMovementMethod.getInstance());
        storeWeixinmpPathTextView.setText(storeWeixinmpPathSpanny);
    }

    /**
     * Non-static inner class, so onClick can use the enclosing activity for the clipboard call and
     * for showing the dialog.
     */
    public class ClickableColorSpan extends ClickableSpan {
        String name;
        String value;
        int color;

        ClickableColorSpan(String name, String value, int color) {
            this.name = name;
            this.value = value;
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(this.color);
            //去掉下划线
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The dialog opens from the clipboard callback, so it appears only once the copy
            // utility reports back; its content is name followed by the shared copy-success
            // string.
            ClipboardUtils.copyToClipboard(activity, this.value, new ClipboardUtils.ClipboardListener<CharSequence>() {
                @Override
                public void onClipboard(int i, CharSequence o) {
                    EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.dialog_notice).content(name + activity.getString(cn.drabevex.android.R.string.social_copy_success)).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
                }
            });
        }
    }
}
