/*
 * Tests the big-screen settings screen for an owner without and with VIP. Without it, copying the
 * link and changing the background colour each show the not-VIP20 tip. Confirming that tip starts
 * the store VIP info screen, and nothing is copied. With VIP, choosing a style, choosing a text
 * colour and toggling name hiding each write straight to the server's store record, and copying
 * puts a daping URL for the store on the clipboard.
 */
package cn.drabevex.queue.ui.store.daping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueTestCase;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;
import queueserver.Db;

/** The store's big-screen setup (every action behind VIP20). */
public class StoreDapingActivityTest extends QueueTestCase {

    @Test
    public void copyingTheLinkNeedsTheOwnersVip() {
        owner(false);
        StoreDapingActivity activity = start(StoreDapingActivity.class);
        click(activity, R.id.store_daping_copy);
        assertEquals(context.getString(R.string.store_tips_not_vip20_1), dialogMessage(activity));
        ok(activity);
        assertEquals(UserStoreVipInfoActivity.class.getName(), className(nextStarted(activity)));
        click(activity, R.id.store_daping_background_color_layout);
        assertEquals(context.getString(R.string.store_tips_not_vip20_1), dialogMessage(activity));
        assertNull(clipboard());
    }

    @Test
    public void aVipOwnerSetsUpTheStoresScreen() {
        owner(true);
        Db.Store store = server.db.stores.get(storeId());
        StoreDapingActivity activity = start(StoreDapingActivity.class);
        assertEquals(context.getString(R.string.store_daping_title), text(activity, cn.drabevex.android.R.id.easy_titlebar_title));
        click(activity, R.id.store_daping_style_layout);
        // The third entry is chosen; it must be stored as generalplus1, and its shown name must
        // fill the style field.
        String name = choose(activity, 2);
        assertEquals("generalplus1", store.dapingStyle);
        assertEquals(name, text(activity, R.id.store_daping_style));
        click(activity, R.id.store_daping_text_color_layout);
        pickColour(activity, 4);
        assertEquals("#FFEB3B", store.dapingTextColor);
        click(activity, R.id.store_daping_hide_name);
        assertEquals("1", store.dapingHideName);
        // A second tap turns hiding off again, so the setting flips between "1" and "0".
        click(activity, R.id.store_daping_hide_name);
        assertEquals("0", store.dapingHideName);

        click(activity, R.id.store_daping_copy);
        assertTrue(clipboard().endsWith("/daping?storeId=" + store.storeId));
        assertEquals(context.getString(cn.drabevex.android.R.string.social_copy_success), dialogMessage(activity));
    }
}
