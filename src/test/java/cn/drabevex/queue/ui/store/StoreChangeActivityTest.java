package cn.drabevex.queue.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.queue.R;

/** Job 12: switching the current store, and choosing one store for a caller. */
public class StoreChangeActivityTest extends StoreTestCase {

    @Test
    public void switchesTheCurrentStore() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        Store tea = openStore("Ann's Tea");
        StoreChangeActivity screen = start(StoreChangeActivity.class);
        ((EditText) screen.findViewById(R.id.search_input)).setText("Noodles");
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(find(screen.getWindow().getDecorView(), "Ann's Tea") == null);
        tap(screen, "Ann's Noodles");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ann's Noodles", StoreUtils.getStoreName(context));
        assertTrue(!tea.getStoreId().equals(StoreUtils.getStoreId(context)));
    }

    @Test
    public void choosesOneStore() {
        signIn(account("13800000001", "Ann"));
        Store noodles = openStore("Ann's Noodles");
        StoreChooseActivity screen = start(StoreChooseActivity.class, new Intent(context, StoreChooseActivity.class).putExtra("single", "1"));
        tap(screen, "Ann's Noodles");
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(noodles.getStoreId(), GsonUtils.fromJson(result.getStringExtra("store"), Store.class).getStoreId());
    }
}
