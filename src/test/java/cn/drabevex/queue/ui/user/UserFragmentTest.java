/*
 * Tests the Mine tab of the main screen and the screens it opens. It covers the user's name, id
 * and type, profile edits of nickname and avatar, help, sign-out and the password change. Both
 * tests reach the tab through mineTab. Edits are checked by reading the server's user record
 * directly.
 */
package cn.drabevex.queue.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.user.UserBaseInfoActivity;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginPwdUpdateActivity;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.MainActivity;
import queueserver.Db;

/** The Mine tab (profile, password change, sign-out, help). */
public class UserFragmentTest extends AppTestCase {

    /**
     * Sets queue_scene_seted first, then selects page 1, the Mine tab, and idles so the tab
     * finishes loading.
     */
    private MainActivity mineTab() {
        PreferencesUtils.set(context, "queue_scene_seted", "1");
        MainActivity main = start(MainActivity.class);
        main.setCurItem(1);
        idle();
        return main;
    }

    @Test
    public void showsTheUserAndOpensProfileHelpAndSignsOut() throws Exception {
        Db.User ann = signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        MainActivity main = mineTab();
        assertEquals("Ann", text(main, R.id.user_mine_nick_name));
        assertEquals("ID: " + ann.userId, text(main, R.id.user_mine_user_id));
        // Having opened a store, Ann is shown with the user_type_14 label.
        assertEquals(main.getString(cn.drabevex.android.R.string.user_type_14), text(main, R.id.user_mine_employee_type));

        click(main, R.id.user_mine_user_info);
        UserBaseInfoActivity profile = start(UserBaseInfoActivity.class, nextStarted(main));
        assertEquals(ann.phone, text(profile, cn.drabevex.android.R.id.user_base_info_phone));
        click(profile, cn.drabevex.android.R.id.user_base_info_nick_name_layout);
        // The nickname typed into the input dialog changes both the server record and the profile
        // screen.
        input(profile, "Annie");
        assertEquals("Annie", ann.nickName);
        assertEquals("Annie", text(profile, cn.drabevex.android.R.id.user_base_info_nick_name));
        click(profile, cn.drabevex.android.R.id.user_base_info_avatar_layout); // the system picker gives back a photo
        File photo = new File(context.getCacheDir(), "me.png");
        // Four bytes, the start of the PNG signature, serve as the picked photo.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The picker result is delivered to the request the profile started, carrying the file
        // URI.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The avatar becomes the server URL of the uploaded file, the only one in the files map.
        assertEquals(server.url() + "/files/" + server.db.files.keySet().iterator().next(), ann.avatar);

        click(main, R.id.user_mine_help);
        assertEquals(HelpListActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        click(main, cn.drabevex.android.R.id.user_mine_logout);
        ok(main);
        // Sign-out clears the current user, and the tab falls back to the user_type_0 label with
        // the logout button hidden.
        assertNull(UserBaseUtils.getCurUser(context, false));
        assertEquals(main.getString(cn.drabevex.android.R.string.user_type_0), text(main, R.id.user_mine_nick_name));
        assertEquals(View.GONE, main.findViewById(cn.drabevex.android.R.id.user_mine_logout).getVisibility());
    }

    @Test
    public void changesThePasswordOnceOldAndNewPasswordsAreRight() {
        Db.User cat = signIn(account("13800000003", "Cat"));
        MainActivity main = mineTab();
        click(main, R.id.user_mine_pwd_update);
        UserLoginPwdUpdateActivity screen = start(UserLoginPwdUpdateActivity.class, nextStarted(main));
        // Each try gives the old password, the new password and the expected toast: an empty old
        // password, a new one that is too short, a wrong old one, and then the right pair.
        String[][] tries = {
                {"", "newsecret1", screen.getString(cn.drabevex.android.R.string.user_login_input_lpwd_hint)},
                {"secret123", "short", screen.getString(cn.drabevex.android.R.string.user_login_input_lpwd_length_error)},
                {"wrong-one", "newsecret1", "The old password is wrong"},
                {"secret123", "newsecret1", "Password changed"},
        };
        for (String[] t : tries) {
            // The screen must stay open before each try, so only the last, correct one may close
            // it.
            assertFalse(screen.isFinishing());
            type(screen, cn.drabevex.android.R.id.user_pwd_update_old, t[0]);
            type(screen, cn.drabevex.android.R.id.user_pwd_update_new, t[1]);
            click(screen, cn.drabevex.android.R.id.user_pwd_update_submit);
            assertEquals(t[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(screen.isFinishing());
        // The server record now holds the new password.
        assertEquals("newsecret1", cat.pwd);
    }
}
