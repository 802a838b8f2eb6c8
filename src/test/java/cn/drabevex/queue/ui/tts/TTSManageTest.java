/*
 * Tests the custom voice phrases. It covers saving a phrase with the default speaker and speed,
 * seeing it listed, playing it, deleting it, and picking a phrase from the hot list. Playback
 * reads the screen player's playlist and compares the played file with speech fetched from the
 * test server.
 */
package cn.drabevex.queue.ui.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import queueserver.Db;

/** The custom phrases: add, list, play, delete. */
public class TTSManageTest extends AppTestCase {

    /**
     * While the list is empty, the loading layout's button shows the add title.
     */
    private static final int LOADING_BUTTON = cn.drabevex.android.R.id.loading_layout_button;

    @Test
    public void phraseIsAddedListedPlayedAndDeleted() throws Exception {
        signIn(account("13800000014", "Tom"));
        openStore("Tom's Diner");
        TTSManageActivity manage = start(TTSManageActivity.class);
        assertEquals(manage.getString(R.string.tts_add_title), text(manage, LOADING_BUTTON));
        click(manage, R.id.tts_manage_add);
        Intent add = nextStarted(manage);

        TTSAddActivity adding = start(TTSAddActivity.class, add);
        // Saving empty text shows the input hint as a dialog and stores nothing.
        click(adding, R.id.tts_add_save);
        assertEquals(adding.getString(R.string.tts_add_input_hint), dialogMessage(adding));
        assertTrue(server.db.ttsPhrases.isEmpty());
        type(adding, R.id.tts_add_input, "Please keep your ticket");
        click(adding, R.id.tts_add_save);
        Db.Tts saved = server.db.ttsPhrases.get(0);
        // A new phrase takes speaker baidu_0 and speed 5.
        assertEquals("Please keep your ticket baidu_0 5", saved.voice + " " + saved.speaker + " " + saved.spd);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(adding.isFinishing());

        // The manage screen is started again so its list loads the new phrase.
        manage = start(TTSManageActivity.class);
        View row = row(manage, 0);
        assertEquals("Please keep your ticket", text(row, R.id.tts_manage_item_voice));
        row.performClick();
        // The idle call lets the player take the item before its playlist is read.
        idle();
        List<String> played = Playback.playlist(manage);
        assertEquals(1, played.size());
        // The played file must match, byte for byte, the server's speech for the phrase with the
        // default settings.
        assertTrue(Playback.isServerSpeech(played.get(0), "Please keep your ticket"));

        click(row, R.id.tts_manage_item_delete);
        ok(manage);
        assertTrue(server.db.ttsPhrases.isEmpty());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(manage).getAdapter().getItemCount());
        // Once the list is empty again, the add button shows once more.
        assertEquals(manage.getString(R.string.tts_add_title), text(manage, LOADING_BUTTON));
    }

    @Test
    public void hotListOffersPhrasesInUse() {
        signIn(account("13800000015", "Uma"));
        // A phrase the user has posted appears in the add screen's hot list, and tapping it fills
        // the input.
        post("/api/tts/add", "voice", "Mind the step");
        TTSAddActivity adding = start(TTSAddActivity.class);
        row(adding, R.id.tts_add_hot_list, 0).performClick();
        assertEquals("Mind the step", text(adding, R.id.tts_add_input));
    }
}
