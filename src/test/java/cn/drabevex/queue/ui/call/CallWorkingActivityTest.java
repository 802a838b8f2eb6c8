/*
 * Opens the in-service screen for one queue and follows a number through it. The confirm button
 * reads as finish. The working button moves the number to state 3 and relabels both its number
 * cell and the button itself. Finishing then sets state 4 and removes the row.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import queueserver.Db;

/** A number marked in service, then finished. */
public class CallWorkingActivityTest extends CallTestCase {

    @Test
    public void marksANumberInServiceThenFinishesIt() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        Db.Receive first = take(cut, "2");
        CallWorkingActivity screen = start(CallWorkingActivity.class, new Intent(context, CallWorkingActivity.class).putExtra("queueId", cut.queueId));
        // On this screen the confirm button carries the receive_finish text.
        assertEquals(screen.getString(R.string.receive_finish), text(row(screen, "A001"), R.id.call_item_confirm));

        click(row(screen, "A001"), R.id.call_item_working);
        assertEquals(3, server.db.receives.get(first.receiveId).receiveState);
        assertEquals("Number A001: in service", ShadowToast.getTextOfLatestToast());
        String inService = screen.getString(R.string.user_receive_list_state_3);
        assertTrue(text(row(screen, "A001"), R.id.call_item_queuing_number).contains(inService));
        // After the change, the working button shows the state-3 label too.
        assertEquals(inService, text(row(screen, "A001"), R.id.call_item_working));

        click(row(screen, "A001"), R.id.call_item_confirm);
        assertEquals(4, server.db.receives.get(first.receiveId).receiveState);
        // A finished number leaves the list, which is now empty.
        assertEquals(0, rows(screen).size());
    }
}
