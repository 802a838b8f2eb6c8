/*
 * Validates the two password fields when submit is tapped and, only if both pass, builds the
 * update post and hands it to SubmitUtils.submit together with this activity; nothing is sent from
 * any other path.
 */
package cn.drabevex.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.util.SubmitUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Changes the signed-in user's password: /api/user/userlpwdUpdate {oldPwd, newPwd}. The server's
 * message is shown; success closes the screen.
 */
public class UserLoginPwdUpdateActivity extends EasyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_pwd_update_activity);
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.user_pwd_update_title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        ViewFindUtils.setOnClickListener(view, R.id.user_pwd_update_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ClickUtils.isFastClick reports as coming too soon after the previous
                // one is dropped, so a double tap does not post twice.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                String oldPwd = ViewFindUtils.getText(view, R.id.user_pwd_update_old).toString();
                String newPwd = ViewFindUtils.getText(view, R.id.user_pwd_update_new).toString();
                // The old password only has to be non-empty, while the new one must pass
                // isPassword, the same at-least-8-characters rule as sign-up: "1234567" is refused
                // with the length message, "12345678" goes through.
                if (TextUtils.isEmpty(oldPwd)) {
                    ToastUtils.show(activity, R.string.user_login_input_lpwd_hint);
                    return;
                }
                if (!UserPinGetActivity.isPassword(newPwd)) {
                    ToastUtils.show(activity, R.string.user_login_input_lpwd_length_error);
                    return;
                }
                // Both values are read as typed, with no trimming, and sent as oldPwd and newPwd.
                SubmitUtils.submit(activity, EasyHttp.post(activity).url("/api/user/userlpwdUpdate").param("oldPwd", oldPwd).param("newPwd", newPwd));
            }
        });
    }
}
