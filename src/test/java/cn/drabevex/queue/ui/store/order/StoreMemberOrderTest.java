/*
 * Covers selling goods to a member and handling the orders afterwards in a paid store: the buy
 * flow through choosing a member to the order form, paying from the member's balance, the
 * day-filtered order list, refunds, archive and restore, and the unused-order list with its filter
 * and batch archive. Setup marks the store paid and adds the one member, Bob, whom every sale
 * targets. Sales made through sell() are written straight to the server, while sales made on
 * screen are checked in server.db afterwards. Order status reads 2 after archiving, 1 after
 * restoring and 3 after a refund.
 */
package cn.drabevex.queue.ui.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsBuyNowActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberManageActivity;
import cn.drabevex.queue.ui.tips.OrderAddTipsActivity;
import queueserver.Db;

/** Selling, the order lists and their filter, refund, archive and restore (behind VIP20). */
public class StoreMemberOrderTest extends MemberAreaTestCase {

    /**
     * Id of the member added in setup; every sale goes to this member.
     */
    private String bob;

    @Before
    public void setUp() {
        paidStore();
        bob = member("Bob Chen", "13900000002");
    }

    @Test
    public void sellsAComboToTheChosenMember() {
        goods("combo", "Ten cuts", "300", "10", "1 year");
        StoreMemberGoodsBuyNowActivity buy = start(StoreMemberGoodsBuyNowActivity.class);
        assertEquals("Ten cuts", text(row(list(buy), 0), R.id.store_member_goods_buy_item_goods_name));
        row(list(buy), 0).performClick();
        // Choosing goods opens the member list as a picker; tapping its only member, Bob, opens
        // the order form for him.
        StoreMemberManageActivity members = startNext(buy, StoreMemberManageActivity.class);
        row(list(members), 0).performClick();
        StoreMemberOrderAddActivity add = startNext(members, StoreMemberOrderAddActivity.class);
        assertEquals("￥300", text(add, R.id.store_member_order_add_price));
        // The balance payment option is not shown on the form reached through the buy-now flow.
        assertFalse(shown(add, R.id.store_member_order_add_pay_way_rechargemoney));

        click(add, R.id.store_member_order_add_pay_way_offline);
        OrderAddTipsActivity tips = startNext(add, OrderAddTipsActivity.class);
        assertEquals("Order added", text(tips, R.id.order_add_tips_message));
        assertEquals("Ten cuts", text(tips, R.id.order_add_tips_goods_name));
        assertEquals("￥300", text(tips, R.id.order_add_tips_pay_price));
        // The tips screen after this offline combo sale offers the reduce action.
        assertTrue(shown(tips, R.id.order_add_tips_reduce));
        Db.Order o = server.db.orders.values().iterator().next();
        assertEquals(bob, o.userId);
        assertEquals("OFFLINE", o.payType);
        // A new combo order starts with all its uses, 10 here.
        assertEquals(10, o.comboTimesLeft);
    }

    @Test
    public void paysFromTheBalanceOnlyWhenItCovers() {
        String cut = goods("single", "One cut", "30", "1", "");
        // The order form gets the member id, the goods id and the goods as JSON from the
        // goodsDetail API; the same intent is used for both attempts.
        Intent buyCut = new Intent(context, StoreMemberOrderAddActivity.class).putExtra("uid", bob).putExtra("goodsId", cut)
                .putExtra("goods", post("/api/member/goodsDetail", "goodsId", cut).get("data").toString());
        StoreMemberOrderAddActivity add = start(StoreMemberOrderAddActivity.class, buyCut);
        click(add, R.id.store_member_order_add_pay_way_rechargemoney);
        // With no balance, paying by balance is refused and no order is written.
        assertEquals("The balance is not enough", toast());
        assertTrue(server.db.orders.isEmpty());

        // Selling a 100 top-up gives Bob a balance to pay from.
        sell(bob, goods("recharge", "Top up 100", "100", "", ""), "OFFLINE");
        add = start(StoreMemberOrderAddActivity.class, buyCut);
        click(add, R.id.store_member_order_add_qty_add);
        // Adding one to the quantity raises the price from 30 to 60.
        assertEquals("￥60", text(add, R.id.store_member_order_add_price));
        click(add, R.id.store_member_order_add_pay_way_rechargemoney);
        assertEquals(StoreMemberOrderListActivity.class.getName(), nextStarted(add).getComponent().getClassName());
        assertEquals(3, server.db.orders.size());
        // The first order in server.db carries the balance: 100 minus the 60 paid leaves 40.
        assertEquals(40.0, server.db.orders.values().iterator().next().rechargeMoneyLeft, 0.001);
    }

    @Test
    public void listsTheOrdersOfTheChosenDay() {
        sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE_WXPAY");
        StoreMemberOrderListActivity orders = start(StoreMemberOrderListActivity.class);
        View row = row(list(orders), 0);
        // The row begins with the goods name and its remaining uses, and OFFLINE_WXPAY is shown as
        // in-store WeChat Pay.
        assertTrue(text(row, R.id.store_member_order_list_item_goods_name).startsWith("Ten cuts(10 uses left)"));
        assertEquals("Bob Chen(" + bob + ")", text(row, R.id.store_member_order_list_item_user_nick_name));
        assertEquals("WeChat Pay (in store)", text(row, R.id.store_member_order_list_item_pay_type));

        TabLayout tabs = orders.findViewById(R.id.store_member_order_list_tablayout);
        // The second tab selects another day, and this test made no orders on it.
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals(0, list(orders).getAdapter().getItemCount());
    }

    @Test
    public void refundsAnUnusedOrderOnly() {
        String combo = goods("combo", "Ten cuts", "300", "10", "1 year");
        String used = sell(bob, combo, "OFFLINE");
        // Reducing one use makes the first order used, so only the second one can be refunded.
        post("/api/member/storeMemberComboReduce", "storeId", store.getStoreId(), "orderId", used);
        String unused = sell(bob, combo, "OFFLINE");
        StoreMemberOrderListActivity orders = start(StoreMemberOrderListActivity.class);
        // Row 1 is the used order; its refund is refused with a toast and no screen opens.
        click(row(list(orders), 1), R.id.store_member_order_list_item_button_order_refund);
        assertEquals(orders.getString(R.string.store_member_order_refund_error_tips1), toast());
        assertNull(nextStarted(orders));

        click(row(list(orders), 0), R.id.store_member_order_list_item_button_order_refund);
        StoreMemberOrderRefundActivity refund = startNext(orders, StoreMemberOrderRefundActivity.class);
        assertEquals("￥300", text(refund, R.id.store_member_order_refund_refund_price));
        // The in-store WeChat refund option is hidden for an order paid offline.
        assertFalse(shown(refund, R.id.store_member_order_refund_refund_way_offline_wxpay));
        click(refund, R.id.store_member_order_refund_refund_way_offline);
        assertEquals("Refunded 300.00", toast());
        assertTrue(refund.isFinishing());
        // Only the unused order is refunded, to status 3; the used one stays at 1.
        assertEquals(3, server.db.orders.get(unused).status);
        assertEquals(1, server.db.orders.get(used).status);
    }

    @Test
    public void archivesAndRestoresAComboFromItsRow() {
        String order = sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        StoreMemberOrderListActivity orders = start(StoreMemberOrderListActivity.class);
        assertFalse(shown(row(list(orders), 0), R.id.store_member_order_list_item_button_order_restore));
        click(row(list(orders), 0), R.id.store_member_order_list_item_button_order_archive);
        assertEquals("Archived", toast());
        // Archiving sets status 2, and the same row then shows restore, which sets it back to 1.
        assertEquals(2, server.db.orders.get(order).status);

        click(row(list(orders), 0), R.id.store_member_order_list_item_button_order_restore);
        assertEquals("Restored", toast());
        assertEquals(1, server.db.orders.get(order).status);
    }

    @Test
    public void filtersTheUnusedListAndArchivesItInOneBatch() {
        String combo = goods("combo", "Ten cuts", "300", "10", "1 year");
        String first = sell(bob, combo, "OFFLINE"), second = sell(bob, combo, "OFFLINE");
        // The extras set the list's filter, and both fresh combo sales pass it.
        StoreMemberOrderListUnUsedActivity unused = start(StoreMemberOrderListUnUsedActivity.class,
                new Intent(context, StoreMemberOrderListUnUsedActivity.class).putExtra("unUsed", "1").putExtra("renewed", "")
                        .putExtra("expired", "-1").putExtra("archived", "-1").putExtra("goodsType", "combo"));
        assertEquals(2, list(unused).getAdapter().getItemCount());

        click(unused, R.id.store_member_order_list_unused_search_filter);
        Intent started = nextStarted(unused);
        StoreMemberOrderFilterActivity filter = start(StoreMemberOrderFilterActivity.class, started);
        click(filter, R.id.store_member_order_filter_start_time);
        // A start time of tomorrow excludes both orders sold today, so the list empties.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDate(tomorrow);
        click(filter, R.id.store_member_order_filter_confirm);
        // The filter returns the start time as the picked date at midnight.
        assertEquals(tomorrow + " 00:00:00", shadowOf(filter).getResultIntent().getStringExtra("startTime"));
        returnFrom(unused, started, filter);
        // Resuming after the result arrives reloads the list with the new filter.
        resume(unused);
        assertEquals(0, list(unused).getAdapter().getItemCount());

        click(unused, R.id.store_member_order_list_unused_search_filter);
        started = nextStarted(unused);
        filter = start(StoreMemberOrderFilterActivity.class, started);
        // Confirming without picking a time does not keep the earlier start time, so both orders
        // show again.
        click(filter, R.id.store_member_order_filter_confirm);
        returnFrom(unused, started, filter);
        resume(unused);
        assertEquals(2, list(unused).getAdapter().getItemCount());

        // Select all marks both rows, and the batch archive then sets both to status 2 and removes
        // them from the unused list.
        click(unused, R.id.store_member_order_list_unused_bottom_select_all);
        assertEquals("2 selected", text(unused, R.id.store_member_order_list_unused_bottom_selected));
        click(unused, R.id.store_member_order_list_unused_bottom_batch_archive);
        assertEquals("2 orders updated", toast());
        assertEquals(2, server.db.orders.get(first).status);
        assertEquals(2, server.db.orders.get(second).status);
        assertEquals(0, list(unused).getAdapter().getItemCount());
    }
}
