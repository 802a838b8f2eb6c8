/*
 * Drives SpeakerSettingActivity. The speaker is picked in SpeakerChooseActivity, which is started
 * for a result and returned through returnFrom, while the speed, pitch and volume seek bars, the
 * chime switch and the repeat radios are set on the setting screen itself. Saving writes the
 * values to the server's store record and to the local StoreUtils settings and finishes the
 * screen; listening plays the current, unsaved values. Queued playback is read with
 * Playback.playlist, and speech is matched by its text and a speaker/spd/pit/vol query.
 */
package cn.drabevex.queue.ui.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.tts.Playback;
import queueserver.Db;

/** Speaker, speed, pitch, volume, chime and repeat. */
public class SpeakerSettingTest extends AppTestCase {

    @Test
    public void chosenSpeakerAndSettingsAreSavedForTheStore() throws Exception {
        signIn(account("13800000012", "Sam"));
        Store store = openStore("Sam's Barber");
        SpeakerSettingActivity setting = start(SpeakerSettingActivity.class);
        // A fresh store starts with the standard female speaker at speed 5.
        assertEquals("Standard female>", text(setting, R.id.speaker_setting_speaker));
        assertEquals("Speed(5)", text(setting, R.id.speaker_setting_spd));

        click(setting, R.id.speaker_setting_speaker);
        ShadowActivity.IntentForResult choose = shadowOf(setting).getNextStartedActivityForResult();
        // The chooser is started for a result with this request code; the same intent is used to
        // build it below and to return from it.
        assertEquals(SpeakerSettingFragment.REQUEST_CODE_CHOOSE_SPEAKER, choose.requestCode);
        SpeakerChooseActivity chooser = start(SpeakerChooseActivity.class, choose.intent);
        TabLayout tabs = chooser.findViewById(R.id.speaker_choose_tablayout);
        // Four speaker tabs, the first listing five speakers.
        assertEquals(4, tabs.getTabCount());
        RecyclerView rows = list(chooser);
        assertEquals(5, rows.getAdapter().getItemCount());
        tabs.selectTab(tabs.getTabAt(3));
        idle();
        // Audition is triggered by dispatching a touch-up event to the row's audition view, not by
        // a click.
        row(rows, 0).findViewById(R.id.speaker_choose_item_audition).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        List<String> audition = Playback.playlist(chooser);
        assertEquals(1, audition.size());
        // Auditioning queues one sample with speaker baidu_5 and all three levels at 5, and it
        // leaves the chooser open.
        assertTrue(Playback.isServerSpeech(audition.get(0), "Welcome to use Queue Now", "speaker=baidu_5&spd=5&pit=5&vol=5"));
        assertFalse(chooser.isFinishing());

        tabs.selectTab(tabs.getTabAt(2));
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Warm male", text(row(rows, 0), R.id.speaker_choose_item_name));
        // Clicking the row picks Warm male; returnFrom hands the chooser's result back to the
        // setting screen, whose label then shows the name.
        row(rows, 0).performClick();
        returnFrom(setting, choose.intent, chooser);
        assertEquals("Warm male>", text(setting, R.id.speaker_setting_speaker));

        ((SeekBar) setting.findViewById(R.id.speaker_setting_spd_seekbar)).setProgress(7);
        ((SeekBar) setting.findViewById(R.id.speaker_setting_pit_seekbar)).setProgress(3);
        ((SeekBar) setting.findViewById(R.id.speaker_setting_vol_seekbar)).setProgress(9);
        ((SwitchCompat) setting.findViewById(R.id.speaker_setting_dingdong_switch)).setChecked(false);
        ((RadioButton) setting.findViewById(R.id.speaker_setting_rpt_2)).setChecked(true);
        // The speed label follows the seek bar at once: progress 7 shows Speed(7) before any save.
        assertEquals("Speed(7)", text(setting, R.id.speaker_setting_spd));
        click(setting, R.id.speaker_setting_save);

        Db.Store held = server.db.stores.get(store.getStoreId());
        // The server record gets speaker code baidu_3 with its name, levels 7, 3 and 9, dingdong 0
        // from the switch turned off, and rpt 2 from the rpt_2 radio.
        assertEquals("baidu_3 Warm male 7 3 9 0 2", held.speaker + " " + held.speakerName + " " + held.spd + " " + held.pit + " " + held.vol + " " + held.dingdong + " " + held.rpt);
        assertEquals("Voice saved", ShadowToast.getTextOfLatestToast());
        // The local settings hold the same values; the speaker name is not checked there.
        assertEquals("baidu_3 7 3 9 0 2", StoreUtils.getSpeaker(context) + " " + StoreUtils.getSpd(context) + " " + StoreUtils.getPit(context)
                + " " + StoreUtils.getVol(context) + " " + StoreUtils.getDingdong(context) + " " + StoreUtils.getRpt(context));
        assertTrue(setting.isFinishing());
    }

    /**
     * With rpt_1 checked and speed 8 but nothing saved, listen queues four items: index 2 is the
     * chime, and indexes 1 and 3 are the same test speech.
     */
    @Test
    public void listenRepeatsTheTestCallWithTheUnsavedSettings() throws Exception {
        signIn(account("13800000013", "Sue"));
        openStore("Sue's Bakery");
        SpeakerSettingActivity setting = start(SpeakerSettingActivity.class);
        ((RadioButton) setting.findViewById(R.id.speaker_setting_rpt_1)).setChecked(true);
        ((SeekBar) setting.findViewById(R.id.speaker_setting_spd_seekbar)).setProgress(8);
        click(setting, R.id.speaker_setting_listen);
        List<String> played = Playback.playlist(setting);
        assertEquals(4, played.size());
        assertEquals("asset:///dingdong.mp3", played.get(2));
        assertEquals(played.get(1), played.get(3));
        // The speech uses the default speaker baidu_0 with the unsaved speed 8, and pitch and
        // volume at 5.
        assertTrue(Playback.isServerSpeech(played.get(1), setting.getString(R.string.speaker_setting_test), "speaker=baidu_0&spd=8&pit=5&vol=5"));
    }
}
