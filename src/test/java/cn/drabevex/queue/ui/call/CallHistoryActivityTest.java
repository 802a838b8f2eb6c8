/*
 * Closes two numbers in two queues through the server's receive update and leaves a third open.
 * The history screen must list only the closed ones. Opened store-wide, it shows the queue name on
 * each row and filters as text is searched. Opened from one queue's call screen, it lists only
 * that queue's numbers and hides the queue name.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import cn.drabevex.queue.R;
import queueserver.Db;

/** The closed numbers of the store, searched as the user types, or of one queue from its call screen. */
public class CallHistoryActivityTest extends CallTestCase {

    /**
     * Set by closedNumbers; the second test opens the Haircut call screen by this queue's id.
     */
    private Db.Queue cut;
    private Db.Queue wash;

    private void closedNumbers() {
        cut = queue("Haircut", "A", "Number {n}");
        wash = queue("Wash", "B", "Number {n}");
        // A001 becomes state 4 (done) and B001 state 5 (passed); both count as closed history.
        post("/api/queueCommon/receiveUpdate", "receiveId", take(cut, "2").receiveId, "receiveState", "4");
        post("/api/queueCommon/receiveUpdate", "receiveId", take(wash, "2").receiveId, "receiveState", "5");
        // A002 stays open, so the store-wide list has two rows, not three.
        take(cut, "2");
    }

    @Test
    public void listsTheStoresClosedNumbersAndSearchesThem() {
        closedNumbers();
        CallHistoryActivity screen = start(CallHistoryActivity.class);
        assertEquals(2, rows(screen).size());
        View done = row(screen, "A001");
        // The state cell is the label resource followed by the state text, so A001 in state 4
        // reads as the label plus Done.
        assertEquals(screen.getString(R.string.receive_detail_receive_state) + "Done", text(done, R.id.call_item_receive_state));
        assertEquals(View.VISIBLE, done.findViewById(R.id.call_item_queue_name).getVisibility());

        // Searching "B0" leaves only B001, the passed Wash number.
        search(screen, "B0");
        assertEquals(1, rows(screen).size());
        assertEquals("B001", text(rows(screen).get(0), R.id.call_item_queuing_number));
    }

    @Test
    public void opensTheHistoryOfOneQueueFromItsCallScreen() {
        closedNumbers();
        CallQueueActivity calling = start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", cut.queueId));
        click(calling, R.id.call_bottom_history);
        // History starts from the intent the call screen fired, so it is limited to Haircut: A001
        // is listed and B001 is not.
        CallHistoryActivity screen = start(CallHistoryActivity.class, nextStarted(calling));
        assertEquals(1, rows(screen).size());
        View done = row(screen, "A001");
        assertEquals(View.GONE, done.findViewById(R.id.call_item_queue_name).getVisibility());
    }
}
