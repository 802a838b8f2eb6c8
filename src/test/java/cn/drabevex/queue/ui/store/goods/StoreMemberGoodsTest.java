/*
 * Drives the member-area goods screens end to end: choosing a goods kind from the manage screen's
 * add button, filling the add form, and reopening the saved row in the edit screen. Each outcome
 * is checked both in the toast and in the server's goods table. Setup marks the owner paid because
 * these screens sit behind VIP20. A top-up opened directly by its goodsType gets its name built
 * from its amounts instead of typed.
 */
package cn.drabevex.queue.ui.store.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import queueserver.Db;

/** The goods list, adding goods and editing them (behind VIP20: the test marks the owner paid). */
public class StoreMemberGoodsTest extends MemberAreaTestCase {

    @Before
    public void setUp() {
        paidStore();
    }

    /**
     * Returns the last goods that server.db.goods yields, or null when it is empty; each test
     * saves a single goods, so that is the one just added.
     */
    private Db.Goods last() {
        Db.Goods g = null;
        for (Db.Goods x : server.db.goods.values()) g = x;
        return g;
    }

    @Test
    public void addsAComboThenEditsItsPrice() {
        StoreMemberGoodsManageActivity manage = start(StoreMemberGoodsManageActivity.class);
        click(manage, R.id.store_member_goods_manage_add_layout);
        // Index 0 of the kind picker is the combo kind, as the later goodsType check shows.
        pick(manage, 0);
        StoreMemberGoodsAddActivity add = startNext(manage, StoreMemberGoodsAddActivity.class);
        type(add, R.id.store_member_goods_add_goods_name, "Ten cuts");
        click(add, R.id.store_member_goods_add_confirm);
        // Confirming with only a name is refused with a toast and writes nothing, because a combo
        // needs its number of uses.
        assertEquals("Please enter the number of uses", toast());
        assertTrue(server.db.goods.isEmpty());
        type(add, R.id.store_member_goods_add_combo_times, "10");
        type(add, R.id.store_member_goods_add_original_price, "350");
        type(add, R.id.store_member_goods_add_sale_price, "300");
        click(add, R.id.store_member_goods_add_combo_valid_unit);
        // The first option of the validity picker is stored as "1 year".
        pick(add, 0);
        click(add, R.id.store_member_goods_add_confirm);
        assertEquals("Goods added", toast());
        assertTrue(add.isFinishing());
        Db.Goods g = last();
        assertEquals("combo", g.goodsType);
        assertEquals(10, g.comboTimes);
        assertEquals("1 year", g.comboValidUnit);
        // The goods is linked to the current store as its id followed by ";".
        assertEquals(store.getStoreId() + ";", g.storeIds);

        // The manage list is reloaded on resume, so the new goods shows as row 0.
        resume(manage);
        View row = row(list(manage), 0);
        assertEquals("Ten cuts", text(row, R.id.store_member_goods_manage_item_goods_name));
        // Prices are shown with the yuan sign and one decimal: 300 becomes "￥300.0".
        assertEquals("￥300.0", text(row, R.id.store_member_goods_manage_item_sale_price));
        assertEquals("￥350.0", text(row, R.id.store_member_goods_manage_item_original_price));
        row.performClick();
        StoreMemberGoodsUpdateActivity edit = startNext(manage, StoreMemberGoodsUpdateActivity.class);
        assertEquals("Ten cuts", text(edit, R.id.store_member_goods_add_goods_name));
        type(edit, R.id.store_member_goods_add_sale_price, "280");
        click(edit, R.id.store_member_goods_add_confirm);
        assertEquals("Goods saved", toast());
        // Only the sale price was retyped, so the other fields keep their saved values; the checks
        // read the g fetched before the edit, so the save must change that stored row in place.
        assertEquals(280.0, g.salePrice, 0);
        assertEquals(350.0, g.originalPrice, 0);
        assertEquals("Ten cuts", g.goodsName);
        assertEquals(10, g.comboTimes);
        assertEquals("1 year", g.comboValidUnit);
    }

    @Test
    public void namesATopUpFromItsPriceAndGift() {
        // Opening the add screen with goodsType "recharge" skips the kind picker and hides the
        // name field.
        StoreMemberGoodsAddActivity add = start(StoreMemberGoodsAddActivity.class,
                new Intent(context, StoreMemberGoodsAddActivity.class).putExtra("goodsType", "recharge"));
        assertFalse(shown(add, R.id.store_member_goods_add_goods_name_layout));
        type(add, R.id.store_member_goods_add_sale_price, "100");
        type(add, R.id.store_member_goods_add_give_money, "20");
        click(add, R.id.store_member_goods_add_confirm);
        Db.Goods g = last();
        // The name comes from the sale price 100 and the gift 20, not from typed text.
        assertEquals("充值100元送20元", g.goodsName);
        assertEquals(20.0, g.giveMoney, 0);
    }
}
