package cn.drabevex.android.user;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import cn.drabevex.android.R;

import com.google.gson.JsonObject;
import com.yuanhang.easyandroid.dialog.LoadingDialogFragment;
import com.yuanhang.easyandroid.helper.ToastUtils;
import com.yuanhang.easyandroid.helper.app.ActivityUtils;
import com.yuanhang.easyandroid.helper.text.PatternUtils;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.util.umeng.EventUtils;
import com.yuanhang.easyandroid.util.umeng.LoginSyncUtils;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 登录密码重置
 */
public class UserLoginPwdResetActivity extends UserPinGetActivity {

    /**
     * Resets the password using phone, pin and the new password. The reply is parsed as an ACCOUNT
     * login, so success also signs the user in.
     */
    @Override
    public void onSubmitPassword() {
        // The format rule is PatternUtils.isPassword; the length-error text is shown for any
        // failure.
        if (!PatternUtils.isPassword(passwordInput.getText().toString())) {
            ToastUtils.showRes(this, R.string.user_login_input_lpwd_length_error);
            passwordInput.requestFocus();
            return;
        }

        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);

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
                        // A reply arriving after the screen has closed is dropped.
                        if (ActivityUtils.isFinished(UserLoginPwdResetActivity.this)) {
                            return;
                        }

                        LoadingDialogFragment.dismiss(UserLoginPwdResetActivity.this);
                        UserLoginApi.LoginResult result = UserManager.parseLoginResult(UserLoginPwdResetActivity.this, json, "ACCOUNT", true);
                        ToastUtils.showText(UserLoginPwdResetActivity.this, result.message + "");

                        // On success the caller gets RESULT_OK, and the login screen follows up
                        // with a token login.
                        if (result.code == 0) {
                            EventUtils.onProfileSignIn(result.type + "", result.user.getUserId());
                            LoginSyncUtils.onLogin(UserLoginPwdResetActivity.this, null);

                            setResult(Activity.RESULT_OK);
                            overrideTransitionAnim(R.anim.easy_hold, R.anim.easy_fade_out);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final @NonNull Throwable throwable) throws Throwable {
                        // A failed request only closes the dialog and shows the message, so the
                        // form stays open for another try.
                        LoadingDialogFragment.dismiss(UserLoginPwdResetActivity.this);
                        ToastUtils.showText(UserLoginPwdResetActivity.this, throwable.getMessage());
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, so anything the parent does with pinType during its own
        // onCreate sees the earlier value.
        pinType = 4;

        titleBar.setTitle(R.string.user_login_forget);
    }
}
