/*
 * Tests printing the order ticket from the screen shown after an order is added. The setup signs
 * in an owner, opens a store, adds one single goods at 25 and an order for it. It then opens the
 * tips screen with the same extras the order screen hands on. The BondedPrinter rule supplies a
 * printer address and exposes what was printed, for the ticket test to read.
 */
package cn.drabevex.queue.ui.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.gprinter.utils.Menu58Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.bluetooth.BondedPrinter;
import cn.drabevex.queue.ui.store.Store;
import queueserver.Db;

/** The order ticket, printed from the screen shown after an order is added. */
public class OrderTicketTest extends AppTestCase {

    /**
     * JUnit applies this rule around each test.
     */
    @Rule
    public final BondedPrinter printer = new BondedPrinter();
    private OrderAddTipsActivity tips;

    @Before
    public void orderAdded() throws Exception {
        Db.User owner = signIn(account("13800000041", "Oscar"));
        Store store = openStore("Oscar's Wash");
        markPaid(owner, 20); // goods need the owner's VIP
        post("/api/member/storeGoodsAdd", "storeId", store.getStoreId(), "goodsName", "Car wash", "goodsType", "single", "salePrice", "25", "state", "1");
        // This takes the first goods id, which is the car wash, since no other goods were added.
        String goodsId = server.db.goods.keySet().iterator().next();
        JsonObject added = post("/api/member/storeOrderAdd", "storeId", store.getStoreId(), "goodsId", goodsId, "payType", "OFFLINE", "uid", "0");
        // the extras that the order screen (StoreMemberOrderAddActivity) hands on
        tips = start(OrderAddTipsActivity.class, new Intent(context, OrderAddTipsActivity.class).putExtra("message", added.get("message").getAsString())
                .putExtra("order", added.get("data").toString()).putExtra("orderId", added.getAsJsonObject("data").get("orderId").getAsString()));
    }

    @Test
    public void orderTicketIsPrinted() throws Exception {
        // The print button finds a printer through the address saved under printer_address_1.
        PreferencesUtils.set(context, "printer_address_1", BondedPrinter.MAC); // the ticket printer chosen before
        click(tips, R.id.order_add_tips_print);
        String ticket = printer.printed();
        assertTrue(ticket, ticket.contains("Oscar's Wash\n"));
        // Each ticket line is a label and a value laid out by Menu58Utils.printTwoData, followed
        // by a newline. The values are the goods name, the price with two decimals, the cash pay
        // type and the signed-in owner as operator.
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("商品名称:", "Car wash") + "\n"));
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("付款金额:", "￥25.00") + "\n"));
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("付款方式:", "Cash") + "\n"));
        assertTrue(ticket, ticket.contains(Menu58Utils.printTwoData("操作员工:", "Oscar") + "\n"));
    }

    @Test
    public void withoutAPrinterTheSettingsOpen() {
        // With no printer address saved, printing shows a toast asking to set up Bluetooth first
        // and opens the printer settings.
        click(tips, R.id.order_add_tips_print);
        assertEquals(tips.getString(R.string.printer_setting_config_bluetooth_first), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothPrinterSettingActivity.class.getName(), nextStarted(tips).getComponent().getClassName());
    }
}
