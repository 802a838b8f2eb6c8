/*
 * Covers VoiceSettingSplashActivity, a hub that lists the store's call template and the keypad
 * template kept in the call_snap_voice preference, and VoiceSettingActivity, which edits one
 * template. The editor saves to the server's store record and to StoreUtils, or only to the
 * preference when it is started with call_snap "1"; a successful save shows a toast and finishes.
 * Listen plays the chime and then the template spoken by the server with sample values, and
 * offline it only shows a toast. Each test calls owner() first.
 */
package cn.drabevex.queue.ui.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.Playback;

/** The voice settings hub, editing a call template, and hearing it. */
public class VoiceSettingTest extends AppTestCase {

    /**
     * The one store that owner() opens; tests look up its server record by its id.
     */
    private Store store;

    private void owner() {
        signIn(account("13800000011", "Vera"));
        store = openStore("Vera's Tea");
    }

    @Test
    public void hubShowsBothTemplatesAndOpensEachSetting() {
        owner();
        // Set before the hub starts, so the hub shows it as the keypad template.
        PreferencesUtils.set(context, "call_snap_voice", "Number {n} please");
        VoiceSettingSplashActivity hub = start(VoiceSettingSplashActivity.class);
        // The store template is still empty, so its row shows the empty-string resource.
        assertEquals(hub.getString(R.string.empty), text(hub, R.id.voice_setting_splash_item_setting_voice));
        assertEquals("Number {n} please", text(hub, R.id.voice_setting_splash_item_snap_setting_voice));
        assertEquals("Speaker settings>", text(hub, R.id.voice_setting_splash_item_speaker_setting));

        click(hub, R.id.voice_setting_splash_item_setting_layout);
        Intent general = nextStarted(hub);
        assertEquals(VoiceSettingActivity.class.getName(), general.getComponent().getClassName());
        // The general editor receives the store's current template, here empty, as its voice
        // extra.
        assertEquals("", general.getStringExtra("voice"));
        click(hub, R.id.voice_setting_splash_item_snap_setting_layout);
        Intent snap = nextStarted(hub);
        assertEquals("Number {n} please", snap.getStringExtra("voice"));
        // call_snap "1" makes the editor save to the preference instead of the server, as
        // keypadTemplateStaysOnThisPhone shows.
        assertEquals("1", snap.getStringExtra("call_snap"));
        click(hub, R.id.voice_setting_splash_item_queue_voice_setting);
        Intent perQueue = nextStarted(hub);
        assertEquals(QueueManageActivity.class.getName(), perQueue.getComponent().getClassName());
        // Per-queue voices are set from the queue manager, which is opened with action voice.
        assertEquals("voice", perQueue.getStringExtra("action"));
        click(hub, R.id.voice_setting_splash_item_speaker_setting);
        assertEquals(SpeakerSettingActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
    }

    @Test
    public void storeTemplateIsBuiltWithTheInsertButtonsAndSaved() {
        owner();
        VoiceSettingActivity edit = start(VoiceSettingActivity.class, new Intent(context, VoiceSettingActivity.class).putExtra("voice", ""));
        assertEquals(edit.getString(R.string.voice_setting_general_title), ((TextView) edit.findViewById(cn.drabevex.android.R.id.easy_titlebar_title)).getText().toString());

        click(edit, R.id.voice_setting_save);
        // Saving an empty template only shows the input hint as a dialog, and the server voice
        // stays empty.
        assertEquals(edit.getString(R.string.voice_setting_voice_content_hint), dialogMessage(edit));
        assertEquals("", server.db.stores.get(store.getStoreId()).voice);

        EditText content = edit.findViewById(R.id.voice_setting_voice_content);
        content.setText("Number , to the counter ");
        // "Number " is 7 characters, so the cursor sits before the comma; inserting the number
        // gives "Number {n}, to the counter ", and with the cursor moved to the end the nick
        // button appends "{nick}".
        content.setSelection(7);
        click(edit, R.id.voice_setting_voice_insert_number);
        content.setSelection(content.length());
        click(edit, R.id.voice_setting_voice_insert_nick);
        click(edit, R.id.voice_setting_save);
        // The finished template is saved both on the server and in the local store settings.
        assertEquals("Number {n}, to the counter {nick}", server.db.stores.get(store.getStoreId()).voice);
        assertEquals("Number {n}, to the counter {nick}", StoreUtils.getVoice(context));
        assertEquals("Voice saved", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void keypadTemplateStaysOnThisPhone() {
        owner();
        VoiceSettingActivity edit = start(VoiceSettingActivity.class, new Intent(context, VoiceSettingActivity.class)
                .putExtra("voice", "").putExtra("call_snap", "1"));
        type(edit, R.id.voice_setting_voice_content, "Ticket {n}");
        click(edit, R.id.voice_setting_save);
        // The keypad template goes only to the preference; the server's store voice stays empty.
        assertEquals("Ticket {n}", PreferencesUtils.get(context, "call_snap_voice", ""));
        assertEquals("", server.db.stores.get(store.getStoreId()).voice);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void listenPlaysTheChimeAndTheSampleCallFromTheServer() throws Exception {
        owner();
        VoiceSettingActivity edit = start(VoiceSettingActivity.class, new Intent(context, VoiceSettingActivity.class).putExtra("voice", "Number {n}, {nick}"));
        click(edit, R.id.voice_setting_listen);
        List<String> played = Playback.playlist(edit);
        // Two items: the chime asset first, then the server's speech of the template with {n}
        // filled in as A101 and {nick} as a sample name.
        assertEquals(2, played.size());
        assertEquals("asset:///dingdong.mp3", played.get(0));
        assertTrue(Playback.isServerSpeech(played.get(1), "Number A101, 张三"));
    }

    @Test
    public void listenOfflineOnlyTellsTheUser() throws Exception {
        owner();
        VoiceSettingActivity edit = start(VoiceSettingActivity.class, new Intent(context, VoiceSettingActivity.class).putExtra("voice", "Number {n}"));
        // A null active network makes the device look offline to the screen.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(edit, R.id.voice_setting_listen);
        assertEquals(edit.getString(cn.drabevex.android.R.string.tips_no_network), ShadowToast.getTextOfLatestToast());
        // Offline, listen only shows the no-network toast and queues nothing.
        assertTrue(Playback.playlist(edit).isEmpty());
    }
}
