/*
 * Checks the three notify choices on a row's notify menu, in order. The first sends a WeChat
 * message to the account that took the number. The second sends an SMS to the phone given with the
 * number, paid from the owner's SMS count. The third starts a phone dial. Sent messages are read
 * back from the server outbox in the order they were made.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import queueserver.Db;

/** A row's notify choices: WeChat message, SMS (from the owner's SMS pack), phone call. */
public class CallNotifyTest extends CallTestCase {

    /**
     * Set once the owner is signed in again; the pick helper finds rows on it.
     */
    private CallQueueActivity screen;

    /**
     * Opens the notify menu on the row whose number starts with the text, then picks by index: 0
     * WeChat, 1 SMS, 2 phone.
     */
    private void pick(String number, int choice) {
        click(row(screen, number), R.id.call_item_notify);
        pick(screen, choice);
    }

    @Test
    public void notifiesByWeChatSmsOrPhone() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        // The number is taken while the customer is signed in, so the WeChat notice goes to that
        // user's id.
        Db.User customer = signIn(account("13800000020", "Cara"));
        take(cut, "1", "queuingPhone", "13900000003");
        // The owner signs in again and opens the store before the call screen starts.
        signIn(owner);
        openStore("Cut and Go");
        screen = start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", cut.queueId));

        pick("A001", 0);
        assertEquals("Notice sent", ShadowToast.getTextOfLatestToast());
        assertEquals("wechat", server.db.outbox.get(0).kind);
        assertEquals(customer.userId, server.db.outbox.get(0).to);

        pick("A001", 1);
        // With no SMS left, the send is refused. After the count is set to 5 the next send
        // succeeds and uses one, leaving 4.
        assertEquals("No SMS left, please buy an SMS pack", ShadowToast.getTextOfLatestToast());
        owner.vipComboTimesLeft = 5; // the owner bought an SMS pack (test data only)
        pick("A001", 1);
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000003", server.db.outbox.get(1).to);
        assertEquals(4, owner.vipComboTimesLeft);

        pick("A001", 2);
        // The phone choice starts a dial intent whose tel: URI holds the number's phone.
        Intent dial = nextStarted(screen);
        assertEquals("tel:13900000003", dial.getDataString());
    }
}
