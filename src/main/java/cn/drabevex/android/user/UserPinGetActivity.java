/*
 * Base form for the flows that need an SMS pin. onCreate finds the shared views into protected
 * fields that subclasses use after calling super.onCreate. onClick serves both buttons: both
 * require a phone, the pin button then posts the request with pinType, and submit also requires a
 * pin before calling onSubmitPassword, which is empty here. isPassword is a static rule that other
 * screens of the package call.
 */
package cn.drabevex.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Phone form with an SMS pin: "get pin" sends /api/user/pinGet {phone, pinType}; submit checks
 * phone and pin and hands over to onSubmitPassword, which subclasses fill (password reset,
 * sign-up).
 */
public class UserPinGetActivity extends EasyActivity implements View.OnClickListener {

    /**
     * These are set in onCreate and are null before it, so subclasses may touch them only after
     * super.onCreate.
     */
    protected TitleBar titleBar;
    protected EditText phoneInput;
    protected EditText pinInput;
    protected EditText passwordInput;
    /**
     * What the pin is for, sent with the pin request: 1 sign-up, 4 password reset.
     */
    protected int pinType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_pin_get_activity);
        titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        phoneInput = ViewFindUtils.findView(view, R.id.user_pin_phone);
        pinInput = ViewFindUtils.findView(view, R.id.user_pin_pin);
        passwordInput = ViewFindUtils.findView(view, R.id.user_pin_password);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        ViewFindUtils.setOnClickListener(view, R.id.user_pin_get, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_pin_submit, this);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps that isFastClick flags are ignored, so one tap sends at most one pin
        // request.
        if (ClickUtils.isFastClick()) {
            return;
        }
        // The phone check comes before the button branch, so both the pin button and submit refuse
        // an empty phone and move focus to it.
        if (TextUtils.isEmpty(phoneInput.getText())) {
            ToastUtils.show(this, R.string.user_pin_get_phone_hint);
            phoneInput.requestFocus();
            return;
        }
        if (v.getId() == R.id.user_pin_get) {
            // The waiting dialog is closed in either callback, and the server's message is shown
            // whether or not it reports success, since no code is checked here.
            LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(this);
            EasyHttp.post(this).url("/api/user/pinGet").param("phone", phoneInput.getText().toString())
                    .param("pinType", "" + pinType).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                        @Override
                        public void accept(EasyBaseEvent event) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, event.message);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, throwable.getMessage());
                        }
                    });
        } else if (v.getId() == R.id.user_pin_submit) {
            // Only presence of a pin is checked here; its length and format are left to the
            // server.
            if (TextUtils.isEmpty(pinInput.getText())) {
                ToastUtils.show(this, R.string.user_pin_input_hint);
                pinInput.requestFocus();
                return;
            }
            // From here on phone and pin are non-empty; checking the password is up to the
            // subclass.
            onSubmitPassword();
        }
    }

    /**
     * Phone and pin are filled in by now.
     */
    public void onSubmitPassword() {
    }

    /**
     * The password rule of the sign-in screen: at least 8 characters.
     */
    protected static boolean isPassword(String password) {
        // Null is rejected; length counts UTF-16 chars, so "abcdefgh" passes and "abcdefg" fails.
        return password != null && password.length() >= 8;
    }
}
