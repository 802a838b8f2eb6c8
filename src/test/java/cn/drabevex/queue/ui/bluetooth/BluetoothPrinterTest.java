/*
 * Drives the printer screens against the test server, with the BondedPrinter rule supplying one
 * paired device whose socket output can be read back as text. Settings lists the ticket slot, and
 * discovery connects to a chosen device and saves it on the server. The content and copies screens
 * write their choices into the owner's ticket PrinterSetting, which setting() reads back from the
 * server's data.
 */
package cn.drabevex.queue.ui.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import queueserver.Db;

/** Choose and connect the Bluetooth ticket printer, the ticket's content, the copies. */
public class BluetoothPrinterTest extends AppTestCase {

    /**
     * A fresh paired printer for each test, with Bluetooth on; afterwards the rule closes the
     * app's ticket and label connections so none carries over into the next test.
     */
    @Rule
    public final BondedPrinter printer = new BondedPrinter();
    /**
     * Set before every test, because setting() matches printer settings by this user's id.
     */
    private Db.User owner;

    @Before
    public void signedIn() {
        owner = signIn(account("13800000021", "Pia"));
    }

    /**
     * Returns the first ticket-type setting owned by the signed-in user, or null while the app has
     * not yet saved one.
     */
    private Db.PrinterSetting setting() {
        for (Db.PrinterSetting s : server.db.printerSettings) if (s.ownerId.equals(owner.userId) && s.type.equals("ticket")) return s;
        return null;
    }

    @Test
    public void printerIsFoundConnectedAndPrintsATestSlip() throws Exception {
        BluetoothPrinterSettingActivity setting = start(BluetoothPrinterSettingActivity.class);
        // Opening the list must not raise any toast, such as an error or a prompt to turn
        // Bluetooth on.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Which ticket printers work?", text(setting.footer, R.id.printer_setting_footer_tips));
        click(setting.footer, R.id.printer_setting_footer_tips);
        // The help link is built from the running test server's own URL, so it changes with the
        // server's port.
        assertEquals(server.url() + "/help?id=4", nextStarted(setting).getStringExtra("url"));
        View slot = row(setting, 0);
        assertEquals("Ticket printer", text(slot, R.id.printer_setting_item_type_name));
        // With no printer saved yet the slot hides its connect button, leaving discovery as the
        // only way forward.
        assertEquals(View.GONE, slot.findViewById(R.id.printer_setting_item_connect).getVisibility());
        click(slot, R.id.printer_setting_item_discovery);
        Intent discovery = nextStarted(setting);
        assertEquals(BluetoothPrinterDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());

        // Starting discovery with the intent the settings screen sent makes it behave as if
        // reached by the tap.
        BluetoothPrinterDiscoveryActivity found = start(BluetoothPrinterDiscoveryActivity.class, discovery);
        click(row(found, 0), R.id.printer_discovery_item_name);
        // A working connection is proven by the success text reaching the paper; printed() returns
        // only bytes written since its last call.
        assertTrue(printer.printed().contains(found.getString(R.string.printer_setting_connect_success)));
        assertEquals(found.getString(R.string.printer_setting_connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(found.isFinishing());
        // The connected device is now the first printer stored on the server, with the name and
        // address the rule gave it.
        Db.Printer held = server.db.printers.get(0);
        assertEquals("GP-58 Printer " + BondedPrinter.MAC, held.name + " " + held.deviceId);

        // A fresh settings screen reloads the saved printer and marks it connected, and its
        // connect button prints a short confirmation.
        setting = start(BluetoothPrinterSettingActivity.class);
        slot = row(setting, 0);
        assertEquals("Name: GP-58 Printer (connected)", text(slot, R.id.printer_setting_item_name));
        assertEquals("Address: " + BondedPrinter.MAC, text(slot, R.id.printer_setting_item_device_id));
        click(slot, R.id.printer_setting_item_connect);
        assertTrue(printer.printed().contains("Printer connected"));
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        // An expired token makes the server refuse the list, so its message fills the loading
        // layout and the footer tip stays hidden.
        cn.drabevex.easyandroid.util.PreferencesUtils.set(context, "user_token", "expired");
        BluetoothPrinterSettingActivity setting = start(BluetoothPrinterSettingActivity.class);
        assertEquals("Please sign in first", text(setting, cn.drabevex.android.R.id.loading_layout_text));
        assertEquals(View.GONE, setting.footer.findViewById(R.id.printer_setting_footer_tips).getVisibility());
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsNotSaved() throws Exception {
        // With the socket closed the connection attempt fails: a failure dialog appears, nothing
        // is saved, and discovery stays open for another choice.
        printer.socket.close(); // the printer refuses the connection
        BluetoothPrinterDiscoveryActivity found = start(BluetoothPrinterDiscoveryActivity.class);
        click(row(found, 0), R.id.printer_discovery_item_name);
        assertEquals(found.getString(R.string.printer_setting_connect_fail), dialogMessage(found));
        assertTrue(server.db.printers.isEmpty());
        assertFalse(found.isFinishing());
    }

    @Test
    public void discoveryWithBluetoothOffOpensTheSystemSettingsFirst() {
        // Overrides the rule's setting, so tapping discovery sends the user to the system
        // Bluetooth settings with a toast instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothPrinterSettingActivity setting = start(BluetoothPrinterSettingActivity.class);
        click(row(setting, 0), R.id.printer_setting_item_discovery);
        assertEquals(setting.getString(R.string.printer_setting_open_bluetooth_first), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted(setting).getAction());
    }

    @Test
    public void ticketContentIsToggledAndTheQrCodeNeedsAnUnexpiredStore() {
        // Row 2 turns the queue name off at once. Row 9, the QR code, stays on with a tip while
        // the store is unpaid, and only turns off once its expiry is in the future.
        Store store = openStore("Pia's Pies");
        Intent intent = new Intent(context, BluetoothPrinterSettingContentActivity.class).putExtra("type", "ticket").putExtra("typeName", "Ticket printer");
        BluetoothPrinterSettingContentActivity content = start(BluetoothPrinterSettingContentActivity.class, intent);
        assertEquals("Ticket printer content", text(content, cn.drabevex.android.R.id.easy_titlebar_title));
        row(content, 2).performClick();
        idle();
        assertFalse(row(content, 2).findViewById(R.id.printer_setting_content_item_radio).isSelected());
        assertEquals("0", value(setting().contentSetting, "print_queue_name"));

        row(content, 9).performClick();
        idle();
        assertEquals(content.getString(R.string.store_tips_not_vip20), ShadowToast.getTextOfLatestToast());
        assertTrue(row(content, 9).findViewById(R.id.printer_setting_content_item_radio).isSelected());
        assertEquals("1", value(setting().contentSetting, "print_qr_code"));

        // The owner's store paid up to next year (test data only), as the home screen then caches it.
        server.db.stores.get(store.getStoreId()).storeExpireTime = "2099-01-01 00:00:00";
        // Without this refresh the app would still judge the store by its old expiry and keep
        // refusing the QR code change.
        initStore(store.getStoreId());
        row(content, 9).performClick();
        idle();
        assertFalse(row(content, 9).findViewById(R.id.printer_setting_content_item_radio).isSelected());
        assertEquals("0", value(setting().contentSetting, "print_qr_code"));
    }

    /**
     * Linear search of the key/value maps; returns null when no entry has the key, and the first
     * match when several do.
     */
    private static String value(java.util.List<Map<String, String>> contentSetting, String key) {
        for (Map<String, String> m : contentSetting) if (key.equals(m.get("key"))) return m.get("value");
        return null;
    }

    /**
     * The copy count starts at 1, and its dialog offers three choices; picking index 2 shows 3 and
     * stores printTimes 3 on the server.
     */
    @Test
    public void copiesAreChosenFromOneToThree() {
        Intent intent = new Intent(context, BluetoothPrinterSettingPrintActivity.class).putExtra("type", "ticket").putExtra("typeName", "Ticket printer");
        BluetoothPrinterSettingPrintActivity print = start(BluetoothPrinterSettingPrintActivity.class, intent);
        assertEquals("1", text(print, R.id.printer_setting_print_print_times));
        click(print, R.id.printer_setting_print_print_times_layout);
        assertEquals(3, ((ViewGroup) dialogView(print).findViewById(cn.drabevex.android.R.id.easy_dialog_items)).getChildCount());
        pick(print, 2);
        assertEquals("3", text(print, R.id.printer_setting_print_print_times));
        assertEquals(3, setting().printTimes);
    }
}
