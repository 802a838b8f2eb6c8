/*
 * Checks that the main screen asks a signed-in owner with a newly opened store to set its queue
 * type, and only once. Confirming opens StoreUpdateActivity with that store's id and saves "1"
 * under queue_scene_seted, so a second start shows no dialog.
 */
package cn.drabevex.queue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUpdateActivity;

/** The one-time prompt to set the queue type of a store that has none. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void promptsOnceToSetTheQueueTypeOfTheStore() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        MainActivity main = start(MainActivity.class);
        assertEquals(main.getString(R.string.store_add_queue_scene_seted_tips), dialogMessage(main));
        ok(main);
        Intent next = nextStarted(main);
        assertEquals(StoreUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(store.getStoreId(), next.getStringExtra("storeId"));
        // The saved flag is what tells the two starts apart: the next start of the same activity
        // must come up with no dialog at all.
        assertEquals("1", PreferencesUtils.get(context, "queue_scene_seted", ""));

        assertNull(dialog(start(MainActivity.class)));
    }
}
