/*
 * Tests the web admin screen's copy buttons. Before the owner has VIP22, a copy shows the
 * not-VIP22 tip and leaves the clipboard empty. After the owner is marked paid at level 22, a copy
 * puts the store's admin link on the clipboard and confirms it.
 */
package cn.drabevex.queue.ui.store.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/** The web admin link is copied only for a store whose owner has VIP22. */
public class StoreWebAdminActivityTest extends StoreTestCase {

    @Test
    public void copiesTheLinkOnlyForAVip22Owner() {
        Db.User ann = signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreWebAdminActivity screen = start(StoreWebAdminActivity.class);
        click(screen, R.id.store_web_admin_web_url1_copy);
        assertEquals(screen.getString(R.string.store_tips_not_vip22_1), dialogMessage(screen));
        assertNull(clipboard());
        dialog(screen).dismiss();

        // The same screen instance is kept, so the VIP check must run on each tap and not only
        // when the screen opens.
        markPaid(ann, 22);
        click(screen, R.id.store_web_admin_web_url2_copy);
        assertEquals(screen.getString(cn.drabevex.android.R.string.social_copy_success), dialogMessage(screen));
        assertEquals("https://queue.example/queue2?storeId=" + store.getStoreId(), clipboard());
    }
}
