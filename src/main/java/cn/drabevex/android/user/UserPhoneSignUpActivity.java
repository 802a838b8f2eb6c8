/*
 * Turns the phone and pin form of UserPinGetActivity into sign-up: it reveals the nickname field
 * and fills onSubmitPassword, which the parent calls only after it has checked that phone and pin
 * are non-empty. pinType is left at the parent's 1, so the pin request goes out as a sign-up pin.
 * The reply goes through parseUserLogin with save true, so a successful sign-up stores the user
 * and any token before returning RESULT_OK.
 */
package cn.drabevex.android.user;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Sign-up with phone, SMS pin, nickname and password. Success signs the new user in and returns
 * RESULT_OK.
 */
public class UserPhoneSignUpActivity extends UserPinGetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titleBar and the views are found in super.onCreate, so this must come after that call.
        titleBar.setTitle(R.string.user_sign_up_title);
        ViewFindUtils.setVisible(view, R.id.user_pin_nick_name, true);
    }

    @Override
    public void onSubmitPassword() {
        // Same at-least-8-characters rule as elsewhere; a short password keeps the form open and
        // focuses the field.
        if (!isPassword(passwordInput.getText().toString())) {
            ToastUtils.show(this, R.string.user_login_input_lpwd_length_error);
            passwordInput.requestFocus();
            return;
        }
        // The loading dialog opened here is dismissed in both the reply and the error callback.
        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);
        EasyHttp.post(this).url("/api/user/register")
                .param("phone", phoneInput.getText().toString())
                .param("pin", pinInput.getText().toString())
                .param("pwd", passwordInput.getText().toString())
                .param("nickName", ViewFindUtils.getText(view, R.id.user_pin_nick_name).toString())
                .observeToJson().subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject json) throws Throwable {
                        // A reply that arrives after the activity is destroyed is dropped before
                        // it touches the dialog or stores anything.
                        if (ActivityUtils.isDestroyed(activity)) {
                            return;
                        }
                        LoadingDialogFragment.dismissCurrent(activity);
                        // The type "ACCOUNT" marks a password sign-in; the server message is shown
                        // whatever the code, and any code other than 0 leaves the form open for
                        // another try.
                        UserLoginApi.LoginResult result = UserBaseUtils.parseUserLogin(activity, json, "ACCOUNT", true);
                        ToastUtils.show(activity, result.message);
                        if (result.code == 0) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request shows the throwable's message and keeps everything
                        // typed so far.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }
}
