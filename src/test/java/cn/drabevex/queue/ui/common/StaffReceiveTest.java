/*
 * Drives staff actions on the queue set up by ReceiveTestCase. Staff take a number from the call
 * screen, move a waiting number within the queue through the row's more menu, and restore a passed
 * number from history. Each test checks the toast or dialog shown and the receive records it
 * created, reading queuingRank and queuingRankTag straight from them after the action.
 */
package cn.drabevex.queue.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallHistoryActivity;
import cn.drabevex.queue.ui.call.CallQueueActivity;
import cn.drabevex.queue.ui.receive.ReceiveTestCase;
import queueserver.Db;

/** Staff take, move and restore numbers from the call screens, through CallBaseFragment. */
public class StaffReceiveTest extends ReceiveTestCase {

    /**
     * Call screen for the base class's queue.
     */
    private CallQueueActivity callScreen() {
        return start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", queue.queueId));
    }

    /** Opens "more" on a waiting number's row and chooses "Move in queue". */
    private void moveMenu(CallQueueActivity screen, String number) {
        click(row(list(screen), R.id.call_item_queuing_number, number), R.id.call_item_more);
        // The move entry leads to a place menu and then a reason menu; entry 4 in each asks for
        // typed input.
        pick(screen, 1);
    }

    @Test
    public void staffForceANumberTheQueueRefuses() {
        // The queue allows one person and one number is already taken, so the staff take hits the
        // limit and asks whether to force it.
        ownerQueue("limitPeopleQty", "1");
        take(queue, "2");
        CallQueueActivity screen = callScreen();
        click(screen, R.id.call_bottom_receive);
        assertEquals(context.getString(R.string.receive_dialog_force_tips), dialogMessage(screen));
        assertEquals(1, server.db.receives.size());
        // Confirming the force dialog takes A002 despite the limit.
        ok(screen);
        assertEquals("Your number is A002", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.db.receives.size());
    }

    @Test
    public void aClosedQueueRefusesWithItsDialog() {
        ownerQueue();
        // Pausing the queue makes the take button show the queue-off dialog and create no number.
        post("/api/queueCommon/queuePause", "queueId", queue.queueId);
        CallQueueActivity screen = callScreen();
        click(screen, R.id.call_bottom_receive);
        assertEquals(context.getString(R.string.queue_state_off_tips), dialogMessage(screen));
        assertTrue(server.db.receives.isEmpty());
    }

    @Test
    public void moveANumberToTheFrontForAReason() {
        ownerQueue();
        Db.Receive first = take(queue, "2"), second = take(queue, "2"), third = take(queue, "2");
        CallQueueActivity screen = callScreen();
        moveMenu(screen, "A003");
        // The first 0 puts the number at place 1, and the second 0 picks the first reason, which
        // tags it VIP.
        pick(screen, 0);
        pick(screen, 0);
        assertEquals("Number A003 moved to place 1", ShadowToast.getTextOfLatestToast());
        // A003 now has rank 1, and A001 and A002 shift to 2 and 3.
        assertEquals("1 2 3 VIP", third.queuingRank + " " + first.queuingRank + " " + second.queuingRank + " " + third.queuingRankTag);
    }

    @Test
    public void movePlaceMustBeDigitsAndACustomReasonTwoCharacters() {
        ownerQueue();
        take(queue, "2");
        Db.Receive second = take(queue, "2");
        CallQueueActivity screen = callScreen();
        moveMenu(screen, "A002");
        pick(screen, 4);
        // A typed place must be digits, so "first" is refused with its hint toast.
        input(screen, "first");
        assertEquals(context.getString(R.string.call_insert_to_other_hint), ShadowToast.getTextOfLatestToast());

        moveMenu(screen, "A002");
        pick(screen, 4);
        // "1" is accepted as the place, but "Friend" is then refused as the typed reason with its
        // own hint.
        input(screen, "1");
        pick(screen, 4);
        input(screen, "Friend");
        assertEquals(context.getString(R.string.call_insert_reason_other_hint), ShadowToast.getTextOfLatestToast());
        // Rank 2 with an empty tag: the refused move changed nothing.
        assertEquals("2", second.queuingRank + second.queuingRankTag);
    }

    @Test
    public void restoreAPassedNumber() {
        ownerQueue();
        Db.Receive passed = take(queue, "2"), waiting = take(queue, "2");
        // A001 is passed (state 5) before history opens.
        post("/api/queueCommon/receiveUpdate", "receiveId", passed.receiveId, "receiveState", "5");
        CallHistoryActivity history = start(CallHistoryActivity.class, new Intent(context, CallHistoryActivity.class).putExtra("queueId", queue.queueId));
        click(row(list(history), R.id.call_item_queuing_number, "A001"), R.id.call_item_restore);
        // Choice 0 restores A001 to place 1: it returns to state 1 with the tag Restored, and A002
        // moves to rank 2.
        pick(history, 0);
        assertEquals("Number A001 moved to place 1", ShadowToast.getTextOfLatestToast());
        assertEquals("1 1 Restored 2", passed.receiveState + " " + passed.queuingRank + " " + passed.queuingRankTag + " " + waiting.queuingRank);
    }
}
