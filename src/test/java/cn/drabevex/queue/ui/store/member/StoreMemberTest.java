/*
 * Exercises the member screens of a paid store against the test server: the member list and its
 * search, adding a member with an avatar, the detail screen with edit and block, archiving an
 * order from the detail, moving one member's orders to another, importing a paper combo, and
 * renewing a combo. Members, goods and sales are seeded through inherited helpers that return
 * their ids, and each outcome is checked in server.db as well as on screen. Screens that start
 * others are chained with startNext, nextStarted and returnFrom, so results flow back as they do
 * in the app.
 */
package cn.drabevex.queue.ui.store.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.MemberAreaTestCase;
import cn.drabevex.queue.ui.store.goods.StoreMemberGoodsManageActivity;
import cn.drabevex.queue.ui.store.order.StoreMemberOrderListActivity;
import queueserver.Db;

/** The member list and search, adding, the detail and its edit, block, merge, renewal and import. */
public class StoreMemberTest extends MemberAreaTestCase {

    /**
     * Pattern of the combo expiry text, used to parse it and add a year for the renewal check.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() {
        paidStore();
    }

    /**
     * Scans every stored member for the given phone and returns null when none matches.
     */
    private Db.Member stored(String phone) {
        for (Db.Member m : server.db.members.values()) if (m.phone.equals(phone)) return m;
        return null;
    }

    @Test
    public void listsSearchesAndOpensAMember() {
        member("Bob Chen", "13900000002");
        String cat = member("Cat Wu", "13900000003");
        StoreMemberManageActivity screen = start(StoreMemberManageActivity.class);
        assertEquals(2, list(screen).getAdapter().getItemCount());

        // A search for "Cat" narrows the two members down to Cat Wu.
        search(screen, "Cat");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        View row = row(list(screen), 0);
        assertEquals("Cat Wu", text(row, R.id.user_list_item_name));
        assertEquals("13900000003", text(row, R.id.user_list_item_phone));

        row.performClick();
        Intent next = nextStarted(screen);
        assertEquals(StoreMemberDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen gets the member's id in the "uid" extra, the same value member()
        // returned.
        assertEquals(cat, next.getStringExtra("uid"));
    }

    @Test
    public void addsAMemberWithAnAvatarOnceNameAndPhoneAreGiven() throws Exception {
        StoreMemberManageActivity screen = start(StoreMemberManageActivity.class);
        click(screen, R.id.store_member_manage_add_layout);
        StoreMemberAddActivity add = startNext(screen, StoreMemberAddActivity.class);

        // Confirm checks the name first and then the phone, each with its own toast, and adds
        // nothing until both are given.
        click(add, R.id.store_member_add_confirm);
        assertEquals(add.getString(R.string.store_member_no_nickname), toast());
        type(add, R.id.store_member_add_name, "Dan Li");
        click(add, R.id.store_member_add_confirm);
        assertEquals(add.getString(R.string.store_member_no_phone), toast());

        click(add, R.id.store_member_add_avatar);
        pickPhoto(add);
        // The picked photo is uploaded, and the avatar view keeps the returned file URL in its
        // tag; that URL is what is saved with the member.
        String avatar = add.findViewById(R.id.store_member_add_avatar).getTag().toString();
        assertTrue(avatar, avatar.startsWith(server.url() + "/files/avatar_"));

        type(add, R.id.store_member_add_phone, "13900000004");
        click(add, R.id.store_member_add_gender);
        // Gender picker index 1 is saved as "2".
        pick(add, 1);
        click(add, R.id.store_member_add_confirm);
        assertEquals("Member added", toast());
        assertTrue(add.isFinishing());
        Db.Member m = stored("13900000004");
        assertEquals("Dan Li", m.nickName);
        assertEquals(avatar, m.avatar);
        assertEquals("2", m.gender);
    }

    @Test
    public void showsEditsAndBlocksAMember() {
        String bob = member("Bob Chen", "13900000002");
        sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        StoreMemberDetailActivity detail = start(StoreMemberDetailActivity.class, new Intent(context, StoreMemberDetailActivity.class).putExtra("uid", bob));
        // Row 0 of the detail list is the member header and orders follow, so one sale gives two
        // rows.
        View header = row(list(detail), 0);
        assertEquals("Bob Chen", text(header, R.id.store_member_nick_name));
        assertEquals("13900000002", text(header, R.id.store_member_phone));
        assertEquals(2, list(detail).getAdapter().getItemCount());
        assertTrue(text(row(list(detail), 1), R.id.store_member_order_list_item_goods_name).startsWith("Ten cuts"));

        click(header, R.id.store_member_info_update);
        StoreMemberUpdateActivity edit = startNext(detail, StoreMemberUpdateActivity.class);
        assertEquals("Bob Chen", text(edit, R.id.store_member_add_name));
        type(edit, R.id.store_member_add_name, "Bob Chan");
        type(edit, R.id.store_member_add_remark, "Likes it short");
        // Resuming the edit screen must keep the typed values instead of reloading the member over
        // them.
        resume(edit); // back from the avatar picker: what was typed stays
        assertEquals("Bob Chan", text(edit, R.id.store_member_add_name));
        click(edit, R.id.store_member_add_confirm);
        assertEquals("Member saved", toast());
        assertEquals("Bob Chan", stored("13900000002").nickName);
        assertEquals("Likes it short", stored("13900000002").remark);

        click(header, R.id.store_member_block_add);
        // Blocking asks for confirmation first; afterwards a block for this store and member
        // exists and the header button shows the unblock text.
        ok(detail);
        assertTrue(server.db.blocks.stream().anyMatch(b -> b.storeId.equals(store.getStoreId()) && b.value.equals(bob)));
        assertEquals(detail.getString(R.string.store_member_block_del), text(row(list(detail), 0), R.id.store_member_block_add_text));
    }

    @Test
    public void archivesAnOrderFromTheMemberDetail() {
        String bob = member("Bob Chen", "13900000002");
        String order = sell(bob, goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        StoreMemberDetailActivity detail = start(StoreMemberDetailActivity.class, new Intent(context, StoreMemberDetailActivity.class).putExtra("uid", bob));
        // Archiving from the order row sets the order's status to 2, and the row then offers
        // restore without the detail falling back to its loading layout.
        click(row(list(detail), 1), R.id.store_member_order_list_item_button_order_archive);
        assertEquals("Archived", toast());
        assertEquals(2, server.db.orders.get(order).status);
        assertFalse(shown(detail, cn.drabevex.android.R.id.loading_layout));
        assertTrue(shown(row(list(detail), 1), R.id.store_member_order_list_item_button_order_restore));
    }

    @Test
    public void mergesTheAccountIntoTheChosenMember() {
        String bob = member("Bob Chen", "13900000002");
        String cat = member("Cat Wu", "13900000003");
        String order = sell(bob, goods("single", "One cut", "30", "1", ""), "OFFLINE");
        StoreMemberDetailActivity detail = start(StoreMemberDetailActivity.class, new Intent(context, StoreMemberDetailActivity.class).putExtra("uid", bob));
        // The transfer screen is started for a result; picking a member asks for confirmation
        // naming that member and their id.
        click(row(list(detail), 0), R.id.store_member_account_transfer);
        Intent started = nextStarted(detail);
        StoreMemberAccountTransferActivity transfer = start(StoreMemberAccountTransferActivity.class, started);

        search(transfer, "Cat");
        row(list(transfer), 0).performClick();
        assertTrue(dialogMessage(transfer).contains("“Cat Wu”(" + cat + ")"));
        ok(transfer);
        assertEquals("Orders moved to Cat Wu", toast());
        // The order sold to Bob now belongs to Cat, and the transfer screen and then the detail
        // screen finish.
        assertEquals(cat, server.db.orders.get(order).userId);
        assertTrue(transfer.isFinishing());

        returnFrom(detail, started, transfer);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void importsAPaperComboOnceOneIsChosen() {
        String bob = member("Bob Chen", "13900000002");
        goods("combo", "Ten cuts", "300", "10", "1 year");
        StoreMemberDetailActivity detail = start(StoreMemberDetailActivity.class, new Intent(context, StoreMemberDetailActivity.class).putExtra("uid", bob));
        // Import refuses to save until a combo is chosen; the remaining uses typed first are kept.
        click(row(list(detail), 0), R.id.store_member_order_import);
        StoreMemberComboImportActivity paper = startNext(detail, StoreMemberComboImportActivity.class);
        type(paper, R.id.store_member_order_import_times_left, "4");
        click(paper, R.id.store_member_order_import_confirm);
        assertEquals(paper.getString(R.string.store_member_order_import_choose_combo_hint), toast());

        click(paper, R.id.store_member_order_import_choose_combo);
        Intent choose = nextStarted(paper);
        // The goods manage screen opened from import acts as a picker: tapping a row returns that
        // goods to the import screen.
        StoreMemberGoodsManageActivity goods = start(StoreMemberGoodsManageActivity.class, choose);
        row(list(goods), 0).performClick();
        returnFrom(paper, choose, goods);
        assertEquals("Ten cuts", text(paper, R.id.store_member_order_import_choose_combo));
        type(paper, R.id.store_member_order_import_memo, "Paper card no. 7");
        click(paper, R.id.store_member_order_import_confirm);
        assertEquals("Imported", toast());
        assertTrue(paper.isFinishing());
        // This is the only order, so the first one is the import: pay type IMPORT, the typed uses
        // and memo, and a non-empty user id.
        Db.Order o = server.db.orders.values().iterator().next();
        assertEquals("IMPORT", o.payType);
        assertEquals(4, o.comboTimesLeft);
        assertEquals("Paper card no. 7", o.memo);
        assertFalse(o.userId.isEmpty());
    }

    @Test
    public void renewsAComboByAYearAndListsTheRenewal() {
        String order = sell(member("Bob Chen", "13900000002"), goods("combo", "Ten cuts", "300", "10", "1 year"), "OFFLINE");
        // Cat's 100-year combo is row 0 and has no renew button, while Bob's one-year combo in row
        // 1 has one.
        sell(member("Cat Wu", "13900000003"), goods("combo", "Lifetime cuts", "900", "50", "100 year"), "OFFLINE");
        String expiry = server.db.orders.get(order).comboTimesExpireAt;
        StoreMemberOrderListActivity orders = start(StoreMemberOrderListActivity.class);
        assertFalse(shown(row(list(orders), 0), R.id.store_member_order_list_item_button_order_renew));
        click(row(list(orders), 1), R.id.store_member_order_list_item_button_order_renew);
        StoreMemberComboRenewActivity renew = startNext(orders, StoreMemberComboRenewActivity.class);
        assertEquals(expiry, text(renew, R.id.store_member_order_renew_combo_times_expire_at));
        // The one-year button renews at once, setting the expiry to the old value plus one year in
        // the same yyyy-MM-dd HH:mm:ss form.
        click(renew, R.id.store_member_order_renew_1year);
        Db.Order o = server.db.orders.get(order);
        assertEquals(LocalDateTime.parse(expiry, TIME).plusYears(1).format(TIME), o.comboTimesExpireAt);
        assertEquals("Renewed until " + o.comboTimesExpireAt, toast());
        assertTrue(renew.isFinishing());

        // The renewal history shows the unit and who renewed it, as the owner's nickname with
        // their user id in brackets.
        click(row(list(orders), 1), R.id.store_member_order_list_item_button_order_renew_list);
        StoreMemberComboRenewListActivity history = startNext(orders, StoreMemberComboRenewListActivity.class);
        View row = row(list(history), 0);
        assertEquals("1 year", text(row, R.id.store_member_order_renew_list_item_renew_unit_desc));
        assertEquals("Ann(" + owner.userId + ")", text(row, R.id.store_member_order_renew_list_item_create_user_nick_name));
    }
}
