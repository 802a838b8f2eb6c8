/*
 * Drives the all-queues call board against the test server, where each row summarizes one queue.
 * Its buttons change the state of that queue's first waiting number on the server. Calling moves
 * it from 1 to 2, shows a toast and plays a chime plus the queue's call text with {n} filled in;
 * confirming then sets 4. Guards are checked as well: calling an empty queue, passing before a
 * call, calling with no call text, and closing a queue from the row's more menu.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.tts.Playback;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;
import queueserver.Db;

/** The board of all queues; a row calls its next number, then passes, confirms or notifies it. */
public class CallMixedActivityTest extends CallTestCase {

    @Test
    public void callsTheNextNumberOfARowAndAnnouncesIt() throws Exception {
        Db.Queue cut = queue("Haircut", "A", "Number {n}, please come to the chair");
        // A second queue with nothing waiting, so the board shows two rows.
        queue("Wash", "B", null);
        Db.Receive first = take(cut, "2");
        take(cut, "2");
        CallMixedActivity board = start(CallMixedActivity.class);
        assertEquals(2, rows(board).size());
        View row = row(board, "Haircut");
        // Two numbers wait in Haircut, so its waiting cell shows 2.
        assertTrue(text(row, R.id.call_item_receive_queuing).contains("2"));

        click(row, R.id.call_item_call);
        // The first number taken, A001, is the one called; state 2 marks it as being called.
        assertEquals(2, server.db.receives.get(first.receiveId).receiveState);
        assertEquals("Calling A001", ShadowToast.getTextOfLatestToast());
        assertTrue(text(row(board, "Haircut"), R.id.call_item_receive_calling).contains("A001"));
        // "Number {n}, please come to the chair" becomes "Number A001, please come to the chair";
        // announcement gives the chime and the cached audio file for that exact text.
        assertEquals(announcement("Number A001, please come to the chair"), Playback.playlist(board));

        click(row(board, "Haircut"), R.id.call_item_confirm);
        assertEquals(4, server.db.receives.get(first.receiveId).receiveState);
        assertEquals("Number A001: done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowActsOnlyAfterACallAndOnlyWithACallText() {
        Db.Receive first = take(queue("Haircut", "A", null), "2");
        queue("Wash", "B", "Number {n}");
        CallMixedActivity board = start(CallMixedActivity.class);
        // Wash has a call text but no waiting number, so the call is refused with a toast.
        click(row(board, "Wash"), R.id.call_item_call);
        assertEquals("No one is waiting", ShadowToast.getTextOfLatestToast());

        // Pass before any call is refused, with the call_first text as the toast.
        click(row(board, "Haircut"), R.id.call_item_pass);
        assertEquals(board.getString(R.string.call_first), ShadowToast.getTextOfLatestToast());

        // Haircut has a waiting number but no call text. The call shows a hint toast and opens the
        // voice settings splash, and the number stays in state 1.
        click(row(board, "Haircut"), R.id.call_item_call);
        assertEquals(board.getString(R.string.voice_setting_voice_content_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(VoiceSettingSplashActivity.class.getName(), nextStarted(board).getComponent().getClassName());
        assertEquals(1, server.db.receives.get(first.receiveId).receiveState);
    }

    @Test
    public void theMoreMenuClosesTheRowsQueue() {
        Db.Queue cut = queue("Haircut", "A", null);
        CallMixedActivity board = start(CallMixedActivity.class);
        click(row(board, "Haircut"), R.id.call_item_more);
        // Entry 4 of the more menu, confirmed in the dialog, sets the queue's state to 0.
        pick(board, 4);
        ok(board);
        // cut is the server's own queue record, so the close shows in it without a reload.
        assertEquals(0, cut.queueState);
        assertEquals("The queue is closed", ShadowToast.getTextOfLatestToast());
    }
}
