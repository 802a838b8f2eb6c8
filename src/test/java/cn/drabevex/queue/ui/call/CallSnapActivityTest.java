/*
 * Exercises the free-call keypad. The voice template comes from the preference call_snap_voice,
 * and the keys build a text such as A11. Submit plays the template with {n} filled in, records a
 * snap call for the current store and shows a toast. With no template, submit opens voice settings
 * with the extra call_snap=1. When that screen returns OK, the template shown is reloaded from
 * preferences.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.tts.Playback;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;

/** The keypad builds a free text such as "A12", announces it and sends it to the store's big screen. */
public class CallSnapActivityTest extends CallTestCase {

    /**
     * Clicks the keypad buttons in the given order.
     */
    private void keys(CallSnapActivity screen, int... ids) {
        for (int id : ids) click(screen, id);
    }

    @Test
    public void announcesTheTypedTextAndSendsItToTheStore() throws Exception {
        PreferencesUtils.set(context, "call_snap_voice", "Number {n}, please");
        CallSnapActivity screen = start(CallSnapActivity.class);
        assertEquals("Number {n}, please", text(screen, R.id.call_snap_voice_value));
        // The letter key and the two digits give A12, then next1 raises the number part by one,
        // giving A13.
        keys(screen, R.id.call_snap_button_switch1, R.id.call_snap_button_a, R.id.call_snap_button_switch2,
                R.id.call_snap_button_1, R.id.call_snap_button_2, R.id.call_snap_button_next1);
        assertEquals("A13", text(screen, R.id.call_snap_input_value));
        // Each prev1 lowers the number by one: A13, then A12, then A11.
        keys(screen, R.id.call_snap_button_prev1, R.id.call_snap_button_prev1);
        assertEquals("A11", text(screen, R.id.call_snap_input_value));

        click(screen, R.id.call_snap_button_submit);
        assertEquals(announcement("Number A11, please"), Playback.playlist(screen));
        // The server stores the filled-in text rather than the template, with the current store's
        // id.
        assertEquals("Number A11, please", server.db.snapCalls.get(0).voiceString);
        assertEquals(store.getStoreId(), server.db.snapCalls.get(0).storeId);
        assertEquals("Called", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesPrevAfterALetterAndSubmitWithoutATemplate() {
        CallSnapActivity screen = start(CallSnapActivity.class);
        // With nothing typed, submit opens no screen.
        click(screen, R.id.call_snap_button_submit);
        assertEquals(null, nextStarted(screen));

        // B has no number part, so prev1 leaves the text as B and a tips dialog appears.
        keys(screen, R.id.call_snap_button_switch1, R.id.call_snap_button_b, R.id.call_snap_button_prev1);
        assertEquals("B", text(screen, R.id.call_snap_input_value));
        assertEquals(screen.getString(R.string.call_snap_tips1), dialogMessage(screen));

        dialog(screen).dismiss();
        // A text is now typed but there is no template. Submit shows the hint toast and opens
        // voice settings instead of calling, and nothing reaches the server.
        click(screen, R.id.call_snap_button_submit);
        assertEquals(screen.getString(R.string.voice_setting_voice_content_hint), ShadowToast.getTextOfLatestToast());
        Intent next = nextStarted(screen);
        assertEquals(VoiceSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("call_snap"));
        assertTrue(server.db.snapCalls.isEmpty());

        // The template is saved as the settings screen would save it. An OK result for that launch
        // then makes the screen reload and show it.
        PreferencesUtils.set(context, "call_snap_voice", "Guest {n}");
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        idle();
        assertEquals("Guest {n}", text(screen, R.id.call_snap_voice_value));
    }
}
