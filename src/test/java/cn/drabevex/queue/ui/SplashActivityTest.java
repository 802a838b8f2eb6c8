/*
 * Follows a launch from SplashActivity into MainActivity for a signed-in owner with one open
 * store, checking the hand-over and that the splash closes itself.
 */
package cn.drabevex.queue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;

/** The program's start: the splash screen opens the main screen, whose home tab loads the store. */
public class SplashActivityTest extends AppTestCase {

    @Test
    public void landsOnTheHomeTabOfTheCurrentStore() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        SplashActivity splash = start(SplashActivity.class);
        // Runs the main looper through two seconds of simulated time, so the splash's timed start
        // of the main screen has happened before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Starting MainActivity with the splash's own intent reproduces the real hand-over; the
        // home row's name then ends with the store name in brackets.
        MainActivity main = start(MainActivity.class, next);
        assertTrue(text(main, R.id.home_for_employee_show_list_item_name).endsWith("(Ann's Noodles)"));
    }
}
