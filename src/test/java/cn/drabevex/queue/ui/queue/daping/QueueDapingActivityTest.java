/*
 * Tests the big-screen settings of one queue, checking results in the test server's database. A
 * non-VIP owner gets the VIP20 tip on each of four actions, and nothing changes. A VIP owner
 * chooses a style, picks a text and a background colour, hides the name and copies the screen's
 * link. Each test signs in an owner with a store, adds an all-day queue and opens the screen with
 * that queue's id.
 */
package cn.drabevex.queue.ui.queue.daping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueTestCase;
import queueserver.Db;

/** A queue's big-screen style (every action behind VIP20). */
public class QueueDapingActivityTest extends QueueTestCase {

    /**
     * Only the queue's id goes in the intent, as the extra "queueId".
     */
    QueueDapingActivity open(Db.Queue q) {
        return start(QueueDapingActivity.class, new Intent(context, QueueDapingActivity.class).putExtra("queueId", q.queueId));
    }

    @Test
    public void everyActionNeedsTheOwnersVip() {
        // With false, owner skips markPaid, so the owner has no VIP type and every action must
        // stop at the tip.
        owner(false);
        Db.Queue q = queue("Tables");
        QueueDapingActivity activity = open(q);
        // Before any change the label shows the general style name followed by "1", which matches
        // the store's "general1" checked in the next test.
        assertEquals(context.getString(R.string.store_daping_style_general) + "1", text(activity, R.id.store_daping_style));
        int[] actions = {R.id.store_daping_copy, R.id.store_daping_style_layout, R.id.store_daping_text_color_layout, R.id.store_daping_hide_name};
        for (int id : actions) {
            click(activity, id);
            assertEquals(context.getString(R.string.store_tips_not_vip20_1), dialogMessage(activity));
            ok(activity);
        }
        // A null clipboard shows the copy action never ran, and the three queue fields joined
        // together are "" only if each is still empty.
        assertEquals(null, clipboard());
        assertEquals("", q.dapingStyle + q.dapingTextColor + q.dapingHideName);
    }

    @Test
    public void aVipOwnerStylesTheQueuesScreen() {
        owner(true);
        Db.Queue q = queue("Tables");
        QueueDapingActivity activity = open(q);
        click(activity, R.id.store_daping_style_layout);
        // Row 3 of the chooser stores "food1" on the queue, and the label then shows the chosen
        // row's name.
        String name = choose(activity, 3);
        assertEquals("food1", q.dapingStyle);
        assertEquals(name, text(activity, R.id.store_daping_style));

        click(activity, R.id.store_daping_text_color_layout);
        pickColour(activity, 2);
        assertEquals("#F44336", q.dapingTextColor);
        click(activity, R.id.store_daping_background_color_layout);
        pickColour(activity, 0);
        assertEquals("#000000", q.dapingBackgroundColor);
        click(activity, R.id.store_daping_hide_name);
        assertEquals("1", q.dapingHideName);
        // The store keeps "general1", so every choice was written to the queue and not to the
        // store.
        assertEquals("general1", server.db.stores.get(q.storeId).dapingStyle);

        click(activity, R.id.store_daping_copy);
        assertEquals(context.getString(cn.drabevex.android.R.string.social_copy_success), dialogMessage(activity));
        // The copied link ends with the big-screen path and this queue's id.
        assertTrue(clipboard().endsWith("/daping?queueId=" + q.queueId));
    }
}
