/*
 * Tests the store WiFi screens against the test server. It covers saving an SSID and password,
 * rendering them as a QR code, moving between the QR and image screens, and a customer copying the
 * password. One test removes the store from the server database so the load fails, then checks
 * that the screen closes while the locally saved store stays.
 */
package cn.drabevex.queue.ui.store.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;
import cn.drabevex.queue.ui.store.StoreUtils;
import queueserver.Db;

/** The manager sets the store's WiFi and shows it as a QR code; a customer copies it on the connect screen. */
public class StoreWiFiUpdateActivityTest extends StoreTestCase {

    @Test
    public void setsTheWiFiAndShowsItsQRCode() throws Exception {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreWiFiUpdateActivity screen = start(StoreWiFiUpdateActivity.class);
        type(screen, R.id.store_wifi_update_ssid, "AnnNet");
        type(screen, R.id.store_wifi_update_pwd, "noodles88");
        click(screen, R.id.store_wifi_update_confirm);
        // Saving shows a toast, closes the form and writes the password into the server's store
        // record.
        assertEquals("WiFi saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("noodles88", server.db.stores.get(store.getStoreId()).wifiPwd);

        StoreWiFiQRCodeActivity code = start(StoreWiFiQRCodeActivity.class);
        // The QR text uses the common WIFI: format: T is the security type WPA, S the SSID and P
        // the password, closed by two semicolons.
        assertEquals("WIFI:T:WPA;S:AnnNet;P:noodles88;;", qrText(code));
        click(code, R.id.store_qrcode_save);
        assertEquals(code.getString(R.string.store_qrcode_save_success), ShadowToast.getTextOfLatestToast());
        // Update leads back to the WiFi form, while switch moves between the QR and image screens,
        // each pointing at the other.
        click(code, R.id.store_qrcode_update);
        assertEquals(StoreWiFiUpdateActivity.class.getName(), nextStarted(code).getComponent().getClassName());
        click(code, R.id.store_qrcode_switch);
        Intent image = nextStarted(code);
        assertEquals(StoreWiFiCodeActivity.class.getName(), image.getComponent().getClassName());
        StoreWiFiCodeActivity imageScreen = start(StoreWiFiCodeActivity.class, image);
        click(imageScreen, R.id.store_qrcode_switch);
        assertEquals(StoreWiFiQRCodeActivity.class.getName(), nextStarted(imageScreen).getComponent().getClassName());
    }

    @Test
    public void aRefusedLoadClosesTheScreenAndKeepsTheSavedStore() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        // With the store deleted on the server, the screen's load is refused.
        server.db.stores.remove(store.getStoreId());
        StoreWiFiUpdateActivity screen = start(StoreWiFiUpdateActivity.class);
        assertTrue(screen.isFinishing());
        // The store name kept on the device is left as it was.
        assertEquals("Ann's Noodles", StoreUtils.getStoreName(context));
    }

    @Test
    public void aCustomerCopiesThePassword() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        // The WiFi values are written straight into Ann's server record, without going through the
        // form.
        Db.Store held = server.db.stores.get(store.getStoreId());
        held.wifiSsid = "AnnNet";
        held.wifiPwd = "noodles88";
        // Bob signs in and opens his own store, so the connect screen can reach Ann's store only
        // through the storeId extra.
        signIn(account("13800000002", "Bob"));
        openStore("Bob's Bakery");
        StoreWiFiConnectActivity screen = start(StoreWiFiConnectActivity.class,
                new Intent(context, StoreWiFiConnectActivity.class).putExtra("storeId", store.getStoreId()));
        assertEquals("AnnNet", text(screen, R.id.store_wifi_connect_ssid));
        click(screen, R.id.store_wifi_connect_pwd_copy);
        assertEquals(screen.getString(cn.drabevex.android.R.string.social_copy_success), ShadowToast.getTextOfLatestToast());
        assertEquals("noodles88", clipboard());
        // Viewing another store's WiFi does not switch the device's saved store.
        assertEquals("Bob's Bakery", StoreUtils.getStoreName(context));
    }
}
