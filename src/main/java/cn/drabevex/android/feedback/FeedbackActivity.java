/*
 * Builds a feedback form whose title, tag and store id come from the starting intent and are sent
 * along with the typed content and phone. A tap on submit must pass a fast-click guard and an
 * empty-content check before the request from FeedbackHttpClient.add is handed to SubmitUtils.
 */
package cn.drabevex.android.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.util.SubmitUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Feedback form. Extras: "title" (screen title, also sent), "tag" and "storeId" (the store it is
 * about, if any). Content is required, a contact phone optional; success closes the form.
 */
public class FeedbackActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        final String title = BundleUtils.getExtra(getIntent(), "title", getString(R.string.feedback_title));
        final String tag = BundleUtils.getExtra(getIntent(), "tag", "");
        final String storeId = BundleUtils.getExtra(getIntent(), "storeId", "");
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        // The phone box is filled in only when a user is signed in; it stays editable, and
        // whatever text it holds at submit time is what gets sent.
        if (UserBaseUtils.getCurUser(this, false) != null) {
            ViewFindUtils.setText(view, R.id.feedback_phone, UserBaseUtils.getCurUser(this, false).getPhone());
        }
        ViewFindUtils.setOnClickListener(view, R.id.feedback_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in quick succession are dropped so that one press does not post the
                // feedback twice.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // The content is trimmed, so text made only of spaces counts as empty and shows
                // the hint instead of sending; the phone is sent untrimmed.
                String content = ViewFindUtils.getText(view, R.id.feedback_content).toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show(activity, R.string.feedback_content_hint);
                    return;
                }
                SubmitUtils.submit(activity, FeedbackHttpClient.add(activity, storeId, title, tag, content, ViewFindUtils.getText(view, R.id.feedback_phone).toString()));
            }
        });
    }
}
