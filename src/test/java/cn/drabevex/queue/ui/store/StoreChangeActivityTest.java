/*
 * Tests the store switch and store choose screens against the test server. On the switch screen a
 * search narrows the list, and tapping a store makes it current and closes the screen with
 * RESULT_OK. On the choose screen a refused list shows the server's message. A failed search still
 * leaves the switch screen able to search again.
 */
package cn.drabevex.queue.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

/** Switching the current store (choosing one store for a caller runs in HomeScanTest). */
public class StoreChangeActivityTest extends StoreTestCase {

    @Test
    public void switchesTheCurrentStore() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        Store tea = openStore("Ann's Tea");
        StoreChangeActivity screen = start(StoreChangeActivity.class);
        search(screen, "Noodles");
        // The "Noodles" search has filtered "Ann's Tea" out of the shown list.
        assertTrue(find(screen.getWindow().getDecorView(), "Ann's Tea") == null);
        tap(screen, "Ann's Noodles");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ann's Noodles", StoreUtils.getStoreName(context));
        // The current store is checked by id as well as by name, so the switch changed the kept id
        // and not only the shown name.
        assertTrue(!tea.getStoreId().equals(StoreUtils.getStoreId(context)));
    }

    @Test
    public void aStoreListTheServerRefusesShowsWhy() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        server.db.tokens.clear(); // the server no longer knows the sign-in
        StoreChooseActivity screen = start(StoreChooseActivity.class);
        assertTrue(find(screen.getWindow().getDecorView(), "Please sign in first") != null);
    }

    @Test
    public void aSearchThatFailsDoesNotStopTheNextOne() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        openStore("Ann's Tea");
        StoreChangeActivity screen = start(StoreChangeActivity.class);
        // Port 1 on the loopback address refuses the connection, so the "Tea" search fails without
        // reaching the server; the property is set back before the next search.
        System.setProperty("queue.server.url", "http://127.0.0.1:1"); // the network drops
        search(screen, "Tea");
        System.setProperty("queue.server.url", server.url());
        search(screen, "Noodles");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertTrue(find(row(list(screen), 0), "Ann's Noodles") != null);
    }
}
