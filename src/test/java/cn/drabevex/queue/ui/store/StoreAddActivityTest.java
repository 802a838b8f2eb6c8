/*
 * Drives the store creation screen against the test server. The first test fills in the text
 * fields and picks a logo photo. It then walks the area picker and the map search in turn; each
 * picker is started from the Intent the add screen sent and handed back with returnFrom. Finally
 * it confirms and checks the stored store: its owner, its city and coordinates, its uploaded logo
 * URL, the locally kept current store id, and the one queue created with it. The second test
 * checks the order of validation, name before phone, and that nothing is saved.
 */
package cn.drabevex.queue.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.choosearea.ChooseAreaActivity;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.map.StoreMapNearSearchActivity;
import queueserver.Db;

/** A user creates a store, with its logo, area and a place picked on the map search. */
public class StoreAddActivityTest extends StoreTestCase {

    @Test
    public void createsAStoreWithLogoAreaAndLocation() throws Exception {
        Db.User ann = signIn(account("13800000001", "Ann"));
        // A store put straight into the server data so the map search has a result to tap; its
        // coordinates 30.25,120.16 are what the location field and the new store must end up with.
        Db.Store place = new Db.Store();
        place.storeId = server.db.nextId();
        place.storeName = "Lake Tea House";
        place.city = "Hangzhou";
        place.latitude = 30.25;
        place.longitude = 120.16;
        server.db.stores.put(place.storeId, place);

        StoreAddActivity screen = start(StoreAddActivity.class);
        type(screen, R.id.store_add_name, "Lake Tea");
        type(screen, R.id.store_add_phone, "13900000000");
        type(screen, R.id.store_add_address_detail, "1 Lake Road");

        click(screen, R.id.store_add_logo_image);
        pickPhoto(screen);

        click(screen, R.id.store_add_choose_area);
        Intent area = nextStarted(screen);
        ChooseAreaActivity areas = start(ChooseAreaActivity.class, area);
        tap(areas, "Zhejiang");
        tap(areas, "Hangzhou");
        tap(areas, "Xihu");
        // After returnFrom hands the picker's result back, the add screen shows the three chosen
        // levels joined by spaces.
        returnFrom(screen, area, areas);
        assertEquals("Zhejiang Hangzhou Xihu", text(screen, R.id.store_add_choose_area));

        click(screen, R.id.store_add_location);
        Intent map = nextStarted(screen);
        StoreMapNearSearchActivity search = start(StoreMapNearSearchActivity.class, map);
        tap(search, "Lake Tea House");
        returnFrom(screen, map, search);
        assertEquals("30.25,120.16", text(screen, R.id.store_add_location));

        click(screen, R.id.store_add_confirm);
        assertEquals("Store created", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Db.Store made = null;
        for (Db.Store s : server.db.stores.values()) if (s.storeName.equals("Lake Tea")) made = s;
        assertNotNull(made);
        assertEquals(ann.userId, made.createUserId);
        assertEquals("Hangzhou", made.city);
        assertEquals(30.25, made.latitude, 0);
        assertTrue(made.storeLogo.startsWith(server.url() + "/files/"));
        assertEquals(made.storeId, StoreUtils.getStoreId(context));
        // Creating a store also leaves exactly one queue belonging to it.
        assertEquals(1, queues(made.storeId).size());
    }

    @Test
    public void asksForTheNameThenThePhone() {
        signIn(account("13800000001", "Ann"));
        StoreAddActivity screen = start(StoreAddActivity.class);
        click(screen, R.id.store_add_confirm);
        // With both fields empty only the name is asked for; the phone check comes only after a
        // name is typed.
        assertEquals(screen.getString(R.string.store_add_name_hint), dialogMessage(screen));
        dialog(screen).dismiss();
        type(screen, R.id.store_add_name, "Lake Tea");
        click(screen, R.id.store_add_confirm);
        assertEquals(screen.getString(cn.drabevex.android.R.string.address_edit_tips_input_phone_match), dialogMessage(screen));
        for (Db.Store s : server.db.stores.values()) assertNotEquals("Lake Tea", s.storeName);
    }
}
