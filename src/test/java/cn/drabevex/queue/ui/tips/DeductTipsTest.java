/*
 * Tests deducting combo uses, starting from the tips screen shown after a sale and then from the
 * tips screen shown after each deduction. A two-use combo is sold through the order API, and the
 * returned order JSON is passed in as extras. Each deduction is confirmed through a dialog until
 * the server refuses one because no uses are left.
 */
package cn.drabevex.queue.ui.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;

import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import queueserver.Db;

/** Deducting uses from the screen after a sale, then again from the screen after a deduction (behind VIP20). */
public class DeductTipsTest extends MemberAreaTestCase {

    @Test
    public void deductsUsesUntilNoneAreLeft() {
        paidStore();
        String bob = member("Bob Chen", "13900000002");
        String combo = goods("combo", "Two cuts", "60", "2", "1 year");
        JsonObject sale = post("/api/member/storeOrderAdd", "storeId", store.getStoreId(), "uid", bob, "goodsId", combo,
                "payType", "OFFLINE", "qty", "1");
        JsonObject order = GsonUtils.getJsonObject(sale, "data");
        // The extras carry the message, the whole order JSON and the order id.
        OrderAddTipsActivity sold = start(OrderAddTipsActivity.class, new Intent(context, OrderAddTipsActivity.class)
                .putExtra("message", "Order added").putExtra("order", order.toString()).putExtra("orderId", order.get("orderId").getAsString()));
        click(sold, R.id.order_add_tips_reduce);
        assertEquals(sold.getString(R.string.store_member_order_reduce_message), dialogMessage(sold));
        ok(sold);
        // Confirming closes the sale screen and opens the deduction screen.
        assertTrue(sold.isFinishing());
        ReduceTipsActivity used = startNext(sold, ReduceTipsActivity.class);
        // After one of the two uses, the message reads used once with 1 left.
        assertEquals("Used once, 1 left", text(used, R.id.reduce_tips_message));
        assertEquals("Two cuts", text(used, R.id.reduce_tips_goods_name));
        assertEquals("1 uses", text(used, R.id.reduce_tips_qty));

        click(used, R.id.reduce_tips_reduce);
        ok(used);
        // The qty counts the uses deducted so far: 2 after the second deduction, which leaves 0 on
        // the order and two records on the server.
        assertEquals("2 uses", text(used, R.id.reduce_tips_qty));
        Db.Order o = server.db.orders.get(order.get("orderId").getAsString());
        assertEquals(0, o.comboTimesLeft);
        assertEquals(2, server.db.reduces.size());

        click(used, R.id.reduce_tips_reduce);
        ok(used);
        // A third try with zero uses left is refused with a toast, and the count stays at 2.
        assertEquals("No uses left", toast());
        assertEquals("2 uses", text(used, R.id.reduce_tips_qty));
    }
}
