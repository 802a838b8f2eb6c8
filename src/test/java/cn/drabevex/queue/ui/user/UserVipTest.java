/*
 * Checks the store-VIP purchase screen, VIP-code redemption and the SMS-combo purchase screen
 * against the test server, reading both the views and server.db. Each purchase passes an agreement
 * gate, writes one VipOrder with the chosen store ids and price, then opens PayActivity. pay()
 * hands the buying screen a cancelled result, so the tests then prove that the order stays unpaid
 * and that no VIP time or SMS quota appears. Redemption succeeds only for a code a test has put in
 * server.db.vipCodes, and it grants time to the single chosen store.
 */
package cn.drabevex.queue.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.pay.PayActivity;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import queueserver.Db;

/** Buying store VIP, redeeming a VIP code, buying an SMS combo. */
public class UserVipTest extends AppTestCase {

    /** The message of the dialog now shown, which is then closed with OK. */
    private static String dialogText(FragmentActivity activity) {
        // The message is read before ok() dismisses the dialog, so one call consumes the one
        // dialog that is open.
        String text = dialogMessage(activity);
        ok(activity);
        return text;
    }

    /** The payment screen the buy button opened: the billing stand-in, which answers unpaid. */
    private PayActivity pay(Activity buyer) {
        // The intent the buying screen started; the checks below only hold if it targets
        // PayActivity.
        Intent next = nextStarted(buyer);
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        // PayActivity is built from that same intent, so it receives whatever extras the buyer
        // attached for the order.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, next).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // Passing the cancelled code and PayActivity's result intent through receiveResult makes
        // the buyer handle the return as it would when the payment screen closes.
        shadowOf(buyer).receiveResult(next, Activity.RESULT_CANCELED, shadowOf(pay).getResultIntent());
        return pay;
    }

    /**
     * A full store-VIP order by the owner, from the list row and price through the referrer
     * discount, the agreement gate, the order on the server and the cancelled payment, to the
     * store still showing as not VIP.
     */
    @Test
    public void ownerOrdersStoreVipWithAReferrerCodeAndTheStoreStaysUnpaid() throws Exception {
        Db.User ann = signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        account("13800000002", "Bob").referrerCode = "RBOB";
        // Built through a controller instead of start() so the test can stop and later restart
        // this same instance around the payment screen.
        ActivityController<UserStoreVipInfoActivity> controller =
                Robolectric.buildActivity(UserStoreVipInfoActivity.class, new Intent(context, UserStoreVipInfoActivity.class)).setup();
        UserStoreVipInfoActivity screen = controller.get();
        idle();
        assertEquals("Ann's Noodles", text(row(screen, R.id.user_store_vip_recyclerview0, 0), R.id.user_store_vip_recyclerview0_item_store_name));
        assertEquals("Not VIP", text(row(screen, R.id.user_store_vip_recyclerview0, 0), R.id.user_store_vip_recyclerview0_item_expire_time));
        assertEquals("Store VIP plus, 1 year benefits", text(screen, R.id.user_store_vip_goods_type_name));
        assertEquals("Buy now(￥50.00)", text(screen, R.id.user_store_vip_buy_now));

        click(screen, R.id.user_store_vip_referrer_input_layout);
        input(screen, "RBOB");
        // With no referrer the button reads ￥50.00; the second account's code "RBOB" drops it to
        // ￥45.00.
        assertEquals("Buy now(￥45.00)", text(screen, R.id.user_store_vip_buy_now));

        // Without the agreement ticked, buying only shows a dialog and writes no order.
        click(screen, R.id.user_store_vip_buy_now);
        assertEquals("Please read and accept the VIP service agreement first", dialogText(screen));
        assertTrue(server.db.vipOrders.isEmpty());
        click(screen, R.id.user_store_vip_agreement);
        assertTrue(page(nextStarted(screen).getStringExtra("url")).contains("<h3>VIP service agreement</h3>"));
        click(screen, R.id.user_store_vip_agreement_layout);
        click(screen, R.id.user_store_vip_buy_now);
        // vipOrders was empty before this click, so its first value is the order this purchase
        // made.
        Db.VipOrder order = server.db.vipOrders.values().iterator().next();
        assertEquals(ann.userId, order.userId);
        // payStoreIds lists store ids, each followed by ';', so one chosen store gives "id;".
        assertEquals(store.getStoreId() + ";", order.payStoreIds);
        // The stored price is the discounted 45.00, not the list price of 50.00.
        assertEquals("45.00", order.payPrice);

        // Pausing and stopping imitates the screen going to the background while PayActivity is in
        // front.
        controller.pause().stop();
        pay(screen);
        assertEquals("Payment is not available in this version; the order stays unpaid", ShadowToast.getTextOfLatestToast());
        // Restarting and resuming lets the screen refresh after the cancelled payment; the row
        // must still read Not VIP and the server store must keep an empty storeExpireTime.
        controller.restart().start().resume();
        idle();
        assertEquals(0, order.paid);
        assertEquals("", server.db.stores.get(store.getStoreId()).storeExpireTime);
        assertEquals("Not VIP", text(row(screen, R.id.user_store_vip_recyclerview0, 0), R.id.user_store_vip_recyclerview0_item_expire_time));
    }

    /**
     * Two guards: with no store chosen, buying shows a dialog even before the agreement is
     * checked, and with the account's vipType at 22 a fully prepared purchase does nothing.
     */
    @Test
    public void buyingNeedsAStoreChosenAndIsNotOfferedToAVip21() {
        Db.User ann = signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        ann.vipType = 22; // test code only: the owner already paid, which the screen learns on its token refresh
        UserStoreVipInfoActivity screen = start(UserStoreVipInfoActivity.class);
        // After this click no store is chosen; the same click below chooses the store again.
        click(screen, R.id.user_store_vip_choose_all);
        click(screen, R.id.user_store_vip_buy_now);
        assertEquals("Choose a store first.", dialogText(screen));

        click(screen, R.id.user_store_vip_choose_all);
        click(screen, R.id.user_store_vip_agreement_layout);
        click(screen, R.id.user_store_vip_buy_now);
        // No dialog, no started screen and no order: the purchase is dropped silently.
        assertNull(dialog(screen));
        assertNull(nextStarted(screen));
        assertTrue(server.db.vipOrders.isEmpty());
    }

    /**
     * Redemption needs exactly one chosen store; the code then gives time to that store only, and
     * the account's local vipType becomes 20.
     */
    @Test
    public void aCodeIsRedeemedForExactlyOneStore() {
        Db.User ann = signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        openStore("Ann's Tea");
        UserStoreVipInfoActivity screen = start(UserStoreVipInfoActivity.class);
        click(screen, R.id.user_store_vip_code_exchange);
        // With two stores in the list, the redeem button refuses with a dialog and starts nothing.
        assertEquals("Choose exactly one store to redeem a code.", dialogText(screen));
        assertNull(nextStarted(screen));

        // Clicking row 1 leaves exactly one store chosen, as the redeem screen started next shows.
        row(screen, R.id.user_store_vip_recyclerview0, 1).performClick();
        click(screen, R.id.user_store_vip_code_exchange);
        Intent next = nextStarted(screen);
        assertEquals(UserStoreVipCodeUseActivity.class.getName(), next.getComponent().getClassName());
        // The redeem screen gets the store in the same "id;" form that orders use, so removing ';'
        // yields the bare id.
        String storeId = next.getStringExtra("payStoreIds").replace(";", "");

        UserStoreVipCodeUseActivity use = start(UserStoreVipCodeUseActivity.class, next);
        // An empty field only gives a toast.
        click(use, R.id.user_store_vip_code_use_submit);
        assertEquals("Please enter a code", ShadowToast.getTextOfLatestToast());
        type(use, R.id.user_store_vip_code_use_content, "GIFT-2024");
        click(use, R.id.user_store_vip_code_use_submit);
        // An unknown code gives a toast and keeps the screen open for another try.
        assertEquals("This code is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(use.isFinishing());

        // a code only a test puts on the server
        Db.VipCode code = new Db.VipCode();
        code.vipCode = "GIFT-2024";
        code.days = 30;
        server.db.vipCodes.put(code.vipCode, code);
        // The same text is submitted again, and it now matches the 30-day code.
        click(use, R.id.user_store_vip_code_use_submit);
        assertEquals("The code is used", ShadowToast.getTextOfLatestToast());
        assertTrue(use.isFinishing());
        assertEquals(ann.userId, code.usedBy);
        // For every store, a non-empty expire time must go with being the chosen one, so exactly
        // that store gained VIP time.
        for (Db.Store st : server.db.stores.values()) assertEquals(st.storeId.equals(storeId), !st.storeExpireTime.isEmpty());
        assertEquals(20, UserBaseUtils.getCurUser(context, false).getVipType());
    }

    /**
     * Choosing a combo sets the price, the order carries that combo's goods id and price, and the
     * cancelled payment leaves the combo count at zero.
     */
    @Test
    public void ownerOrdersAnSmsComboThatStaysUnpaid() {
        Db.User ann = signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        UserComboInfoActivity screen = start(UserComboInfoActivity.class);
        // A new owner has no combo, so both counts are 0.
        assertEquals("Used 0 of 0", text(screen, R.id.user_combo_info_used));
        assertEquals("500 SMS", text(row(screen, R.id.user_combo_recyclerview1, 1), R.id.user_combo_recyclerview1_item_goods_name));
        assertEquals("Buy now(￥45.00)", text(screen, R.id.user_combo_buy_now));

        click(screen, R.id.user_combo_buy_now);
        assertEquals("Please read and accept the VIP service agreement first", dialogText(screen));
        click(screen, R.id.user_combo_agreement_layout);
        // Row 0 is the combo with goods id c1 at ￥10.00; idle() runs before the updated price is
        // read.
        row(screen, R.id.user_combo_recyclerview1, 0).performClick();
        idle();
        assertEquals("Buy now(￥10.00)", text(screen, R.id.user_combo_buy_now));
        click(screen, R.id.user_combo_buy_now);
        Db.VipOrder order = server.db.vipOrders.values().iterator().next();
        assertEquals("c1", order.goodsId);
        assertEquals("10.00", order.payPrice);

        // After the cancelled payment, neither the order's paid flag nor the account's
        // vipComboTimes changes.
        pay(screen);
        assertEquals(0, order.paid);
        assertEquals(0, ann.vipComboTimes);
    }
}
