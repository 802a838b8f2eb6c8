/*
 * Tests the home display settings screen. Each switch there writes a preference whose unset
 * default is "1", and switching it off writes "0"; hiding a section also hides the tiles under it.
 */
package cn.drabevex.queue.ui.store.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreTestCase;

/** Home tiles are hidden one by one, or a whole section with its tiles. */
public class StoreDisplaySettingActivityTest extends StoreTestCase {

    @Test
    public void hidesATileThenItsWholeSection() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        StoreDisplaySettingActivity screen = start(StoreDisplaySettingActivity.class);
        // Hiding one tile writes only its own key, so call_mixed stays at 1.
        tap(screen, screen.getString(R.string.call_history_title));
        assertEquals("0", PreferencesUtils.get(context, "call_history", "1"));
        assertEquals("1", PreferencesUtils.get(context, "call_mixed", "1"));

        // The section title carries the open store's name in brackets. Switching the section off
        // also writes 0 for call_mixed, a tile inside it.
        tap(screen, screen.getString(R.string.show_queue_title) + "(Ann's Noodles)");
        assertEquals("0", PreferencesUtils.get(context, "show_queue", "1"));
        assertEquals("0", PreferencesUtils.get(context, "call_mixed", "1"));
        // The tile's radio is found through the parent of the view that shows the tile's title,
        // and it must now be unselected.
        View radio = ((View) find(screen.getWindow().getDecorView(), screen.getString(R.string.call_mixed_title)).getParent())
                .findViewById(R.id.store_display_setting_show_list_item_child_radio);
        assertFalse(radio.isSelected());
    }
}
