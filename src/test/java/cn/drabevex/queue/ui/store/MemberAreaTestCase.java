package cn.drabevex.queue.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowToast;

import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.queue.AppTestCase;
import queueserver.Db;

/** Members, goods and orders of a store whose owner (signed in) the test marked paid: past the VIP20 gate. */
public abstract class MemberAreaTestCase extends AppTestCase {

    protected Db.User owner;
    protected Store store;

    protected void paidStore() {
        owner = signIn(account("13800000001", "Ann"));
        store = openStore("Ann's Salon");
        markPaid(owner, 20);
    }

    /** A member added as the add screen does; its user id. */
    protected String member(String nick, String phone) {
        post("/api/member/storeMemberAdd", "storeId", store.getStoreId(), "nickName", nick, "phone", phone);
        for (Db.Member m : server.db.members.values()) {
            if (m.phone.equals(phone)) return m.userId;
        }
        throw new AssertionError("member not added");
    }

    /** Goods of the store: type combo/single/normal/recharge, validity "1 year" ("" for none). */
    protected String goods(String type, String name, String price, String times, String validity) {
        post("/api/member/storeGoodsAdd", "storeId", store.getStoreId(), "goodsType", type, "goodsName", name,
                "salePrice", price, "originalPrice", price, "comboTimes", times, "comboValidUnit", validity, "state", "1");
        String id = null;
        for (Db.Goods g : server.db.goods.values()) id = g.goodsId;
        return id;
    }

    /** An order sold to the member; its id. */
    protected String sell(String uid, String goodsId, String payType) {
        JsonObject reply = post("/api/member/storeOrderAdd", "storeId", store.getStoreId(), "uid", uid, "goodsId", goodsId,
                "payType", payType, "qty", "1");
        return GsonUtils.get(GsonUtils.getJsonObject(reply, "data"), "orderId", "");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the screen that the given one just started, with that Intent. */
    protected <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent next = nextStarted(from);
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + (next == null ? "nothing" : next.getComponent().getClassName()));
        }
        return start(screen, next);
    }

    /** The screen comes to the front again, as after a screen it started closes. */
    protected static void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    protected static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }
}
