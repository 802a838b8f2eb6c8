/*
 * Tests the password-reset and phone sign-up screens, both extending UserPinGetActivity, by
 * opening each from the sign-in screen. Three helpers carry the shared steps in order. open ticks
 * consent and starts the screen from the Intent the sign-in screen queued. pin sends a code and
 * types it from the server's SMS outbox. back replays the result to the sign-in screen. Each test
 * checks one refused submit (a short password, a wrong code) before the accepted one, on both the
 * app's stored user and the server's records.
 */
package cn.drabevex.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import queueserver.Db;

/** Password reset and sign-up by phone with the SMS pin, both opened from the sign-in screen. */
public class UserPinScreensTest extends AppTestCase {

    /** Taps the link on the sign-in screen (consent ticked) and starts the screen it opens for its result. */
    private <T extends UserPinGetActivity> T open(UserLoginActivity login, int link, Class<T> screen) {
        // Consent is ticked first; without it the link only toasts the agreement error, as the
        // reset test shows.
        click(login, R.id.user_login_policy_agreement_layout);
        click(login, link);
        // peek leaves the Intent queued, so back can later take the same one with
        // getNextStartedActivityForResult.
        return start(screen, shadowOf(login).peekNextStartedActivityForResult().intent);
    }

    /** Sends the pin to the phone and types the pin the SMS outbox shows. */
    private void pin(UserPinGetActivity screen, String phone) {
        type(screen, R.id.user_pin_phone, phone);
        click(screen, R.id.user_pin_get);
        assertEquals("The code has been sent", ShadowToast.getTextOfLatestToast());
        // The newest outbox entry is taken as the SMS just sent, and its recipient is checked
        // before its text is used.
        Db.Notice sms = server.db.outbox.get(server.db.outbox.size() - 1);
        assertEquals(phone, sms.to);
        // Removing every non-digit runs the message's digits together, so this yields the pin only
        // while the code is the only digits in the message.
        type(screen, R.id.user_pin_pin, sms.text.replaceAll("\\D", ""));
    }

    /** The screen's result handed back to the sign-in screen, which then confirms the sign-in and closes. */
    private void back(UserLoginActivity login, Activity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // This is the Intent the sign-in screen queued when the link was tapped, answered here
        // with RESULT_OK.
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Lets the sign-in screen handle the result before it is checked for finishing.
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetsThePasswordWithTheSmsPin() {
        Db.User ann = account("13800000001", "Ann");
        UserLoginActivity login = start(UserLoginActivity.class);
        click(login, R.id.login_forget);
        // The first tap, made before consent, is refused with the agreement error.
        assertEquals(login.getString(R.string.user_login_policy_agreement_tips_error), ShadowToast.getTextOfLatestToast());
        UserLoginPwdResetActivity reset = open(login, R.id.login_forget, UserLoginPwdResetActivity.class);

        // Asking for a pin with no phone typed gets the phone hint back.
        click(reset, R.id.user_pin_get);
        assertEquals(reset.getString(R.string.user_pin_get_phone_hint), ShadowToast.getTextOfLatestToast());
        pin(reset, ann.phone);
        // "short" has 5 characters and fails the length check, so the server keeps the account's
        // default secret123.
        type(reset, R.id.user_pin_password, "short");
        click(reset, R.id.user_pin_submit);
        assertEquals(reset.getString(R.string.user_login_input_lpwd_length_error), ShadowToast.getTextOfLatestToast());
        assertEquals("secret123", ann.pwd);

        type(reset, R.id.user_pin_password, "newsecret1");
        click(reset, R.id.user_pin_submit);
        assertEquals("Password reset", ShadowToast.getTextOfLatestToast());
        assertEquals("newsecret1", ann.pwd);
        // A successful reset also signs the user in on the app before the screen closes.
        assertEquals(ann.userId, UserBaseUtils.getCurUser(context, false).getUserId());
        back(login, reset);
    }

    @Test
    public void signsUpByPhoneWithTheSmsPin() {
        UserLoginActivity login = start(UserLoginActivity.class);
        UserPhoneSignUpActivity signUp = open(login, R.id.login_register, UserPhoneSignUpActivity.class);
        pin(signUp, "13800000009");
        // Reads back the pin the helper typed so a wrong one can be built from it.
        String pin = ((android.widget.EditText) signUp.findViewById(R.id.user_pin_pin)).getText().toString();
        type(signUp, R.id.user_pin_nick_name, "Dan");
        type(signUp, R.id.user_pin_password, "secret999");
        // Adding a "0" makes it one digit longer than the real code, so it cannot match.
        type(signUp, R.id.user_pin_pin, pin + "0");
        click(signUp, R.id.user_pin_submit);
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertNull(UserBaseUtils.getCurUser(context, false));
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.user_pin_pin, pin);
        click(signUp, R.id.user_pin_submit);
        assertEquals("Signed up", ShadowToast.getTextOfLatestToast());
        // The new account is looked up on the server by the id the app stored, so both sides must
        // agree.
        Db.User dan = server.db.users.get(UserBaseUtils.getCurUser(context, false).getUserId());
        assertEquals("13800000009", dan.phone);
        assertEquals("Dan", dan.nickName);
        assertEquals(dan.userId, server.db.tokens.get(PreferencesUtils.get(context, "user_token", "")));
        back(login, signUp);
    }
}
