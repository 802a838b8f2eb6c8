package cn.drabevex.queue.ui.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;

import java.time.Duration;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import cn.drabevex.queue.AppTestCase;

/** The store screens' tests: debounced searches run when the test moves the clock on. */
public abstract class StoreTestCase extends AppTestCase {

    protected final TestScheduler clock = new TestScheduler();

    @Before
    public void holdTimers() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    /** Hands the result the child screen finished with back to the screen that started it. */
    protected static void returnFrom(Activity screen, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Taps the row or item showing this text. */
    protected static void tap(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("nothing shows " + text);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) found = (View) found.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        found.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
