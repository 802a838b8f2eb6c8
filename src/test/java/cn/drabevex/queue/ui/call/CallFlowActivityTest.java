/*
 * Checks the call list of a queue that has flow steps: each number shows its current step and
 * status, and its manage button opens the step status screen for that number.
 */
package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.flow.FlowStatusManageActivity;
import queueserver.Db;

/** Calling a queue with flow steps; each row shows its current step and opens its step status. */
public class CallFlowActivityTest extends CallTestCase {

    @Test
    public void showsTheCurrentStepAndOpensTheStepStatus() {
        Db.Queue cut = queue("Haircut", "A", "Number {n}");
        markPaid(owner, 22); // flow steps need it
        // Steps are added in order, Wash then Cut, so a newly taken number starts at Wash.
        post("/api/queueCommon/flowStepAdd", "queueId", cut.queueId, "flowStepName", "Wash");
        post("/api/queueCommon/flowStepAdd", "queueId", cut.queueId, "flowStepName", "Cut");
        Db.Receive first = take(cut, "2");
        CallFlowActivity screen = start(CallFlowActivity.class, new Intent(context, CallFlowActivity.class).putExtra("queueId", cut.queueId));
        // The label is the current-step prefix followed by the step name and its status in
        // brackets.
        assertEquals(screen.getString(R.string.call_flow_step_current) + "Wash(Pending)", text(row(screen, "A001"), R.id.call_item_flow_step_current));

        // The manage button passes the queue id and this number's receive id, which together
        // identify whose steps are shown.
        click(row(screen, "A001"), R.id.call_item_flow_status_manage);
        Intent next = nextStarted(screen);
        assertEquals(FlowStatusManageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cut.queueId, next.getStringExtra("queueId"));
        assertEquals(first.receiveId, next.getStringExtra("receiveId"));
    }
}
