/*
 * Tests the screen where an owner chooses a queue's services. Tabs stand for scenes; flowlayout1
 * lists the categories of the selected tab, and flowlayout2 lists the current selection. Creating
 * a category saves it on the server with a type set by the selected tab. Tapping an item toggles
 * it in both layouts. Confirming returns the selection joined by ";" as the "queueProject" result.
 */
package cn.drabevex.queue.ui.queue.project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueTestCase;
import queueserver.Db;

/** The categories a queue offers, chosen and created per scene. */
public class QueueProjectSettingActivityTest extends QueueTestCase {

    /** The texts of a flow layout's items. */
    static String texts(Activity activity, int flowLayoutId) {
        // Joins item texts with commas and marks selected items with "*", for example
        // "Haircut*,Dye*". Children without the item text view are skipped.
        ViewGroup layout = activity.findViewById(flowLayoutId);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView item = layout.getChildAt(i).findViewById(R.id.queue_project_setting_item_text);
            if (item != null) texts.append(texts.length() == 0 ? "" : ",").append(item.getText()).append(item.isSelected() ? "*" : "");
        }
        return texts.toString();
    }

    static void tap(Activity activity, int flowLayoutId, int index) {
        ((ViewGroup) activity.findViewById(flowLayoutId)).getChildAt(index).findViewById(R.id.queue_project_setting_item_text).performClick();
        idle();
    }

    @Test
    public void choosesAndCreatesProjects() {
        owner(false);
        // With an empty scene and the starting project "Haircut", the selection shows Haircut
        // selected. The first tab's list is empty, since no category exists yet.
        QueueProjectSettingActivity activity = start(QueueProjectSettingActivity.class, new Intent(context, QueueProjectSettingActivity.class)
                .putExtra("queueScene", "").putExtra("queueProject", "Haircut"));
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.queue_project_setting_tablayout)).getTabCount());
        assertEquals("Haircut*", texts(activity, R.id.queue_project_setting_flowlayout2));
        assertEquals("", texts(activity, R.id.queue_project_setting_flowlayout1));

        click(activity, R.id.queue_project_setting_item_create);
        input(activity, "Dye");
        // Created under the first tab, the category has type "queue_scene". Under tab 1 it becomes
        // "queue_scene_food".
        Db.Category dye = server.db.categories.get(0);
        assertEquals("queue_scene", dye.categoryType);
        assertEquals("Dye", dye.categoryName);
        assertEquals("Dye", texts(activity, R.id.queue_project_setting_flowlayout1));

        // Tapping Dye selects it and adds it to the selection after Haircut, so the count label
        // reads "(2)".
        tap(activity, R.id.queue_project_setting_flowlayout1, 0);
        assertEquals("Dye*", texts(activity, R.id.queue_project_setting_flowlayout1));
        assertEquals("Haircut*,Dye*", texts(activity, R.id.queue_project_setting_flowlayout2));
        assertEquals(context.getString(R.string.queue_add_queue_project_setting_selected) + "(2)", text(activity, R.id.queue_project_setting_select_count));
        // Tapping Haircut in the selection layout removes it, leaving only Dye.
        tap(activity, R.id.queue_project_setting_flowlayout2, 0);
        assertEquals("Dye*", texts(activity, R.id.queue_project_setting_flowlayout2));

        TabLayout tabs = activity.findViewById(R.id.queue_project_setting_tablayout);
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals("", texts(activity, R.id.queue_project_setting_flowlayout1));
        click(activity, R.id.queue_project_setting_item_create);
        input(activity, "Noodles");
        assertEquals("queue_scene_food", server.db.categories.get(1).categoryType);
        // Noodles is selected on the food tab, while Dye stays selected even though its tab is not
        // shown.
        tap(activity, R.id.queue_project_setting_flowlayout1, 0);

        click(activity, R.id.queue_project_setting_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result lists the selection in the order it was made, joined by ";".
        assertEquals("Dye;Noodles", shadowOf(activity).getResultIntent().getStringExtra("queueProject"));
    }
}
