// Part of the replacement queue server (stand-in for the maker's server): VIP goods, VIP orders and VIP codes.
// Payment is billing and happens elsewhere: an order stays unpaid (paid 0). The server holds no VIP codes of its own
// and makes none, so a code is refused unless a test has put it in db.vipCodes.
package queueserver;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.TIME;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.ok;

class VipApi {
    /** The signed-in user's own stores named in "12;15;". */
    static List<Db.Store> ownStores(QueueServer.Req r) {
        List<Db.Store> list = new ArrayList<>();
        for (String id : r.s("payStoreIds").split(";")) {
            if (id.isEmpty()) continue;
            Db.Store st = r.server.db.stores.get(id);
            if (st == null || !st.createUserId.equals(r.me().userId)) throw fail("Please choose your own stores");
            list.add(st);
        }
        return list;
    }

    static void register(QueueServer s) {
        Db db = s.db;
        // payGoodsType "" is the store VIP (queue_vip); queue_combo is the SMS packs
        s.on("/api/user/vipUserGoodsList", r -> {
            String type = r.has("payGoodsType") ? r.s("payGoodsType") : "queue_vip";
            List<Db.VipGoods> list = new ArrayList<>();
            for (Db.VipGoods g : db.vipGoods.values()) if (g.goodsType.equals(type)) list.add(g);
            return ok("OK", list).extra("userInfo", UserApi.userJson(r.me()));
        });
        s.on("/api/user/vipUserOrderAdd", r -> {
            Db.User u = r.me();
            Db.VipGoods g = db.vipGoods.get(r.s("payGoodsId"));
            if (g == null) throw fail("No such VIP goods");
            int num = 1;
            if (g.days > 0) {
                num = ownStores(r).size();
                if (num == 0) throw fail("Please choose your stores");
            }
            double price = g.salePrice * num;
            String code = r.s("referrerCode");
            Db.User referrer = code.isEmpty() ? null : UserApi.byReferrerCode(db, code);
            if (referrer != null && referrer != u) price = price * (100 - UserApi.REFERRER_DISCOUNT) / 100;
            Db.VipOrder o = new Db.VipOrder();
            o.orderId = db.nextId();
            o.userId = u.userId;
            o.goodsId = g.goodsId;
            o.goodsNum = num;
            o.payStoreIds = r.s("payStoreIds");
            o.referrerCode = code;
            o.subject = g.goodsName;
            o.body = g.goodsName + (g.days > 0 ? " for " + num + " store(s)" : "");
            o.payPrice = MemberApi.money(price);
            db.vipOrders.put(o.orderId, o);
            JsonObject data = GSON.toJsonTree(o).getAsJsonObject();
            return ok("Order created, please pay", data);
        });
        s.on("/api/user/vipUserCodeUse", r -> {
            Db.User u = r.me();
            Db.VipCode c = db.vipCodes.get(r.s("vipCode"));
            if (c == null || !c.usedBy.isEmpty()) throw fail("This code is not valid");
            List<Db.Store> stores = ownStores(r);
            if (c.days > 0 && stores.isEmpty()) throw fail("Please choose your stores");
            if (c.days > 0) {
                for (Db.Store st : stores) {
                    LocalDateTime from = QueueServer.time(st.storeExpireTime);
                    if (from == null || from.isBefore(LocalDateTime.now())) from = LocalDateTime.now();
                    st.storeExpireTime = from.plusDays(c.days).format(TIME);
                }
                u.vipType = Math.max(u.vipType, Integer.parseInt(c.vipType));
            }
            u.vipComboTimes += c.comboTimes;
            u.vipComboTimesLeft += c.comboTimes;
            c.usedBy = u.userId;
            c.usedAt = QueueServer.now();
            return ok("The code is used", UserApi.userJson(u)); // the client re-reads the user from data
        });
    }
}
