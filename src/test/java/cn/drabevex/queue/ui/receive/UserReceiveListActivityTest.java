/*
 * Checks the list of a customer's own queue numbers. The customer takes two numbers in one queue
 * and cancels the first. The list is opened with receiveState "1", and its selected tab then shows
 * only the waiting number. The fifth tab shows only the cancelled number, and tapping that row
 * starts a screen that carries the cancelled number's receiveId.
 */
package cn.drabevex.queue.ui.receive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import cn.drabevex.queue.R;
import queueserver.Db;

/** My numbers, by state tab. */
public class UserReceiveListActivityTest extends ReceiveTestCase {

    @Test
    public void myNumbersByStateTab() {
        ownerQueue("receiveMultiple", "1");
        customer("13800000002");
        Db.Receive cancelled = take(queue, "1");
        // The second take becomes A002, the only number still waiting once the first is cancelled.
        take(queue, "1");
        post("/api/queueCommon/receiveCancel", "receiveId", cancelled.receiveId);

        UserReceiveListActivity list = start(UserReceiveListActivity.class, new Intent(context, UserReceiveListActivity.class).putExtra("receiveState", "1"));
        TabLayout tabs = list.findViewById(R.id.user_receive_list_tablayout);
        RecyclerView rows = list.findViewById(cn.drabevex.android.R.id.swipe_target);
        assertEquals(context.getString(R.string.user_receive_list_state_1), tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Status: Waiting", text(row(rows, R.id.user_receive_list_item_queuing_number, "A002"), R.id.user_receive_list_item_receive_state));

        tabs.getTabAt(4).select();
        // Runs pending main-thread work so the fifth tab's rows are in place before they are
        // counted.
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        row(rows, R.id.user_receive_list_item_queuing_number, "A001").performClick();
        assertEquals(cancelled.receiveId, nextStarted(list).getStringExtra("receiveId"));
    }
}
