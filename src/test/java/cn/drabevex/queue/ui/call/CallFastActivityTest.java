/*
 * Checks that quick call builds one tab per queue, opens on the first queue's numbers and reloads
 * the list when another tab is chosen. A store with no queues hides the tabs and offers to add a
 * queue instead.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import cn.drabevex.queue.R;
import queueserver.Db;

/** Quick call, one tab per queue of the store. */
public class CallFastActivityTest extends CallTestCase {

    @Test
    public void showsATabPerQueueAndTheNumbersOfTheChosenOne() {
        // Haircut gets one taken number and Wash gets two, so each tab has its own row count to
        // check.
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        Db.Queue wash = queue("Wash", "B", "Number {n}");
        take(cut, "2");
        take(wash, "2");
        take(wash, "2");
        CallFastActivity screen = start(CallFastActivity.class);
        TabLayout tabs = screen.findViewById(R.id.call_fragment_tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Haircut", tabs.getTabAt(0).getText().toString());
        // Numbers are the queue prefix plus three digits, so the first Haircut number reads A001.
        assertEquals("A001", text(rows(screen).get(0), R.id.call_item_queuing_number));
        assertEquals(1, rows(screen).size());

        // Choosing a tab only reloads its rows after the looper is idled.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(2, rows(screen).size());
        assertEquals("B001", text(rows(screen).get(0), R.id.call_item_queuing_number));
    }

    @Test
    public void offersToAddAQueueWhenTheStoreHasNone() {
        // With no queues the tab bar is gone and the loading layout's button offers to add one.
        CallFastActivity screen = start(CallFastActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.call_fragment_tablayout).getVisibility());
        assertEquals(screen.getString(R.string.queue_add_title), text(screen, cn.drabevex.android.R.id.loading_layout_button));
    }
}
