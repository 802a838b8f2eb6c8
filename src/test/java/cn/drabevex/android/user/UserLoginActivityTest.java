package cn.drabevex.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import queueserver.Db;
import queueserver.QueueServer;

/**
 * Job 3: account + password sign-in on the login screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

    private QueueServer server;

    @Before
    public void startServer() throws Exception {
        server = QueueServer.start(0);
        System.setProperty("queue.server.url", server.url());
        // io work runs at once on the calling thread; its results are then posted to the main looper
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void stopServer() {
        RxJavaPlugins.reset();
        System.clearProperty("queue.server.url");
        server.stop();
    }

    @Test
    public void signsInWithAccountAndPassword() {
        Db.User user = new Db.User();
        user.userId = server.db.nextId();
        user.phone = "13800000001";
        user.pwd = "secret123";
        server.db.users.put(user.userId, user);
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();

        // third-party sign-in is not offered
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_title_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_weixin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_qq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_platform_huawei).getVisibility());

        click(activity, R.id.login_input_login_btn);
        assertEquals(activity.getString(R.string.user_login_input_account_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.login_input_account)).setText(user.phone);
        ((EditText) activity.findViewById(R.id.login_input_lpwd)).setText("wrong-password");
        click(activity, R.id.user_login_policy_agreement_layout);
        click(activity, R.id.login_input_login_btn);
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(UserBaseUtils.getCurUser(activity));

        ((EditText) activity.findViewById(R.id.login_input_lpwd)).setText(user.pwd);
        click(activity, R.id.login_input_login_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(user.userId, UserBaseUtils.getCurUser(activity).getUserId());
        assertEquals(user.userId, server.db.tokens.get(PreferencesUtils.get(activity, "user_token", "")));
    }

    private static void click(Activity activity, int id) {
        // past the half-second click debounce
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
