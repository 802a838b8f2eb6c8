/*
 * Tests two screens that are both behind VIP22: the flow steps of a queue, and the status of each
 * step for one taken number. For a non-VIP owner, flowSteps and flowStatuses on the server stay
 * empty. A paid owner, marked vipType 22 by owner(true), adds, renames and deletes steps, then
 * approves one step and rejects another with a reason. Steps for the status screen go straight
 * into the server database, and a number is taken before that screen opens.
 */
package cn.drabevex.queue.ui.queue.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueTestCase;
import queueserver.Db;

/** A queue's flow steps, and the step status of one number (both behind VIP22). */
public class FlowStepSettingActivityTest extends QueueTestCase {

    FlowStepSettingActivity steps(Db.Queue q) {
        return start(FlowStepSettingActivity.class, new Intent(context, FlowStepSettingActivity.class).putExtra("queueId", q.queueId));
    }

    /**
     * Reads the step name shown in the list row at the given position.
     */
    static String stepName(FlowStepSettingActivity activity, int position) {
        return text(row(activity, R.id.flow_step_setting_recyclerview, position), R.id.flow_step_setting_item_name);
    }

    @Test
    public void addingAStepNeedsTheOwnersVip22() {
        owner(false);
        FlowStepSettingActivity activity = steps(queue("Car wash"));
        // With no steps, row 0 is itself a TextView holding the empty-list text, so it is cast
        // directly.
        assertEquals(context.getString(R.string.call_flow_step_count_no), ((android.widget.TextView) row(activity, R.id.flow_step_setting_recyclerview, 0)).getText().toString());
        click(activity, R.id.flow_step_add);
        assertEquals(context.getString(R.string.store_tips_not_vip22_1), dialogMessage(activity));
        assertTrue(server.db.flowSteps.isEmpty());
    }

    @Test
    public void addsRenamesAndDeletesSteps() {
        owner(true);
        Db.Queue q = queue("Car wash");
        FlowStepSettingActivity activity = steps(q);
        click(activity, R.id.flow_step_add);
        // An empty name adds no step.
        input(activity, "");
        assertTrue(server.db.flowSteps.isEmpty());
        for (String name : new String[]{"Wash", "Dry"}) {
            click(activity, R.id.flow_step_add);
            input(activity, name);
        }
        // The toast is from the last add, and the rows keep the order the steps were added in.
        assertEquals("Step added", ShadowToast.getTextOfLatestToast());
        assertEquals("Wash", stepName(activity, 0));
        assertEquals("Dry", stepName(activity, 1));
        assertEquals(View.VISIBLE, row(activity, R.id.flow_step_setting_recyclerview, 0).findViewById(R.id.flow_step_setting_item_arrow).getVisibility());

        // Clicking a name opens the input dialog filled with the current name, and entering
        // "Polish" renames row 1 in place.
        click(row(activity, R.id.flow_step_setting_recyclerview, 1), R.id.flow_step_setting_item_name);
        assertEquals("Dry", text(dialogView(activity), cn.drabevex.android.R.id.easy_dialog_input));
        input(activity, "Polish");
        assertEquals("Polish", stepName(activity, 1));

        // Deleting row 0 ("Wash") after confirming leaves only "Polish", which moves up to row 0.
        click(row(activity, R.id.flow_step_setting_recyclerview, 0), R.id.flow_step_setting_item_del);
        ok(activity);
        assertEquals(1, server.db.flowSteps.size());
        assertEquals("Polish", server.db.flowSteps.values().iterator().next().flowStepName);
        assertEquals("Polish", stepName(activity, 0));
    }

    FlowStatusManageActivity status(Db.Queue q) {
        // A number is taken with type "2", and both its receiveId and the queue id are passed to
        // the screen.
        String receiveId = take(q, "2").receiveId;
        return start(FlowStatusManageActivity.class, new Intent(context, FlowStatusManageActivity.class)
                .putExtra("queueId", q.queueId).putExtra("receiveId", receiveId));
    }

    Db.Queue withSteps() {
        Db.Queue q = queue("Car wash");
        // The steps are added in order, and the status rows follow that order, so row 0 is "Wash"
        // and row 1 is "Dry".
        flowSteps(q, "Wash", "Dry");
        return q;
    }

    @Test
    public void changingAStepStatusNeedsTheOwnersVip22() {
        owner(false);
        FlowStatusManageActivity activity = status(withSteps());
        click(row(activity, R.id.flow_status_manage_recyclerview, 0), R.id.flow_status_manage_item_name);
        assertEquals(context.getString(R.string.store_tips_not_vip22_1), dialogMessage(activity));
        assertTrue(server.db.flowStatuses.isEmpty());
    }

    @Test
    public void movesANumberThroughItsSteps() {
        owner(true);
        FlowStatusManageActivity activity = status(withSteps());
        assertEquals("Wash", text(row(activity, R.id.flow_status_manage_recyclerview, 0), R.id.flow_status_manage_item_name));
        click(row(activity, R.id.flow_status_manage_recyclerview, 0), R.id.flow_status_manage_item_name);
        // Option 2 of the chooser stores "approved" as the first status record.
        pick(activity, 2);
        assertEquals("approved", server.db.flowStatuses.get(0).flowStatusValue);
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());

        click(row(activity, R.id.flow_status_manage_recyclerview, 0), R.id.flow_status_manage_item_name);
        // Clicking a step that is already approved opens no dialog.
        assertEquals(null, dialog(activity));
        click(row(activity, R.id.flow_status_manage_recyclerview, 1), R.id.flow_status_manage_item_name);
        // Option 3 asks for a reason in an input dialog. The reason is saved with "rejected", and
        // the row's status text ends with a full-width colon and the reason.
        pick(activity, 3);
        input(activity, "Scratched");
        Db.FlowStatus dry = server.db.flowStatuses.get(1);
        assertEquals("rejected", dry.flowStatusValue);
        assertEquals("Scratched", dry.flowStatusReason);
        assertTrue(text(row(activity, R.id.flow_status_manage_recyclerview, 1), R.id.flow_status_manage_item_status).endsWith("：Scratched"));
    }
}
