/*
 * Drives the sign-in screen through AppTestCase against the in-process server. The first test
 * seeds an account, checks that the third-party sign-in views are hidden, then walks through an
 * empty form, a wrong password and the right one. Success is judged on the app side, with the
 * screen finishing with RESULT_OK and the user stored, and on the server side, where the saved
 * token maps to that user. The second test taps the agreement and policy links and fetches the
 * page each started Intent's url points at.
 */
package cn.drabevex.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import queueserver.Db;

/**
 * Account + password sign-in on the login screen against the replacement server.
 */
public class UserLoginActivityTest extends AppTestCase {

    @Test
    public void signsInWithAccountAndPassword() {
        Db.User user = account("13800000001", "Ann");
        UserLoginActivity activity = start(UserLoginActivity.class);

        // third-party sign-in is not offered
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_title_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_weixin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_qq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_huawei).getVisibility());

        click(activity, R.id.login_input_login_btn);
        // With nothing typed, the account is checked first, so its hint is the toast.
        assertEquals(activity.getString(R.string.user_login_input_account_hint), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.login_input_account, user.phone);
        type(activity, R.id.login_input_lpwd, "wrong-password");
        // Consent is tapped once here and not again before the retry below, so it stays as set
        // here.
        click(activity, R.id.user_login_policy_agreement_layout);
        click(activity, R.id.login_input_login_btn);
        // The server's message is shown, while the screen stays open and no user is stored.
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(UserBaseUtils.getCurUser(activity, false));

        // Only the password changes; the account typed above is still in its field.
        type(activity, R.id.login_input_lpwd, user.pwd);
        click(activity, R.id.login_input_login_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(user.userId, UserBaseUtils.getCurUser(activity, false).getUserId());
        // The token the app saved under user_token must be one the server issued to this user.
        assertEquals(user.userId, server.db.tokens.get(PreferencesUtils.get(activity, "user_token", "")));
    }

    @Test
    public void theTermsLinksOpenTheirPages() throws Exception {
        UserLoginActivity activity = start(UserLoginActivity.class);
        click(activity, R.id.login_agreement);
        // nextStarted removes the Intent it returns, so the next call sees the policy screen and
        // not the agreement again.
        assertTrue(page(nextStarted(activity).getStringExtra("url")).contains("<h3>User agreement</h3>"));
        click(activity, R.id.login_policy);
        assertTrue(page(nextStarted(activity).getStringExtra("url")).contains("<h3>Privacy policy</h3>"));
    }
}
