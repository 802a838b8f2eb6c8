/*
 * Exercises the cloud printer screens against the test server. It covers the setting list with its
 * help footer and add, test and delete slot, and the add form, where the brand decides whether a
 * key is needed. It also covers the content options, some of which need VIP, and the print
 * options, whose copy count the server applies when a customer takes a number. Each test starts
 * signed in as an owner of one new store, and setting() reads that store's printer setting
 * straight from server.db.
 */
package cn.drabevex.queue.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import queueserver.Db;

/** Cloud printers: add, test print, content, copies, delete. */
public class WiFiPrinterTest extends AppTestCase {

    /**
     * Opened before each test; its id is what the server uses as the owner of the printer setting.
     */
    private Store store;

    @Before
    public void owner() {
        signIn(account("13800000051", "Wen"));
        store = openStore("Wen's Noodles");
    }

    /**
     * Scans every stored setting for the one owned by this store; gives null when the store has
     * none yet.
     */
    private Db.PrinterSetting setting() {
        for (Db.PrinterSetting s : server.db.printerSettings) if (s.ownerId.equals(store.getStoreId())) return s;
        return null;
    }

    @Test
    public void printerIsAddedTestedAndDeleted() {
        WiFiPrinterSettingActivity list = start(WiFiPrinterSettingActivity.class);
        // No toast on opening shows the empty list loaded without an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        click(list.footer, R.id.printer_setting_footer_tips);
        assertEquals(server.url() + "/help?id=4", nextStarted(list).getStringExtra("url"));
        View slot = row(list, 0);
        // An empty slot hides its test button and offers add instead.
        assertEquals(View.GONE, slot.findViewById(R.id.printer_setting_item_test).getVisibility());
        click(slot, R.id.printer_setting_item_add);
        Intent add = nextStarted(list);
        // The add screen is told which printer kind the slot is for.
        assertEquals("wifi_ticket", add.getStringExtra("type"));

        WiFiPrinterAddActivity adding = start(WiFiPrinterAddActivity.class, add);
        click(adding, R.id.printer_brand);
        // Picking the first brand hides the key field, so that brand needs only a serial number.
        pick(adding, 0);
        assertEquals(View.GONE, adding.findViewById(R.id.printer_key_layout).getVisibility());
        click(adding, R.id.printer_add_confirm);
        // Confirming with no serial shows the serial hint and records no printer.
        assertEquals(adding.getString(R.string.printer_sn_hint), dialogMessage(adding));
        assertTrue(server.db.printers.isEmpty());
        type(adding, R.id.printer_sn, "XP58001");
        click(adding, R.id.printer_add_confirm);
        assertEquals("Printer added", ShadowToast.getTextOfLatestToast());
        assertTrue(adding.isFinishing());
        Db.Printer held = server.db.printers.get(0);
        // The server keeps brand, serial and a name built from a brand label and the serial.
        assertEquals("xpyun XP58001 Xpyun-XP58001", held.printerBrand + " " + held.printerSn + " " + held.name);

        // A fresh list reloads from the server, so row 0 now holds the added printer.
        list = start(WiFiPrinterSettingActivity.class);
        click(row(list, 0), R.id.printer_setting_item_test);
        assertEquals("Sent to the printer", ShadowToast.getTextOfLatestToast());
        Db.PrintJob job = server.db.printJobs.get(0);
        // The test button creates one print job for that serial, holding the fixed test-page
        // markup.
        assertEquals("XP58001 <BR><BR><C><L1>测试打印</L1></C><BR><BR>", job.printerSn + " " + job.content);

        click(row(list, 0), R.id.printer_setting_item_del);
        // Deleting waits for confirmation; after ok the printer is gone and slot 0 shows add
        // again.
        ok(list);
        assertTrue(server.db.printers.isEmpty());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.printer_setting_item_add).getVisibility());
    }

    @Test
    public void keyIsNeededForOtherBrands() {
        // No brand is picked here, and the default brand needs a key, so a serial alone is
        // refused.
        WiFiPrinterAddActivity adding = start(WiFiPrinterAddActivity.class, new Intent(context, WiFiPrinterAddActivity.class).putExtra("type", "wifi_ticket"));
        type(adding, R.id.printer_sn, "SP001");
        click(adding, R.id.printer_add_confirm);
        assertEquals(adding.getString(R.string.printer_key_hint), dialogMessage(adding));
        assertTrue(server.db.printers.isEmpty());
    }

    @Test
    public void contentAndQrCodeGate() {
        WiFiPrinterSettingContentActivity content = start(WiFiPrinterSettingContentActivity.class, new Intent(context, WiFiPrinterSettingContentActivity.class)
                .putExtra("type", "wifi_ticket").putExtra("typeName", "Cloud ticket printer").putExtra("printerSn", "XP58001"));
        // Rows 6 and 9 are both toggled. Row 9 is blocked for a store without VIP and only shows
        // the toast, so only row 6 changes.
        row(content, 6).performClick();
        idle();
        row(content, 9).performClick();
        idle();
        assertEquals(content.getString(R.string.store_tips_not_vip20), ShadowToast.getTextOfLatestToast());
        // Every content option must stay "1" except print_phone, which the row 6 tap set to "0".
        // The key is the failure message, so a failure names the option.
        for (Map<String, String> m : setting().contentSetting) {
            assertEquals(m.get("key"), m.get("key").equals("print_phone") ? "0" : "1", m.get("value"));
        }
    }

    @Test
    public void copiesAndPrintingWhenACustomerTakesANumber() {
        WiFiPrinterSettingPrintActivity print = start(WiFiPrinterSettingPrintActivity.class, new Intent(context, WiFiPrinterSettingPrintActivity.class)
                .putExtra("type", "wifi_ticket").putExtra("typeName", "Cloud ticket printer").putExtra("printerSn", "XP58001"));
        // Defaults before any change: one copy and the _0 label for printing when a user takes a
        // number.
        assertEquals("1", text(print, R.id.printer_setting_print_print_times));
        assertEquals(print.getString(R.string.printer_setting_print_print_when_user_take_0), text(print, R.id.printer_setting_print_print_when_user_take));
        click(print, R.id.printer_setting_print_print_times_layout);
        // Index 1 of the copies list gives 2 copies, and index 0 of the second list selects the _1
        // label. The server stores these as printTimes 2 and printWhenUserTake 1.
        pick(print, 1);
        click(print, R.id.printer_setting_print_print_when_user_take_layout);
        pick(print, 0);
        assertEquals("2", text(print, R.id.printer_setting_print_print_times));
        assertEquals(print.getString(R.string.printer_setting_print_print_when_user_take_1), text(print, R.id.printer_setting_print_print_when_user_take));
        assertEquals("2 1", setting().printTimes + " " + setting().printWhenUserTake);

        // the server then prints two tickets on each bound printer when a number is taken
        post("/api/common/printerAdd", "storeId", store.getStoreId(), "type", "wifi_ticket", "printerBrand", "xpyun", "printerSn", "XP58001");
        take(allDayQueue(store.getStoreId(), "Noodles", "A"), "1");
        // Taking one number yields two jobs, matching printTimes 2, and the second job carries the
        // ticket number A001.
        assertEquals(2, server.db.printJobs.size());
        assertTrue(server.db.printJobs.get(1).content.contains("<L1>A001</L1>"));
    }
}
