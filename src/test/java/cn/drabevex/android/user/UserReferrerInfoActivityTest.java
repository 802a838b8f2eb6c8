/*
 * Signs in a seeded account, gives its server record a referrer code, then opens the referrer
 * screen to check the code and description shown and that copying puts the code on the clipboard.
 */
package cn.drabevex.android.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.R;
import cn.drabevex.queue.AppTestCase;

/** The referrer programme shows the user's code and what it gives, and copies the code. */
public class UserReferrerInfoActivityTest extends AppTestCase {

    @Test
    public void showsAndCopiesTheReferrerCode() {
        // The code is set after the login reply was read, so the screen must get it from the
        // server when it starts.
        signIn(account("13800000001", "Ann")).referrerCode = "RANN";
        UserReferrerInfoActivity screen = start(UserReferrerInfoActivity.class, new Intent(context, UserReferrerInfoActivity.class));
        assertEquals("RANN", text(screen, R.id.user_referrer_info_code));
        assertEquals("10% off with a referrer code", text(screen, R.id.user_referrer_info_desc));

        click(screen, R.id.user_referrer_info_copy);
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals("RANN", clipboard());
    }
}
