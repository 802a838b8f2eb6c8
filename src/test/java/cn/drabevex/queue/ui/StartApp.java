package cn.drabevex.queue.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.drabevex.easyandroid.EasyPreferences;
import cn.drabevex.queue.ui.home.HomeFragmentTest;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Starts the app as its launcher does, against a running replacement server (default
 * http://127.0.0.1:8080, else -Dqueue.server.url), and prints what the home tab shows. Not part of
 * the normal test run (its name matches no test pattern):
 * mvn -B -o test -Dtest=StartApp [-Dqueue.server.url=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline()); // io work runs at once
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(splash.showSeconds));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + next.getComponent().getShortClassName() + " against " + EasyPreferences.getServerUrl(main) + " ==\n"
                + HomeFragmentTest.shown(main.getWindow().getDecorView()));
        RxJavaPlugins.reset();
    }
}
