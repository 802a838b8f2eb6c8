/*
 * Tests the sales statistics screen and the screen of unused balances. The setup sells Bob three
 * orders: a 300 ten-use combo paid offline, a 50 shampoo paid through offline WeChat Pay, and a
 * 100 top-up paid offline. It then deducts one combo use. The tests read the totals, follow the
 * taps that open filtered order and deduction lists, and switch tabs to check that another period
 * counts nothing.
 */
package cn.drabevex.queue.ui.store.statistics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListUnUsedActivity;
import cn.drabevex.queue.ui.store.reduce.StoreMemberComboReduceListActivity;

/** Sales statistics by period and the unused balances, with the lists they open (behind VIP20). */
public class StoreMemberOrderStatisticsTest extends MemberAreaTestCase {

    private String bob, shampoo;

    @Before
    public void setUp() {
        paidStore();
        bob = member("Bob Chen", "13900000002");
        String combo = sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        // The shampoo id is kept so the balance-paid test can sell it a second time.
        shampoo = goods("normal", "Shampoo", "50", "", "");
        sell(bob, shampoo, "OFFLINE_WXPAY");
        sell(bob, goods("recharge", "Top up 100", "100", "", ""), "OFFLINE");
        post("/api/member/storeMemberComboReduce", "storeId", store.getStoreId(), "orderId", combo);
    }

    @Test
    public void sumsTheSalesOfThePeriodAndOpensTheirLists() {
        StoreMemberOrderStatisticsActivity stats = start(StoreMemberOrderStatisticsActivity.class);
        // The three orders total 300 + 50 + 100 = 450.
        assertEquals("3 orders", text(stats, R.id.store_member_order_statistics_total_order_qty));
        assertEquals("￥450.00", text(stats, R.id.store_member_order_statistics_total_order_pay_price));
        // Each type holds one order of three, yet combo shows 34% while normal shows 33%.
        assertEquals("34%", text(stats, R.id.store_member_order_statistics_total_order_type_combo_qty_percent));
        assertEquals("33%", text(stats, R.id.store_member_order_statistics_total_order_type_normal_qty_percent));
        assertEquals("1 orders", text(stats, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty));
        // The single deduction counts as one use, worth 300 / 10 = 30.
        assertEquals("1 uses", text(stats, R.id.store_member_order_statistics_total_reduce_times));
        assertEquals("￥30.00", text(stats, R.id.store_member_order_statistics_total_reduce_real_money));
        LinearLayout goods = stats.findViewById(R.id.store_member_order_statistics_total_goods_list);
        // There is one line per sold goods, three in all, with the combo first.
        assertEquals(3, goods.getChildCount());
        assertEquals("Ten cuts", text(goods.getChildAt(0), R.id.store_member_order_statistics_item_title));

        // The combo share opens the order list filtered to combo goods for the current day, passed
        // as curDay.
        click(stats, R.id.store_member_order_statistics_total_order_type_combo_qty_percent_layout);
        Intent next = nextStarted(stats);
        assertEquals(StoreMemberOrderListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("combo", next.getStringExtra("goodsType"));
        assertEquals("curDay", next.getStringExtra("dayType"));
        // The single-goods deduction share opens the deduction list with goodsType set to single.
        click(stats, R.id.store_member_order_statistics_total_reduce_type_single_times_percent);
        next = nextStarted(stats);
        assertEquals(StoreMemberComboReduceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("single", next.getStringExtra("goodsType"));

        TabLayout tabs = stats.findViewById(R.id.store_member_order_statistics_tablayout);
        // Under tab 1 the same sales count 0 orders, so that tab covers a different period.
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals("0 orders", text(stats, R.id.store_member_order_statistics_total_order_qty));
    }

    @Test
    public void payWaySharesLeaveOutOrdersPaidFromTheBalance() {
        // This adds a fourth order, paid from the top-up balance as RECHARGEMONEY.
        sell(bob, shampoo, "RECHARGEMONEY");
        StoreMemberOrderStatisticsActivity stats = start(StoreMemberOrderStatisticsActivity.class);
        // Pay-way shares count only the three orders not paid from the balance: 2 offline of 3
        // gives 67%, and 1 WeChat Pay of 3 gives 33%.
        assertEquals("67%", text(stats, R.id.store_member_order_statistics_total_order_pay_offline_qty_percent));
        assertEquals("33%", text(stats, R.id.store_member_order_statistics_total_order_pay_offline_wxpay_qty_percent));
    }

    @Test
    public void sumsWhatIsLeftAndOpensTheUnusedOrders() {
        StoreMemberOrderStatisticsUnusedActivity left = start(StoreMemberOrderStatisticsUnusedActivity.class);
        // One deduction leaves 10 − 1 = 9 uses, which at 30 a use is 270 unused. The untouched
        // top-up leaves 100.
        assertEquals("9 uses", text(left, R.id.store_member_order_statistics_unused_total_order_times_left));
        assertEquals("￥270.00", text(left, R.id.store_member_order_statistics_unused_total_order_pay_price_left));
        assertEquals("￥100.00", text(left, R.id.store_member_order_statistics_unused_total_recharge_real_money_left));
        // Only the combo still holds unused uses, so its share is 100%.
        assertEquals("100%", text(left, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent));

        click(left, R.id.store_member_order_statistics_unused_total_order_type_combo_qty_percent_layout);
        // The unused order list opens on the single combo order, and its name carries the uses
        // left.
        StoreMemberOrderListUnUsedActivity orders = startNext(left, StoreMemberOrderListUnUsedActivity.class);
        RecyclerView rows = list(orders);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = row(rows, 0);
        assertEquals("Ten cuts(9 uses left)", text(row, R.id.store_member_order_list_item_goods_name));

        TabLayout tabs = left.findViewById(R.id.store_member_order_statistics_unused_tablayout);
        // Under tab 2 nothing is left, so the same data counts 0 uses.
        tabs.selectTab(tabs.getTabAt(2));
        idle();
        assertEquals("0 uses", text(left, R.id.store_member_order_statistics_unused_total_order_times_left));
    }
}
