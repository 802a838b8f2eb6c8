/*
 * Takes a number with the call screen's bottom button while a bonded test printer is set up, then
 * reads what was printed. The default ticket holds the store name, the number, the queue name, the
 * store phone, and an image followed by a scan prompt. A server ticket setting and a content
 * choice on the settings screen change the number of copies and drop the phone line.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gprinter.utils.Menu58Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingContentActivity;
import cn.drabevex.queue.ui.bluetooth.BondedPrinter;
import queueserver.Db;

/** The queue ticket printed when staff take a number for a customer. */
public class QueueTicketTest extends AppTestCase {

    /**
     * The printer rule whose printed() text takeNumber returns.
     */
    @Rule
    public final BondedPrinter printer = new BondedPrinter();
    private Db.Queue queue;

    @Before
    public void storeWithQueueAndPrinter() throws Exception {
        signIn(account("13800000031", "Quinn"));
        // The owner's store gets an all-day queue with prefix A, so the first number taken is
        // A001.
        queue = allDayQueue(openStore("Quinn's Cuts").getStoreId(), "Haircut", "A");
        // the ticket printer chosen before
        PreferencesUtils.set(context, "printer_address_1", BondedPrinter.MAC);
    }

    /**
     * Opens the call screen, taps take-number and returns the text the printer received.
     */
    private String takeNumber() throws Exception {
        CallQueueActivity call = start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", queue.queueId));
        click(call, R.id.call_bottom_receive);
        return printer.printed();
    }

    @Test
    public void ticketOfTheNumberTakenIsPrinted() throws Exception {
        String ticket = takeNumber();
        assertEquals(1, server.db.receives.size());
        assertTrue(ticket, ticket.contains("Quinn's Cuts\n"));
        assertTrue(ticket, ticket.contains("A001\n"));
        // Label and value lines are built with Menu58Utils.printTwoData, so the expected column
        // spacing comes from the helper rather than from a typed string.
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("队伍名称:", "Haircut") + "\n"));
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("商家电话:", "13900000000") + "\n"));
        assertTrue(ticket, ticket.contains("[image]\n\n微信扫码，查看排队进度！"));
    }

    @Test
    public void ticketFollowsTheChosenContentAndCopies() throws Exception {
        // The server's ticket setting asks for two copies.
        post("/api/common/bluetoothUpdate", "type", "ticket", "printTimes", "2");
        start(BluetoothPrinterSettingActivity.class);
        BluetoothPrinterSettingContentActivity content = start(BluetoothPrinterSettingContentActivity.class,
                new Intent(context, BluetoothPrinterSettingContentActivity.class).putExtra("type", "ticket"));
        // Tapping row 6 of the content list removes the store phone line from later tickets, as
        // the last assertion shows.
        row(content, 6).performClick();
        String ticket = takeNumber();
        // Splitting with limit -1 keeps the trailing piece. Two "A001\n" lines give three pieces,
        // and 3 - 1 = 2 copies.
        assertEquals(2, ticket.split("A001\n", -1).length - 1);
        assertFalse(ticket, ticket.contains("商家电话:"));
    }
}
