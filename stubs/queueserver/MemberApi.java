// Part of the replacement queue server (stand-in for the maker's server): store members, goods, orders (sale, refund,
// archive, import, renewal), redemptions and the statistics computed from them.
package queueserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.TIME;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.now;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class MemberApi {
    static final Map<String, String> GOODS_TYPE = Map.of("normal", "Goods", "single", "Single use", "combo", "Combo", "recharge", "Top-up");
    static final Map<String, String> PAY_TYPE = Map.of("OFFLINE", "Cash", "OFFLINE_ALIPAY", "Alipay (in store)", "OFFLINE_WXPAY", "WeChat Pay (in store)",
            "RECHARGEMONEY", "Balance", "WXPAY", "WeChat Pay", "IMPORT", "Imported");
    static final String[] GOODS_FIELDS = {"goodsLogo", "goodsName", "goodsSubname", "goodsType", "goodsDesc", "comboValidUnit", "buyNotice", "renewNotice", "storeIds"};

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String frac(double part, double whole) {
        return whole == 0 ? "0" : String.format("%.4f", part / whole);
    }

    /** "1 year", "3 month" ... added to the time; "" adds nothing. */
    static LocalDateTime plus(LocalDateTime t, String unit) {
        String[] p = unit.trim().split(" ");
        if (p.length != 2) return t;
        int n = Integer.parseInt(p[0]);
        return p[1].startsWith("year") ? t.plusYears(n) : p[1].startsWith("month") ? t.plusMonths(n) : p[1].startsWith("day") ? t.plusDays(n) : t;
    }

    static String unitDesc(String unit) {
        return unit.isEmpty() ? "" : unit.startsWith("1 ") ? unit : unit + "s";
    }

    /** The store's member record of the user, made when the store first sees the user. */
    static Db.Member member(Db db, String storeId, Db.User u) {
        return db.members.computeIfAbsent(storeId + ":" + u.userId, k -> {
            Db.Member m = new Db.Member();
            m.storeId = storeId;
            m.userId = u.userId;
            m.nickName = u.nickName;
            m.avatar = u.avatar;
            m.phone = u.phone;
            return m;
        });
    }

    static Db.Member memberOf(QueueServer.Req r, Db.Store st, String uid) {
        Db.User u = r.server.db.user(uid);
        if (u == null) throw fail("No such member");
        return member(r.server.db, st.storeId, u);
    }

    static String nick(Db db, String storeId, String userId) {
        Db.Member m = db.members.get(storeId + ":" + userId);
        Db.User u = db.user(userId);
        return m != null ? m.nickName : u != null ? u.nickName : "";
    }

    /** memberType: the member's role in the store (11-14 staff, 14 owner), 10 for a customer; the client shows it as a badge. */
    static JsonObject memberJson(Db db, Db.Member m) {
        JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
        o.addProperty("memberType", Math.max(10, db.role(db.stores.get(m.storeId), db.user(m.userId))));
        o.addProperty("genderDesc", m.gender.equals("1") ? "Male" : m.gender.equals("2") ? "Female" : "Unknown");
        return o;
    }

    static boolean sells(Db.Goods g, String storeId) {
        return g.storeId.equals(storeId) || (";" + g.storeIds).contains(";" + storeId + ";");
    }

    /** Combos and single uses are spent one use at a time; other goods have no uses. */
    static boolean hasUses(String goodsType) {
        return goodsType.equals("combo") || goodsType.equals("single");
    }

    /** The texts of a goods type and its validity that goods and orders both show. */
    static void typeTexts(JsonObject o, String goodsType, String validUnit) {
        o.addProperty("goodsTypeName", GOODS_TYPE.getOrDefault(goodsType, goodsType));
        o.addProperty("comboValidUnitDesc", unitDesc(validUnit));
        o.addProperty("needVerify", hasUses(goodsType) ? 1 : 0);
    }

    static JsonObject goodsJson(Db db, Db.Goods g) {
        JsonObject o = GSON.toJsonTree(g).getAsJsonObject();
        o.addProperty("goodsLogoSmall", g.goodsLogo);
        typeTexts(o, g.goodsType, g.comboValidUnit);
        StringBuilder names = new StringBuilder();
        for (String id : g.storeIds.split(";")) if (db.stores.containsKey(id)) names.append(db.stores.get(id).storeName).append(";");
        o.addProperty("storeNames", names.toString());
        return o;
    }

    static boolean expired(Db.Order o) {
        return !o.comboTimesExpireAt.isEmpty() && QueueServer.time(o.comboTimesExpireAt).isBefore(LocalDateTime.now());
    }

    static JsonObject orderJson(Db db, Db.Order o) {
        JsonObject j = GSON.toJsonTree(o).getAsJsonObject();
        Db.Goods g = db.goods.get(o.goodsId);
        if (g != null) {
            JsonObject gj = GSON.toJsonTree(g).getAsJsonObject();
            for (String k : new String[]{"goodsDesc", "buyNotice", "originalPrice", "salePrice", "state", "renewNotice"}) j.add(k, gj.get(k));
            j.addProperty("goodsLogoSmall", g.goodsLogo);
        }
        Db.Store st = db.stores.get(o.storeId);
        j.addProperty("storeName", st == null ? "" : st.storeName);
        j.addProperty("userNickName", nick(db, o.storeId, o.userId));
        j.addProperty("createUserNickName", nick(db, o.storeId, o.createUserId));
        typeTexts(j, o.goodsType, o.comboValidUnit);
        j.addProperty("payTypeDesc", PAY_TYPE.getOrDefault(o.payType, o.payType));
        return j;
    }

    static JsonObject reduceJson(Db db, Db.Reduce x) {
        JsonObject j = GSON.toJsonTree(x).getAsJsonObject();
        Db.Order o = db.orders.get(x.orderId);
        Db.Store st = db.stores.get(x.storeId);
        j.addProperty("goodsName", o == null ? "" : o.goodsName);
        j.addProperty("goodsType", o == null ? "" : o.goodsType);
        j.addProperty("storeName", st == null ? "" : st.storeName);
        j.addProperty("userNickName", nick(db, x.storeId, x.userId));
        j.addProperty("createUserNickName", nick(db, x.storeId, x.createUserId));
        return j;
    }

    static Db.Goods goods(QueueServer.Req r) {
        Db.Goods g = r.server.db.goods.get(r.s("goodsId"));
        if (g == null) throw fail("No such goods");
        return g;
    }

    static Db.Order order(QueueServer.Req r, Db.Store st) {
        Db.Order o = r.server.db.orders.get(r.s("orderId"));
        if (o == null || o.status == 3) throw fail("No such order");
        Db.Goods g = r.server.db.goods.get(o.goodsId);
        if (!o.storeId.equals(st.storeId) && (g == null || !sells(g, st.storeId))) throw fail("This order is not of this store");
        return o;
    }

    /** Balance of the member in the store: what is left on the member's top-up orders. */
    static double balance(Db db, String storeId, String userId) {
        double sum = 0;
        for (Db.Order o : db.orders.values())
            if (o.storeId.equals(storeId) && o.userId.equals(userId) && o.goodsType.equals("recharge") && o.status != 3) sum += o.rechargeMoneyLeft;
        return sum;
    }

    static void setGoodsFields(QueueServer.Req r, Db.Goods g) {
        r.copyTo(g, GOODS_FIELDS, false);
        if (!GOODS_TYPE.containsKey(g.goodsType)) throw fail("Unknown goods type");
        if (g.goodsName.isEmpty()) throw fail("Please enter the goods name");
        g.comboTimes = g.goodsType.equals("combo") ? r.i("comboTimes", g.comboTimes) : g.goodsType.equals("single") ? 1 : 0;
        if (g.goodsType.equals("combo") && g.comboTimes < 1) throw fail("Please enter the number of uses");
        if (!hasUses(g.goodsType)) g.comboValidUnit = "";
        g.giveMoney = g.goodsType.equals("recharge") ? r.d("giveMoney", 0) : 0;
        g.originalPrice = r.d("originalPrice", g.originalPrice);
        g.salePrice = r.d("salePrice", g.salePrice);
        g.state = r.i("state", g.state);
        if (g.storeIds.isEmpty()) g.storeIds = g.storeId + ";";
    }

    static Db.Order newOrder(Db db, Db.Store st, Db.User staff, String uid, Db.Goods g, String payType) {
        Db.Order o = new Db.Order();
        o.orderId = db.nextId();
        o.storeId = st.storeId;
        o.userId = uid;
        o.createUserId = staff.userId;
        o.goodsId = g.goodsId;
        o.goodsName = g.goodsName;
        o.goodsType = g.goodsType;
        o.payType = payType;
        o.payPrice = money(g.salePrice);
        o.comboTimes = o.comboTimesLeft = g.comboTimes;
        o.comboValidUnit = g.comboValidUnit;
        if (!g.comboValidUnit.isEmpty()) o.comboTimesExpireAt = plus(LocalDateTime.now(), g.comboValidUnit).format(TIME);
        if (g.goodsType.equals("recharge")) o.rechargeMoney = o.rechargeMoneyLeft = g.salePrice + g.giveMoney;
        db.orders.put(o.orderId, o);
        return o;
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/member/storeMemberSearch", r -> {
            Db.Store st = StoreApi.store(r, 11);
            String kw = r.s("keyword");
            List<JsonObject> list = new ArrayList<>();
            for (Db.Member m : db.members.values())
                if (m.storeId.equals(st.storeId) && (m.nickName + " " + m.phone + " " + m.userId).contains(kw)) list.add(0, memberJson(db, m));
            return ok("OK", page(r, list));
        });
        s.on("/api/member/storeMemberDetail", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Member m = memberOf(r, st, r.s("uid"));
            List<JsonObject> orders = new ArrayList<>();
            for (Db.Order o : db.orders.values()) if (o.storeId.equals(st.storeId) && o.userId.equals(m.userId) && o.status != 3) orders.add(0, orderJson(db, o));
            return ok("OK", memberJson(db, m)).extra("isInBlockList", db.blocked(st.storeId, m.userId) ? 1 : 0)
                    .extra("rechargeMoneyLeft", balance(db, st.storeId, m.userId)).extra("orderList", page(r, orders));
        });
        s.on("/api/member/storeMemberAdd", r -> {
            Db.Store st = StoreApi.store(r, 11);
            if (!r.has("nickName")) throw fail("Please enter the member's name");
            // a phone that already has an account joins that user; otherwise a new user stands for the member
            Db.User u = r.has("phone") ? UserApi.byAccount(db, r.s("phone")) : null;
            if (u == null) {
                u = new Db.User();
                u.userId = db.nextId();
                u.nickName = r.s("nickName");
                u.phone = r.s("phone");
                u.avatar = r.s("avatar");
                u.referrerCode = "R" + u.userId;
                db.users.put(u.userId, u);
            }
            if (db.members.containsKey(st.storeId + ":" + u.userId)) throw fail("Already a member of this store");
            setMemberFields(r, member(db, st.storeId, u));
            return ok("Member added", null);
        });
        s.on("/api/member/storeMemberUpdate", r -> {
            Db.Store st = StoreApi.store(r, 11);
            if (!r.has("nickName")) throw fail("Please enter the member's name");
            setMemberFields(r, memberOf(r, st, r.s("uid")));
            return ok("Member saved", null);
        });
        s.on("/api/member/storeMemberAccountTransfer", r -> {
            Db.Store st = StoreApi.store(r, 12);
            Db.Member from = memberOf(r, st, r.s("fromuid")), to = memberOf(r, st, r.s("touid"));
            if (from == to) throw fail("Choose another member");
            for (Db.Order o : db.orders.values()) if (o.storeId.equals(st.storeId) && o.userId.equals(from.userId)) o.userId = to.userId;
            for (Db.Reduce x : db.reduces.values()) if (x.storeId.equals(st.storeId) && x.userId.equals(from.userId)) x.userId = to.userId;
            for (Db.Renew x : db.renews) if (x.storeId.equals(st.storeId) && x.userId.equals(from.userId)) x.userId = to.userId;
            return ok("Orders moved to " + to.nickName, null);
        });
        s.on("/api/member/storeMemberComboImport", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Member m = memberOf(r, st, r.s("uid"));
            Db.Goods g = goods(r);
            if (!sells(g, st.storeId)) throw fail("This goods is not sold here");
            if (g.goodsType.equals("normal")) throw fail("Only combos, single uses and top-ups can be imported");
            Db.Order o = newOrder(db, st, r.user, m.userId, g, "IMPORT");
            o.payPrice = money(0);
            // what the customer still has: uses for combos and single uses, money for top-ups
            if (g.goodsType.equals("recharge")) {
                o.rechargeMoney = o.rechargeMoneyLeft = o.rechargeMoneyImport = Math.max(0, r.d("comboTimesLeft", 0));
            } else {
                o.comboTimesLeft = o.comboTimesImport = Math.max(0, r.i("comboTimesLeft", 0));
                o.comboTimes = Math.max(o.comboTimes, o.comboTimesLeft);
            }
            o.memo = r.s("memo");
            o.memoPic = r.s("memoPic");
            return ok("Imported", orderJson(db, o));
        });
        s.on("/api/member/storeMemberComboRenew", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Order o = order(r, st);
            if (o.comboTimesExpireAt.isEmpty()) throw fail("This order has no expiry to extend");
            if (!r.s("renewUnit").matches("\\d+ (day|month|year)")) throw fail("Unknown renewal period");
            LocalDateTime from = expired(o) ? LocalDateTime.now() : QueueServer.time(o.comboTimesExpireAt);
            o.comboTimesExpireAt = plus(from, r.s("renewUnit")).format(TIME);
            o.renewTimes++;
            o.updateAt = now();
            Db.Renew n = new Db.Renew();
            n.orderId = o.orderId;
            n.storeId = st.storeId;
            n.userId = o.userId;
            n.createUserId = r.user.userId;
            n.renewUnit = r.s("renewUnit");
            n.renewNotice = db.goods.containsKey(o.goodsId) ? db.goods.get(o.goodsId).renewNotice : "";
            db.renews.add(n);
            return ok("Renewed until " + o.comboTimesExpireAt, orderJson(db, o));
        });
        s.on("/api/member/storeMemberComboRenewList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Renew n : db.renews) {
                if (!n.storeId.equals(st.storeId) || r.has("uid") && !n.userId.equals(r.s("uid")) || r.has("orderId") && !n.orderId.equals(r.s("orderId"))) continue;
                JsonObject j = GSON.toJsonTree(n).getAsJsonObject();
                j.addProperty("goodsName", db.orders.containsKey(n.orderId) ? db.orders.get(n.orderId).goodsName : "");
                j.addProperty("createUserNickName", nick(db, n.storeId, n.createUserId));
                j.addProperty("renewUnitDesc", unitDesc(n.renewUnit));
                list.add(0, j);
            }
            return ok("OK", page(r, list));
        });
        registerGoods(s);
        registerOrders(s);
        registerReduce(s);
        registerStatistics(s);
    }

    static void setMemberFields(QueueServer.Req r, Db.Member m) {
        m.nickName = r.s("nickName");
        m.avatar = r.s("avatar");
        m.phone = r.s("phone");
        m.gender = r.s("gender").matches("[012]") ? r.s("gender") : "0";
        m.birthday = r.s("birthday");
        m.remark = r.s("remark");
    }

    static void registerGoods(QueueServer s) {
        Db db = s.db;
        s.on("/api/member/storeGoodsAdd", r -> {
            Db.Store st = StoreApi.store(r, 12);
            StoreApi.vip(r, st, 20);
            Db.Goods g = new Db.Goods();
            g.goodsId = db.nextId();
            g.storeId = st.storeId;
            setGoodsFields(r, g);
            db.goods.put(g.goodsId, g);
            return ok("Goods added", null);
        });
        s.on("/api/member/storeGoodsUpdate", r -> {
            Db.Goods g = goods(r);
            StoreApi.need(r, db.stores.get(g.storeId), 12);
            setGoodsFields(r, g);
            return ok("Goods saved", null);
        });
        s.on("/api/member/goodsDetail", r -> ok("OK", goodsJson(db, goods(r))));
        // storeGoodsList: the goods the store made (to manage); goodsList: every goods sold at the store, in any state
        s.on("/api/member/storeGoodsList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Goods g : db.goods.values()) if (g.storeId.equals(st.storeId)) list.add(goodsJson(db, g));
            return ok("OK", page(r, list));
        });
        s.on("/api/member/goodsList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Goods g : db.goods.values()) if (sells(g, st.storeId)) list.add(goodsJson(db, g));
            return ok("OK", page(r, list));
        });
    }

    static void registerOrders(QueueServer s) {
        Db db = s.db;
        // qty > 1 makes one order per unit (the reply holds the last); goods in state 0 are off sale, state 2 only labels them
        s.on("/api/member/storeOrderAdd", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Goods g = goods(r);
            if (!sells(g, st.storeId)) throw fail("This goods is not sold here");
            if (g.state == 0) throw fail("This goods is off sale");
            String payType = r.s("payType"), uid = r.s("uid").isEmpty() ? "0" : r.s("uid");
            if (!PAY_TYPE.containsKey(payType) || payType.equals("IMPORT") || payType.equals("WXPAY")) throw fail("Unknown payment");
            boolean member = !uid.equals("0");
            if (member) memberOf(r, st, uid);
            if (!member && (g.goodsType.equals("combo") || g.goodsType.equals("recharge") || payType.equals("RECHARGEMONEY"))) throw fail("Please choose a member first");
            int qty = Math.max(1, r.i("qty", 1));
            if (payType.equals("RECHARGEMONEY")) {
                if (g.goodsType.equals("recharge")) throw fail("A top-up cannot be paid from the balance");
                if (balance(db, st.storeId, uid) + 1e-9 < g.salePrice * qty) throw fail("The balance is not enough");
                double due = g.salePrice * qty;
                for (Db.Order o : db.orders.values()) {
                    if (due <= 0 || !o.storeId.equals(st.storeId) || !o.userId.equals(uid) || !o.goodsType.equals("recharge") || o.status == 3) continue;
                    double take = Math.min(due, o.rechargeMoneyLeft);
                    o.rechargeMoneyLeft -= take;
                    due -= take;
                }
            }
            Db.Order last = null;
            for (int i = 0; i < qty; i++) last = newOrder(db, st, r.user, uid, g, payType);
            return ok("Order added", orderJson(db, last));
        });
        // a refund needs an unused order; money paid from the balance goes back to the top-ups it came from
        s.on("/api/member/storeOrderRefund", r -> {
            Db.Store st = StoreApi.store(r, 12);
            Db.Order o = order(r, st);
            if (o.comboTimesLeft < o.comboTimes || o.rechargeMoneyLeft < o.rechargeMoney) throw fail("Only an unused order can be refunded");
            if (o.payType.equals("RECHARGEMONEY")) {
                double back = Double.parseDouble(o.payPrice);
                List<Db.Order> tops = new ArrayList<>(db.orders.values());
                java.util.Collections.reverse(tops);
                for (Db.Order t : tops) {
                    if (back <= 0 || t == o || !t.storeId.equals(o.storeId) || !t.userId.equals(o.userId) || !t.goodsType.equals("recharge") || t.status == 3) continue;
                    double put = Math.min(back, t.rechargeMoney - t.rechargeMoneyLeft);
                    t.rechargeMoneyLeft += put;
                    back -= put;
                }
            }
            o.status = 3;
            o.updateAt = now();
            return ok("Refunded " + o.payPrice, orderJson(db, o));
        });
        s.on("/api/member/storeOrderUpdateStatus", r -> {
            Db.Store st = StoreApi.store(r, 11);
            setStatus(order(r, st), r.s("status"));
            return ok(r.s("status").equals("2") ? "Archived" : "Restored", null);
        });
        s.on("/api/member/storeOrderBatchUpdateStatus", r -> {
            Db.Store st = StoreApi.store(r, 11);
            JsonArray items = JsonParser.parseString(r.s("data").isEmpty() ? "[]" : r.s("data")).getAsJsonArray();
            for (JsonElement e : items) {
                Db.Order o = db.orders.get(e.getAsJsonObject().get("orderId").getAsString());
                if (o == null || !o.storeId.equals(st.storeId) || o.status == 3) throw fail("No such order");
                setStatus(o, e.getAsJsonObject().get("status").getAsString());
            }
            return ok(items.size() + " orders updated", null);
        });
        s.on("/api/member/storeOrderList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<Db.Order> list = new ArrayList<>();
            for (Db.Order o : db.orders.values()) if (o.storeId.equals(st.storeId) && o.status != 3 && orderMatches(r, db, o)) list.add(o);
            String field = r.s("orderField");
            Comparator<Db.Order> by = field.equals("EXPIRE_TIME") ? Comparator.comparing(o -> o.comboTimesExpireAt)
                    : field.equals("UPDATE_TIME") ? Comparator.comparing(o -> o.updateAt) : Comparator.comparing(o -> o.payAt);
            by = by.thenComparing(o -> Integer.parseInt(o.orderId));
            list.sort(r.s("orderAsc").equals("ASC") ? by : by.reversed());
            List<JsonObject> out = new ArrayList<>();
            for (Db.Order o : page(r, list)) out.add(orderJson(db, o));
            return ok("OK", out).extra("serverTime", now());
        });
    }

    static void setStatus(Db.Order o, String status) {
        if (!status.equals("1") && !status.equals("2")) throw fail("Unknown status");
        o.status = Integer.parseInt(status);
        o.updateAt = now();
    }

    static boolean tri(String filter, boolean value) {
        return filter.isEmpty() || filter.equals("1") == value;
    }

    static boolean unused(Db.Order o) {
        return o.comboTimesLeft > 0 || o.rechargeMoneyLeft > 0;
    }

    /** renewed: the order was renewed at least once; expired: its expiry has passed; archived: status 2. */
    static boolean orderMatches(QueueServer.Req r, Db db, Db.Order o) {
        if (r.has("uid") && !o.userId.equals(r.s("uid"))) return false;
        if (r.has("goodsType") && !o.goodsType.equals(r.s("goodsType"))) return false;
        if (r.has("goodsId") && !o.goodsId.equals(r.s("goodsId"))) return false;
        if (r.has("payType") && !o.payType.equals(r.s("payType"))) return false;
        if (r.s("noImport").equals("1") && o.payType.equals("IMPORT")) return false;
        if (r.s("unUsed").equals("1") && !unused(o)) return false;
        if (!tri(r.s("renewed"), o.renewTimes > 0) || !tri(r.s("expired"), expired(o)) || !tri(r.s("archived"), o.status == 2)) return false;
        if (r.has("startTime") && o.payAt.compareTo(r.s("startTime")) < 0 || r.has("endTime") && o.payAt.compareTo(r.s("endTime")) > 0) return false;
        String text = o.orderPrefix + o.orderId + " " + o.goodsName + " " + nick(db, o.storeId, o.userId);
        Db.Member m = db.members.get(o.storeId + ":" + o.userId);
        String kw = r.s("keyword");
        if (!kw.isEmpty() && !text.contains(kw) && !(m != null && m.phone.contains(kw))) return false;
        return QueueServer.inDay(r.s("dayType"), o.payAt);
    }

    static void registerReduce(QueueServer s) {
        Db db = s.db;
        // realMoney: the paid value of one use (payPrice / uses); reduceMoney: its list value (goods salePrice / uses)
        s.on("/api/member/storeMemberComboReduce", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Order o = order(r, st);
            if (!hasUses(o.goodsType)) throw fail("This order has no uses");
            if (o.status == 2) throw fail("This order is archived");
            if (expired(o)) throw fail("This order expired on " + o.comboTimesExpireAt);
            if (o.comboTimesLeft <= 0) throw fail("No uses left");
            o.comboTimesLeft--;
            o.updateAt = now();
            Db.Goods g = db.goods.get(o.goodsId);
            Db.Reduce x = new Db.Reduce();
            x.reduceId = db.nextId();
            x.orderId = o.orderId;
            x.storeId = st.storeId;
            x.userId = o.userId;
            x.createUserId = r.user.userId;
            x.comboTimesLeft = o.comboTimesLeft;
            x.realMoney = Math.round(Double.parseDouble(o.payPrice) / Math.max(1, o.comboTimes) * 100) / 100.0;
            x.reduceMoney = g == null ? x.realMoney : Math.round(g.salePrice / Math.max(1, g.comboTimes) * 100) / 100.0;
            db.reduces.put(x.reduceId, x);
            return ok("Used once, " + o.comboTimesLeft + " left", reduceJson(db, x));
        });
        // a use can be given back within 7 days
        s.on("/api/member/storeMemberComboReduceCancel", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.Reduce x = db.reduces.get(r.s("reduceId"));
            if (x == null || !x.storeId.equals(st.storeId)) throw fail("No such use");
            if (Duration.between(QueueServer.time(x.createAt), LocalDateTime.now()).toDays() >= 7) throw fail("A use can only be cancelled within 7 days");
            Db.Order o = db.orders.get(x.orderId);
            if (o != null) o.comboTimesLeft++;
            db.reduces.remove(x.reduceId);
            return ok("Use cancelled", reduceJson(db, x));
        });
        s.on("/api/member/storeMemberComboReduceList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Reduce x : db.reduces.values()) {
                Db.Order o = db.orders.get(x.orderId);
                if (!x.storeId.equals(st.storeId) || r.has("uid") && !x.userId.equals(r.s("uid")) || r.has("orderId") && !x.orderId.equals(r.s("orderId"))) continue;
                if (r.has("goodsType") && (o == null || !o.goodsType.equals(r.s("goodsType"))) || !QueueServer.inDay(r.s("dayType"), x.createAt)) continue;
                list.add(0, reduceJson(db, x));
            }
            return ok("OK", page(r, list)).extra("serverTime", now());
        });
    }

    static void registerStatistics(QueueServer s) {
        Db db = s.db;
        // orders paid in the period (imports only counted in totalOrderImportQty) and uses in the period
        s.on("/api/member/storeStatistics", r -> {
            Db.Store st = StoreApi.store(r, 11);
            JsonObject d = new JsonObject();
            List<Db.Order> orders = new ArrayList<>();
            int imported = 0;
            for (Db.Order o : db.orders.values()) {
                if (!o.storeId.equals(st.storeId) || o.status == 3 || !QueueServer.inDay(r.s("dayType"), o.payAt)) continue;
                if (o.payType.equals("IMPORT")) imported++;
                else orders.add(o);
            }
            double total = 0;
            for (Db.Order o : orders) total += Double.parseDouble(o.payPrice);
            d.addProperty("totalOrderQty", orders.size());
            d.addProperty("totalOrderPayPrice", money(total));
            d.addProperty("totalOrderImportQty", imported);
            for (String t : new String[]{"Combo", "Single", "Normal", "Recharge"}) sum(d, "totalOrder" + t, orders, o -> o.goodsType.equalsIgnoreCase(t));
            // the pay-way shares are of the orders the four pay ways count (balance-paid orders have no row)
            List<String> ways = List.of("Wxpay", "Offline", "OfflineWxpay", "OfflineAlipay");
            List<Db.Order> byWay = new ArrayList<>();
            for (Db.Order o : orders) if (ways.stream().anyMatch(t -> o.payType.replace("_", "").equalsIgnoreCase(t))) byWay.add(o);
            for (String t : ways) sum(d, "totalOrder" + t, byWay, o -> o.payType.replace("_", "").equalsIgnoreCase(t));
            List<Db.Reduce> uses = new ArrayList<>();
            double real = 0, nominal = 0;
            for (Db.Reduce x : db.reduces.values()) {
                if (!x.storeId.equals(st.storeId) || !QueueServer.inDay(r.s("dayType"), x.createAt)) continue;
                uses.add(x);
                real += x.realMoney;
                nominal += x.reduceMoney;
            }
            d.addProperty("totalReduceTimes", uses.size());
            d.addProperty("totalReduceRealMoney", money(real));
            d.addProperty("totalReduceReduceMoney", money(nominal));
            for (String t : new String[]{"Combo", "Single"}) {
                int n = 0;
                double m = 0;
                for (Db.Reduce x : uses) {
                    Db.Order o = db.orders.get(x.orderId);
                    if (o != null && o.goodsType.equalsIgnoreCase(t)) {
                        n++;
                        m += x.reduceMoney;
                    }
                }
                d.addProperty("totalReduce" + t + "Times", n);
                d.addProperty("totalReduce" + t + "TimesPercent", frac(n, uses.size()));
                d.addProperty("totalReduce" + t + "ReduceMoney", money(m));
            }
            Map<String, double[]> byGoods = new LinkedHashMap<>();
            for (Db.Order o : orders) {
                double[] v = byGoods.computeIfAbsent(o.goodsId, k -> new double[2]);
                v[0]++;
                v[1] += Double.parseDouble(o.payPrice);
            }
            d.add("goodsList", goodsList(db, byGoods, "totalCount", orders.size()));
            return ok("OK", d);
        });
        // what open orders still hold: *PayPriceLeft the paid value left, *RealMoneyLeft the value left to spend
        // (top-ups: the balance with the gift; combos: the list price of the uses left)
        s.on("/api/member/storeStatisticsUnused", r -> {
            Db.Store st = StoreApi.store(r, 11);
            double rPay = 0, rReal = 0, rGive = 0, oPay = 0, oReal = 0;
            int times = 0;
            Map<String, double[]> byType = new LinkedHashMap<>(), byGoods = new LinkedHashMap<>();
            for (Db.Order o : db.orders.values()) {
                if (!o.storeId.equals(st.storeId) || o.status == 3 || !unused(o)) continue;
                if (!tri(r.s("renewed"), o.renewTimes > 0) || !tri(r.s("expired"), expired(o)) || !tri(r.s("archived"), o.status == 2)) continue;
                Db.Goods g = db.goods.get(o.goodsId);
                if (o.goodsType.equals("recharge")) {
                    double share = o.rechargeMoney == 0 ? 0 : o.rechargeMoneyLeft / o.rechargeMoney;
                    rPay += Double.parseDouble(o.payPrice) * share;
                    rReal += o.rechargeMoneyLeft;
                    rGive += (o.rechargeMoney - Double.parseDouble(o.payPrice) - o.rechargeMoneyImport) * share;
                } else {
                    double pay = Double.parseDouble(o.payPrice) * o.comboTimesLeft / Math.max(1, o.comboTimes);
                    times += o.comboTimesLeft;
                    oPay += pay;
                    oReal += (g == null ? 0 : g.salePrice / Math.max(1, g.comboTimes)) * o.comboTimesLeft;
                    double[] t = byType.computeIfAbsent(o.goodsType, k -> new double[2]);
                    t[0] += o.comboTimesLeft;
                    t[1] += pay;
                    double[] v = byGoods.computeIfAbsent(o.goodsId, k -> new double[2]);
                    v[0] += o.comboTimesLeft;
                    v[1] += pay;
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("totalRechargePayPriceLeft", money(rPay));
            d.addProperty("totalRechargeRealMoneyLeft", money(rReal));
            d.addProperty("totalRechargeGiveMoneyLeft", money(Math.max(0, rGive)));
            d.addProperty("totalOrderTimesLeft", times);
            d.addProperty("totalOrderPayPriceLeft", money(oPay));
            d.addProperty("totalOrderRealMoneyLeft", money(oReal));
            for (String t : new String[]{"combo", "single"}) {
                double[] v = byType.getOrDefault(t, new double[2]);
                String k = "totalOrder" + Character.toUpperCase(t.charAt(0)) + t.substring(1);
                d.addProperty(k + "TimesLeft", (int) v[0]);
                d.addProperty(k + "TimesLeftPercent", frac(v[0], times));
                d.addProperty(k + "PayPriceLeft", money(v[1]));
            }
            d.add("goodsList", goodsList(db, byGoods, "totalTimesLeft", times));
            return ok("OK", d);
        });
    }

    /** The statistics' goodsList: per goods {goodsId, goodsName, <count>, <count>Percent of whole, totalPrice}. */
    static JsonArray goodsList(Db db, Map<String, double[]> byGoods, String count, double whole) {
        JsonArray goods = new JsonArray();
        for (Map.Entry<String, double[]> e : byGoods.entrySet()) {
            JsonObject g = new JsonObject();
            g.addProperty("goodsId", e.getKey());
            g.addProperty("goodsName", db.goods.containsKey(e.getKey()) ? db.goods.get(e.getKey()).goodsName : "");
            g.addProperty(count, (int) e.getValue()[0]);
            g.addProperty(count + "Percent", frac(e.getValue()[0], whole));
            g.addProperty("totalPrice", money(e.getValue()[1]));
            goods.add(g);
        }
        return goods;
    }

    static void sum(JsonObject d, String key, List<Db.Order> orders, java.util.function.Predicate<Db.Order> which) {
        int n = 0;
        double price = 0;
        for (Db.Order o : orders) {
            if (!which.test(o)) continue;
            n++;
            price += Double.parseDouble(o.payPrice);
        }
        d.addProperty(key + "Qty", n);
        d.addProperty(key + "QtyPercent", frac(n, orders.size()));
        d.addProperty(key + "PayPrice", money(price));
    }
}
