/*
 * Tests the store edit screen, which openEdit starts with the store's id as the storeId extra.
 * Editing saves the new name both on the server and in the locally kept current store name. A
 * later load of a store the server no longer has leaves that local name as it was. Deleting asks
 * for confirmation, removes the store and clears the current store id to an empty string.
 * Transferring starts the transfer screen, finds the other user by phone, confirms and moves
 * ownership; the edit screen finishes once the transfer screen's result comes back to it.
 */
package cn.drabevex.queue.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.transfer.StoreTransferActivity;
import queueserver.Db;

/** The owner edits, deletes and transfers the current store from its edit screen. */
public class StoreUpdateActivityTest extends StoreTestCase {

    /** The edit screen of a store that has its logo, as stores made on the add screen have. */
    StoreUpdateActivity openEdit(Store store) {
        // The logo is set on the server's record before start, since the screen reads the store as
        // it opens.
        server.db.stores.get(store.getStoreId()).storeLogo = server.url() + "/files/logo.png";
        return start(StoreUpdateActivity.class, new Intent(context, StoreUpdateActivity.class).putExtra("storeId", store.getStoreId()));
    }

    @Test
    public void editsTheStore() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreUpdateActivity screen = openEdit(store);
        assertEquals("Ann's Noodles", text(screen, R.id.store_add_name));
        // The area shown comes from the store as openStore created it.
        assertEquals("Zhejiang Hangzhou Xihu", text(screen, R.id.store_add_choose_area));
        type(screen, R.id.store_add_name, "Ann's Dumplings");
        click(screen, R.id.store_add_confirm);
        assertEquals("Store saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("Ann's Dumplings", server.db.stores.get(store.getStoreId()).storeName);
        assertEquals("Ann's Dumplings", StoreUtils.getStoreName(context));

        // With the store gone from the server its load is refused, and the check below shows that
        // such a load does not overwrite the kept name.
        server.db.stores.remove(store.getStoreId()); // a refused load
        start(StoreUpdateActivity.class, new Intent(context, StoreUpdateActivity.class).putExtra("storeId", store.getStoreId()));
        assertEquals("Ann's Dumplings", StoreUtils.getStoreName(context));
    }

    @Test
    public void deletesTheStore() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreUpdateActivity screen = openEdit(store);
        click(screen, R.id.store_add_remove);
        assertEquals(screen.getString(R.string.store_add_remove), dialogMessage(screen));
        ok(screen);
        assertEquals("Store deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(server.db.stores.containsKey(store.getStoreId()));
        assertEquals("", StoreUtils.getStoreId(context));
    }

    @Test
    public void transfersTheStoreToAnotherUser() {
        signIn(account("13800000001", "Ann"));
        Db.User bob = account("13800000002", "Bob");
        Store store = openStore("Ann's Noodles");
        StoreUpdateActivity screen = openEdit(store);
        click(screen, R.id.store_add_transfer);
        Intent started = nextStarted(screen);
        StoreTransferActivity transfer = start(StoreTransferActivity.class, started);
        EditText search = transfer.findViewById(R.id.search_input);
        search.setText("13800000002");
        // Runs the search the way the keyboard's search key does.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
        tap(transfer, "Bob");
        assertEquals(transfer.getString(R.string.store_add_transfer_dialog_tips), dialogMessage(transfer));
        ok(transfer);
        assertEquals("The store now belongs to Bob", ShadowToast.getTextOfLatestToast());
        assertEquals(bob.userId, server.db.stores.get(store.getStoreId()).createUserId);
        // The edit screen finishes only once the transfer screen's result is handed back to it.
        returnFrom(screen, started, transfer);
        assertTrue(screen.isFinishing());
    }
}
