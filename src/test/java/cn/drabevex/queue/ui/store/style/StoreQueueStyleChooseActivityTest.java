/*
 * Tests choosing a queue-page style for the store form. Each row can open a preview, and tapping
 * the row itself returns the style as the chooser's result. The preview shows the store's queues
 * in the chosen style, but taking a ticket there only shows a tips dialog and creates no receive
 * record on the server.
 */
package cn.drabevex.queue.ui.store.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueTestCase;

/** The queue-page style list of the store form, with its preview. */
public class StoreQueueStyleChooseActivityTest extends QueueTestCase {

    @Test
    public void previewsAndChoosesAStyle() {
        owner(false);
        // This sets up a store with a queue named Tables for the preview to render.
        queue("Tables");
        StoreQueueStyleChooseActivity choose = start(StoreQueueStyleChooseActivity.class);
        // Row 1 is the second built-in style, and its key is general2.
        assertEquals("基础样式2", text(row(choose, 1), R.id.store_queue_style_choose_item_name));
        click(row(choose, 1), R.id.store_queue_style_choose_item_preview);
        Intent preview = nextStarted(choose);
        assertEquals(StoreQueueStylePreviewActivity.class.getName(), className(preview));
        assertEquals(storeId(), preview.getStringExtra("storeId"));
        assertEquals("general2", preview.getStringExtra("queueStyle"));

        StoreQueueStylePreviewActivity shown = start(StoreQueueStylePreviewActivity.class, preview);
        TabLayout tabs = shown.findViewById(R.id.store_queue_style_preview_tablayout);
        // The preview has one tab per style, 16 in all, and the previewed style's tab is the one
        // selected, at index 1.
        assertEquals(16, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("Tables", text(shown, R.id.queue_store_detail_queue_item_name));
        click(shown, R.id.queue_store_detail_queue_item_receive);
        assertEquals(context.getString(R.string.store_add_queue_style_preview_tips), dialogMessage(shown));
        assertTrue(server.db.receives.isEmpty());

        // Tapping the row itself, not its preview button, finishes the chooser with RESULT_OK and
        // the style key.
        row(choose, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals("general2", shadowOf(choose).getResultIntent().getStringExtra("queueStyle"));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void aUserWithNoStoreYetPreviewsTheSampleStore() {
        // An account that has opened no store still gets a preview, which shows a sample store
        // with a Tables queue.
        signIn(account("13800000005", "Eve"));
        StoreQueueStyleChooseActivity choose = start(StoreQueueStyleChooseActivity.class);
        click(row(choose, 1), R.id.store_queue_style_choose_item_preview);
        StoreQueueStylePreviewActivity shown = start(StoreQueueStylePreviewActivity.class, nextStarted(choose));
        assertEquals("Tables", text(shown, R.id.queue_store_detail_queue_item_name));
    }
}
