/*
 * Tests the list of combo deductions. Each test first sets up a paid store, one member and a sold
 * ten-use combo order, then posts one deduction against that order before any screen opens. The
 * first test reads the row and cancels it through the confirm dialog, then checks that the
 * in-memory server database gives the use back. The second test adds a second deduction and ages
 * one of the two records past seven days, then checks that only the recent one keeps a cancel
 * button.
 */
package cn.drabevex.queue.ui.store.reduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import queueserver.Db;

/** The deduction records and cancelling a deduction within 7 days (behind VIP20). */
public class StoreMemberComboReduceListTest extends MemberAreaTestCase {

    private String bob, order;

    @Before
    public void setUp() {
        paidStore();
        bob = member("Bob Chen", "13900000002");
        // The combo sells for 300 with 10 uses, so one deduction is worth 300 / 10 = 30, which the
        // row later shows as ￥30.0.
        order = sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        // This deduction leaves 9 of the 10 uses on the order, and both tests start from it.
        post("/api/member/storeMemberComboReduce", "storeId", store.getStoreId(), "orderId", order);
    }

    @Test
    public void listsTodaysDeductionsAndCancelsOne() {
        StoreMemberComboReduceListActivity uses = start(StoreMemberComboReduceListActivity.class);
        View row = row(list(uses), 0);
        assertEquals("Ten cuts", text(row, R.id.store_member_order_reduce_list_item_goods_name));
        assertEquals("1 uses", text(row, R.id.store_member_order_reduce_list_item_reduce_times));
        assertEquals("￥30.0", text(row, R.id.store_member_order_reduce_list_item_real_money));
        assertEquals("Bob Chen(" + bob + ")", text(row, R.id.store_member_order_reduce_list_item_user_nick_name));

        click(row, R.id.store_member_order_reduce_list_item_button_reduce_cancel);
        assertEquals(uses.getString(R.string.store_member_order_reduce_cancel_message), dialogMessage(uses));
        ok(uses);
        // Cancelling removes the deduction record and restores the order to its full 10 uses, and
        // the list empties without a reload.
        assertTrue(server.db.reduces.isEmpty());
        assertEquals(10, server.db.orders.get(order).comboTimesLeft);
        assertEquals(0, list(uses).getAdapter().getItemCount());

        // A new deduction now exists for today, yet tab 1 lists none, so that tab leaves out
        // today's deductions.
        post("/api/member/storeMemberComboReduce", "storeId", store.getStoreId(), "orderId", order);
        TabLayout tabs = uses.findViewById(R.id.store_member_order_reduce_list_tablayout);
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals(0, list(uses).getAdapter().getItemCount());
    }

    @Test
    public void offersNoCancelAfterSevenDays() {
        post("/api/member/storeMemberComboReduce", "storeId", store.getStoreId(), "orderId", order);
        Db.Reduce old = server.db.reduces.values().iterator().next();
        // Both timestamps are moved back eight days in the server's yyyy-MM-dd HH:mm:ss form,
        // which puts this record past the seven-day cancel window.
        old.createAt = old.reduceAt = LocalDateTime.now().minusDays(8).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The uid extra opens the list for Bob alone, and it holds both of his deductions, the
        // aged one included.
        StoreMemberComboReduceListActivity uses = start(StoreMemberComboReduceListActivity.class,
                new Intent(context, StoreMemberComboReduceListActivity.class).putExtra("uid", bob));
        assertEquals(2, list(uses).getAdapter().getItemCount());
        // One row keeps its cancel button and the other does not, matching the fresh record and
        // the aged one.
        assertTrue(shown(row(list(uses), 0), R.id.store_member_order_reduce_list_item_button_reduce_cancel));
        assertFalse(shown(row(list(uses), 1), R.id.store_member_order_reduce_list_item_button_reduce_cancel));
    }
}
