/*
 * Tests the store's block list screen. Confirming the add dialog with nothing entered blocks no
 * one. Adding a user id stores one block and shows that id in the list. Deleting that row after
 * confirmation removes the block again.
 */
package cn.drabevex.queue.ui.store.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/** Staff block a user by id and lift the block. */
public class StoreBlockListActivityTest extends StoreTestCase {

    @Test
    public void blocksAndUnblocksAUser() {
        signIn(account("13800000001", "Ann"));
        Db.User bob = account("13800000002", "Bob");
        openStore("Ann's Noodles");
        StoreBlockListActivity screen = start(StoreBlockListActivity.class);

        click(screen, R.id.store_block_list_add);
        // Confirming the add dialog with its input left empty must create no block.
        ok(screen);
        assertTrue(server.db.blocks.isEmpty());

        click(screen, R.id.store_block_list_add);
        input(screen, bob.userId);
        assertEquals("Blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(bob.userId, server.db.blocks.get(0).value);
        assertNotNull(find(screen.getWindow().getDecorView(), bob.userId));

        // Only one block exists, so this reaches the delete button of its row.
        click(screen, R.id.store_block_list_item_del);
        assertEquals(screen.getString(R.string.store_block_list_item_del_tips, bob.userId), dialogMessage(screen));
        ok(screen);
        assertEquals("Unblocked", ShadowToast.getTextOfLatestToast());
        assertTrue(server.db.blocks.isEmpty());
    }
}
