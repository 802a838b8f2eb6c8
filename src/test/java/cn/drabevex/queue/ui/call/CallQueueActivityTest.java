/*
 * Opens the single-queue call screen by queue id and checks the list of open numbers, with a
 * masked phone, the title and the wait count. Each row action is then checked against the server
 * state. Calling again sets 2 and plays the call text with the nickname added. Passing sets 5 and
 * confirming sets 4, and both remove the row. A queue with no call text sends the user to voice
 * settings and leaves the state unchanged.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.tts.Playback;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;
import queueserver.Db;

/** One queue's numbers, as QueueManage opens it; call again, pass, confirm. */
public class CallQueueActivityTest extends CallTestCase {

    /**
     * Starts the screen the way queue manage does, with the queue id extra.
     */
    private CallQueueActivity open(Db.Queue q) {
        return start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", q.queueId));
    }

    @Test
    public void listsTheOpenNumbersOfTheQueue() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        take(cut, "2");
        take(cut, "2", "queuingPhone", "13900000002");
        CallQueueActivity screen = open(cut);
        assertEquals(2, rows(screen).size());
        // The phone given with A002 is shown with its middle four digits masked: 13900000002
        // becomes 139****0002.
        assertTrue(text(row(screen, "A002"), R.id.call_item_waited_time).contains("139****0002"));
        assertEquals("Call by queue(Haircut)", text(screen, cn.drabevex.android.R.id.easy_titlebar_title));
        // Two numbers wait, so the bottom wait figure includes 2.
        assertTrue(text(screen, R.id.call_bottom_wait_time).contains("2"));
    }

    @Test
    public void callsAGivenNumberAgainAndAnnouncesIt() throws Exception {
        Db.Queue cut = queue("Haircut", "A", "Number {n} to the chair");
        take(cut, "2");
        // The nickname given here is added in parentheses after the number in the spoken text.
        Db.Receive second = take(cut, "2", "queuingNickName", "Tom");
        CallQueueActivity screen = open(cut);

        // A002 is called although A001 was taken first, so the row's call acts on its own number.
        click(row(screen, "A002"), R.id.call_item_call);
        assertEquals(2, server.db.receives.get(second.receiveId).receiveState);
        assertEquals("Calling A002", ShadowToast.getTextOfLatestToast());
        // "Number {n} to the chair" becomes "Number A002(Tom) to the chair".
        assertEquals(announcement("Number A002(Tom) to the chair"), Playback.playlist(screen));
        // After the call, the number cell carries the state-2 label.
        assertTrue(text(row(screen, "A002"), R.id.call_item_queuing_number).contains(screen.getString(R.string.user_receive_list_state_2)));
    }

    @Test
    public void sendsToTheVoiceSettingsWhenThereIsNoCallText() {
        Db.Queue cut = queue("Haircut", "A", null);
        Db.Receive first = take(cut, "2");
        CallQueueActivity screen = open(cut);

        click(row(screen, "A001"), R.id.call_item_call);
        assertEquals(screen.getString(R.string.voice_setting_voice_content_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(VoiceSettingSplashActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(1, server.db.receives.get(first.receiveId).receiveState);
    }

    @Test
    public void passesANumber() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        Db.Receive first = take(cut, "2");
        take(cut, "2");
        CallQueueActivity screen = open(cut);

        click(row(screen, "A001"), R.id.call_item_pass);
        assertEquals(5, server.db.receives.get(first.receiveId).receiveState);
        assertEquals("Number A001: passed", ShadowToast.getTextOfLatestToast());
        // A passed number leaves the open list, so one of the two rows remains.
        assertEquals(1, rows(screen).size());
    }

    @Test
    public void confirmsANumber() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        Db.Receive first = take(cut, "2");
        CallQueueActivity screen = open(cut);

        click(row(screen, "A001"), R.id.call_item_confirm);
        assertEquals(4, server.db.receives.get(first.receiveId).receiveState);
        assertEquals("Number A001: done", ShadowToast.getTextOfLatestToast());
        // A confirmed number also leaves the list; the only row is gone.
        assertEquals(0, rows(screen).size());
    }
}
