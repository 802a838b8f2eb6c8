package cn.drabevex.queue.ui.store;

import org.junit.Before;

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
}
