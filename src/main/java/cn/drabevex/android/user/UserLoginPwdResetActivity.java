/*
 * Password-reset screen built on UserPinGetActivity's phone, PIN and password inputs.
 * onSubmitPassword checks the new password, posts phone, new password and PIN to the reset
 * endpoint, and parses the reply as an ACCOUNT login. On code 0 it logs a sign-in and closes with
 * RESULT_OK, which UserLoginActivity follows with a token login. Network errors dismiss the
 * loading dialog and toast the error message.
 */
package cn.drabevex.android.user;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import cn.drabevex.android.R;

import com.google.gson.JsonObject;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 登录密码重置
 */
public class UserLoginPwdResetActivity extends UserPinGetActivity {

    @Override
    public void onSubmitPassword() {
        // The format rule is isPassword; the length-error text is shown for any failure.
        if (!isPassword(passwordInput.getText().toString())) {
            ToastUtils.show(this, R.string.user_login_input_lpwd_length_error);
            passwordInput.requestFocus();
            return;
        }

        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);

        // Each value gets "" prepended, so the params always hold strings, even for an empty
        // field.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("phone", "" + phoneInput.getText().toString());
        params.put("newPwd", "" + passwordInput.getText().toString());
        params.put("pin", "" + pinInput.getText().toString());
        EasyHttp.post(this).url("/api/user/userlpwdRest")
                .params(params)
                .observeToJson()
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject json) throws Throwable {
                        // A reply that arrives after the screen is torn down is ignored, so the
                        // dialog and toast calls never touch a destroyed activity.
                        if (ActivityUtils.isDestroyed(UserLoginPwdResetActivity.this)) {
                            return;
                        }

                        LoadingDialogFragment.dismissCurrent(UserLoginPwdResetActivity.this);
                        UserLoginApi.LoginResult result = UserBaseUtils.parseUserLogin(UserLoginPwdResetActivity.this, json, "ACCOUNT", true);
                        ToastUtils.show(UserLoginPwdResetActivity.this, result.message + "");

                        // Only code 0 closes the screen. Any other code leaves the form filled in
                        // for another try.
                        if (result.code == 0) {
                            AppAgentUtils.onEvent(UserLoginPwdResetActivity.this, "PROFILE_SIGN_IN", result.type + " " + result.user.getUserId());

                            setResult(Activity.RESULT_OK);
                            finish(R.anim.easy_hold, R.anim.easy_fade_out);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // The error path only clears the dialog and shows the message. The screen
                    // stays open and no result is set.
                    @Override
                    public void accept(final @NonNull Throwable throwable) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(UserLoginPwdResetActivity.this);
                        ToastUtils.show(UserLoginPwdResetActivity.this, throwable.getMessage());
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pinType and the title are assigned only after super.onCreate has run.
        pinType = 4;

        titleBar.setTitle(R.string.user_login_forget);
    }
}
