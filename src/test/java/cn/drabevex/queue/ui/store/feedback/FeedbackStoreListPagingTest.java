/*
 * Runs the store's feedback list screen against a test server whose database the tests fill
 * directly, checking how the list loads more rows as it is scrolled and how it shows and recovers
 * from an empty result. The @Before step signs in and opens a store, and each seeded feedback row
 * carries that store's id, so feedback can only be seeded after setup. Seeding writes straight
 * into server.db, so rows added after a screen has loaded reach it only on its next request.
 */
package cn.drabevex.queue.ui.store.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/** Staff read the feedback customers sent to the store, and with it the list screens' paging (CommonAdapter.setPageItems + RefreshLayout's load-more). */
public class FeedbackStoreListPagingTest extends StoreTestCase {

    /**
     * Id of the store opened in setup; every seeded feedback row is tied to it.
     */
    private String storeId;

    @Before
    public void store() {
        signIn(account("13800000001", "Ann"));
        storeId = openStore("Ann's Noodles").getStoreId();
    }

    /**
     * Adds one feedback row per number from from to to inclusive, each with a fresh id and the
     * content "Note i"; for example, feedback(1, 25) adds 25 rows.
     */
    private void feedback(int from, int to) {
        for (int i = from; i <= to; i++) {
            Db.Feedback f = new Db.Feedback();
            f.feedbackId = server.db.nextId();
            f.storeId = storeId;
            f.content = "Note " + i;
            server.db.feedback.add(f);
        }
    }

    /** Scrolls the list to its end as a user's fling does. */
    private static CommonAdapter<?> scrollToEnd(FeedbackStoreListActivity screen) {
        RecyclerView rows = list(screen);
        // 100000 pixels is more than the rows here can fill, so one call reaches the last row and
        // triggers load-more.
        rows.scrollBy(0, 100000);
        idle();
        return (CommonAdapter<?>) rows.getAdapter();
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilAShortPage() {
        feedback(1, 25); // newest first: page 1 = Note 25..6, page 2 = Note 5..1
        FeedbackStoreListActivity screen = start(FeedbackStoreListActivity.class);
        RecyclerView rows = list(screen);
        // Only the first page of 20 is shown before scrolling, although 25 rows exist.
        assertEquals(20, rows.getAdapter().getItemCount());
        assertNotNull(find(rows, "Note 25"));

        CommonAdapter<?> adapter = scrollToEnd(screen);
        assertEquals(25, adapter.getItemCount());
        assertEquals(2, adapter.getPage());

        // The second page was shorter than 20, so paging has ended: scrolling again fetches none
        // of the 45 new rows, and the count and page stay at 25 and 2.
        feedback(26, 70); // a third page would now bring rows
        scrollToEnd(screen);
        assertNotNull(find(rows, "Note 1"));
        assertEquals(25, adapter.getItemCount());
        assertEquals(2, adapter.getPage());
    }

    @Test
    public void anEmptyListSaysSoAndATapLoadsItAgain() {
        FeedbackStoreListActivity screen = start(FeedbackStoreListActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        // With no feedback seeded, the loading layout stays visible with the library's empty-list
        // text, and tapping it after one row is added reloads the list.
        assertEquals(screen.getString(R.string.easy_list_empty), text(screen, R.id.loading_layout_text));
        feedback(1, 1);
        click(screen, R.id.loading_layout);
        assertEquals(View.GONE, screen.findViewById(R.id.loading_layout).getVisibility());
        assertNotNull(find(screen.getWindow().getDecorView(), "Note 1"));
    }
}
