// Part of the replacement queue server (stand-in for the maker's server): start-up (init), stores, employees, block
// list, WiFi, codes, voice settings and the big screen (daping).
package queueserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.esc;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.now;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class StoreApi {
    static final String[] DAPING_STYLES = {"general1", "general2", "generalplus1", "food1", "car1", "medical1", "beauty1"};
    static final String[] STORE_FIELDS = {"storeName", "storeLogo", "storeDesc", "phone", "queueScene", "queueStyle", "queueReceiveCross",
            "category", "province", "city", "district", "address"};
    static final String[] DAPING_FIELDS = {"dapingStyle", "dapingTextColor", "dapingBackgroundColor", "dapingHideName"};

    /** The store named by storeId; code -2 when it is empty or unknown (the client then offers to add a store). */
    static Db.Store store(QueueServer.Req r) {
        Db.Store s = r.server.db.stores.get(r.s("storeId"));
        if (s == null) throw fail(-2, "Please create or choose a store first");
        return s;
    }

    /** The store named by storeId, when the caller has at least this role in it. */
    static Db.Store store(QueueServer.Req r, int level) {
        return need(r, store(r), level);
    }

    /** Signed in with at least this role in the store (11 employee, 12 manager, 13 admin, 14 owner). */
    static Db.Store need(QueueServer.Req r, Db.Store s, int level) {
        if (r.server.db.role(s, r.me()) < level) throw fail(403, "You have no permission for this in the store");
        return s;
    }

    /** Mirrors the client's VIP gate: the store owner's vipType, or the caller's userType 40 and above. */
    static void vip(QueueServer.Req r, Db.Store s, int vipType) {
        Db.User owner = r.server.db.user(s.createUserId);
        if ((owner == null || owner.vipType < vipType) && r.me().userType < 40) throw fail(403, "This needs the store owner's VIP");
    }

    static JsonObject storeJson(Db.Store s, Db.User viewer) {
        JsonObject o = GSON.toJsonTree(s).getAsJsonObject();
        o.addProperty("isOwner", viewer != null && viewer.userId.equals(s.createUserId) ? 1 : 0);
        return o;
    }

    static List<Db.Store> myStores(Db db, Db.User u) {
        List<Db.Store> list = new ArrayList<>();
        for (Db.Store s : db.stores.values()) if (db.role(s, u) >= 11) list.add(s);
        return list;
    }

    static String codeUrl(QueueServer s, String content) {
        return s.url() + "/api/common/getQrCode?content=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
    }

    static String storeQrText(QueueServer s, Db.Store st) {
        return s.url() + "/queue/storeDetail?storeId=" + st.storeId;
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/queueCommon/init", r -> {
            JsonObject data = new JsonObject(), extra = new JsonObject();
            data.add("topBannerList", new JsonArray());
            JsonArray help = new JsonArray();
            for (Db.Help h : db.helps) help.add(GSON.toJsonTree(Map.of("id", h.id, "title", h.title)));
            extra.add("helpList", help);
            JsonObject wx = new JsonObject();
            wx.add("banner1", new JsonArray());
            extra.add("wxappLinkList", wx);
            Db.User u = r.user;
            if (u != null) {
                // the asked store while the user owns or works in it; with none asked, the user's first such store
                Db.Store st = r.has("storeId") ? db.stores.get(r.s("storeId")) : null;
                if (st != null && db.role(st, u) < 11) st = null;
                List<Db.Store> mine = myStores(db, u);
                if (!r.has("storeId") && !mine.isEmpty()) st = mine.get(0);
                JsonObject info = UserApi.userJson(u);
                info.addProperty("employeeType", db.role(st, u));
                extra.add("userInfo", info);
                if (st != null) {
                    data.add("storeInfo", storeJson(st, u));
                    extra.add("storeOwner", UserApi.userJson(db.user(st.createUserId)));
                }
                List<Db.Receive> mineActive = new ArrayList<>();
                Map<String, JsonObject> queued = new LinkedHashMap<>();
                List<Db.Receive> all = new ArrayList<>(db.receives.values());
                java.util.Collections.reverse(all);
                for (Db.Receive x : all) {
                    if (!x.userId.equals(u.userId)) continue;
                    if (x.receiveState >= 1 && x.receiveState <= 3) mineActive.add(x);
                    Db.Store xs = db.stores.get(x.storeId);
                    if (xs != null && !queued.containsKey(xs.storeId)) {
                        JsonObject all0 = storeJson(xs, u), q = new JsonObject();
                        for (String k : new String[]{"storeId", "storeLogoSmall", "storeName", "phone", "province", "city", "district", "address"})
                            q.add(k, all0.get(k));
                        queued.put(xs.storeId, q);
                    }
                }
                extra.add("myReceiveList", GSON.toJsonTree(ReceiveApi.receiveJsons(db, mineActive)));
                extra.add("myQueuedStoreList", GSON.toJsonTree(queued.values()));
            }
            QueueServer.Reply reply = ok("OK", data);
            reply.extra = extra;
            return reply;
        });
        // flag "all": every store (to apply to); otherwise the stores the caller owns or works in
        s.on("/api/queueCommon/storeList", r -> {
            Db.User u = r.me();
            List<Db.Store> list = r.s("flag").equals("all") ? new ArrayList<>(db.stores.values()) : myStores(db, u);
            String kw = r.s("keyword");
            list.removeIf(x -> !kw.isEmpty() && !(x.storeName + " " + x.address + " " + x.storeId).contains(kw));
            if (r.s("ord").equals("store_expire_time asc")) list.sort(Comparator.comparing(x -> x.storeExpireTime));
            List<JsonObject> out = new ArrayList<>();
            for (Db.Store x : page(r, list)) out.add(storeJson(x, u));
            return ok("OK", out).extra("serverTime", now());
        });
        // count/page page the store's queueList (the client always sends 100/1)
        s.on("/api/queueCommon/storeDetail", r -> {
            Db.Store st = store(r);
            JsonObject o = storeJson(st, r.user);
            List<JsonObject> queues = new ArrayList<>();
            for (Db.Queue q : page(r, QueueApi.queuesOf(db, st.storeId))) queues.add(QueueApi.queueJson(db, q, r.user));
            o.add("queueList", GSON.toJsonTree(queues));
            return ok("OK", o);
        });
        s.on("/api/queueCommon/storeAdd", r -> {
            Db.User u = r.me();
            if (!r.has("storeName")) throw fail("Please enter the store name");
            Db.Store st = new Db.Store();
            st.storeId = db.nextId();
            st.createUserId = u.userId;
            setStoreFields(r, st);
            db.stores.put(st.storeId, st);
            if (r.s("createDefaultQueue").equals("1")) QueueApi.newQueue(db, st, u.userId, "Queue A", "A");
            JsonObject o = new JsonObject();
            o.add("storeInfo", storeJson(st, u));
            return ok("Store created", o);
        });
        s.on("/api/queueCommon/storeUpdate", r -> {
            Db.Store st = store(r, 13);
            if (!r.has("storeName")) throw fail("Please enter the store name");
            setStoreFields(r, st);
            JsonObject o = new JsonObject();
            o.add("storeInfo", storeJson(st, r.user));
            return ok("Store saved", o);
        });
        s.on("/api/queueCommon/storeRemove", r -> {
            Db.Store st = store(r, 13);
            db.stores.remove(st.storeId);
            db.employees.values().removeIf(e -> e.storeId.equals(st.storeId));
            db.blocks.removeIf(b -> b.storeId.equals(st.storeId));
            for (Db.Queue q : QueueApi.queuesOf(db, st.storeId)) QueueApi.deleteQueue(db, q);
            return ok("Store deleted", null);
        });
        s.on("/api/queueCommon/storeTransfer", r -> {
            Db.Store st = store(r);
            if (!r.me().userId.equals(st.createUserId)) throw fail(403, "Only the owner can transfer the store");
            Db.User to = db.user(r.s("touid"));
            if (to == null) throw fail("No such user");
            if (to == r.user) throw fail("You already own this store");
            st.createUserId = to.userId;
            db.employees.values().removeIf(e -> e.storeId.equals(st.storeId) && e.userId.equals(to.userId));
            return ok("The store now belongs to " + to.nickName, List.of());
        });
        s.on("/api/queueCommon/storeWiFiUpdate", r -> {
            Db.Store st = store(r, 12);
            st.wifiSsid = r.s("wifiSsid");
            st.wifiPwd = r.s("wifiPwd");
            return ok("WiFi saved", null);
        });
        s.on("/api/queueCommon/storeQRCode", r -> ok("OK", storeQrText(s, store(r))));
        s.on("/api/queueCommon/storeQueueQRCode", r -> ok("OK", storeQrText(s, store(r))));
        s.on("/api/queueCommon/storeWiFiQRCode", r -> ok("OK", wifiText(store(r))));
        // the image codes stand in for the original mini-program codes: a QR image of the same text
        s.on("/api/queueCommon/storeCode", r -> ok("OK", codeUrl(s, storeQrText(s, store(r))) + "&round=1"));
        s.on("/api/queueCommon/storeQueueCode", r -> ok("OK", codeUrl(s, storeQrText(s, store(r)))));
        s.on("/api/queueCommon/storeWiFiCode", r -> ok("OK", codeUrl(s, wifiText(store(r)))));
        // a block is permanent (expireAt empty) until it is removed
        s.on("/api/queueCommon/storeBlockAdd", r -> {
            Db.Store st = store(r, 11);
            if (db.user(r.s("uid")) == null) throw fail("No such user");
            if (db.blocked(st.storeId, r.s("uid"))) throw fail("This user is already blocked");
            Db.Block b = new Db.Block();
            b.storeId = st.storeId;
            b.value = r.s("uid");
            db.blocks.add(b);
            return ok("Blocked", null);
        });
        s.on("/api/queueCommon/storeBlockDel", r -> {
            Db.Store st = store(r, 11);
            if (!db.blocks.removeIf(b -> b.storeId.equals(st.storeId) && b.value.equals(r.s("uid")))) throw fail("This user is not blocked");
            return ok("Unblocked", null);
        });
        s.on("/api/queueCommon/storeBlockList", r -> {
            Db.Store st = store(r, 11);
            List<Db.Block> list = new ArrayList<>();
            for (Db.Block b : db.blocks) if (b.storeId.equals(st.storeId)) list.add(b);
            return ok("OK", page(r, list));
        });
        // place search over the stores the server holds that have a location; types is not used
        s.on("/api/queueCommon/storeMapNearSearch", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Db.Store x : db.stores.values()) {
                if (x.latitude == -1 || !(x.storeName + x.address).contains(r.s("keyword")) || !x.city.contains(r.s("city"))) continue;
                Map<String, Object> poi = new LinkedHashMap<>();
                poi.put("name", x.storeName);
                poi.put("address", x.address);
                poi.put("type", "store");
                poi.put("country", "");
                poi.put("province", x.province);
                poi.put("city", x.city);
                poi.put("district", x.district);
                poi.put("lat", x.latitude);
                poi.put("lng", x.longitude);
                poi.put("tel", x.phone);
                list.add(poi);
            }
            return ok("OK", page(r, list));
        });
        s.on("/api/queueCommon/voiceUpdate", r -> {
            Db.Store st = store(r, 12);
            if (r.has("queueId")) {
                Db.Queue q = QueueApi.queue(r);
                if (!q.storeId.equals(st.storeId)) throw fail("This queue is not in the store");
                q.voice = r.s("voice");
            } else if (r.has("voice")) {
                st.voice = r.s("voice");
            }
            // empty fields leave the speech settings as they are
            if (r.has("speaker")) {
                st.speaker = r.s("speaker");
                st.speakerName = TtsApi.speakerName(st.speaker);
            }
            if (r.has("spd")) st.spd = r.i("spd", st.spd);
            if (r.has("pit")) st.pit = r.i("pit", st.pit);
            if (r.has("vol")) st.vol = r.i("vol", st.vol);
            if (r.has("dingdong")) st.dingdong = r.i("dingdong", st.dingdong);
            if (r.has("rpt")) st.rpt = r.i("rpt", st.rpt);
            return ok("Voice saved", null);
        });
        // suggestions: the call templates and broadcast phrases in use on this server, most used first
        s.on("/api/queueCommon/voiceHotList", r -> {
            List<String> used = new ArrayList<>();
            for (Db.Store x : db.stores.values()) used.add(x.voice);
            for (Db.Queue q : db.queues.values()) used.add(q.voice);
            return ok("OK", mostUsed(used));
        });
        s.on("/api/queueCommon/ttsHotList", r -> {
            List<String> used = new ArrayList<>();
            for (Db.Tts t : db.ttsPhrases) used.add(t.voice);
            return ok("OK", mostUsed(used));
        });
        s.on("/api/queueCommon/daPingAddress", r -> {
            Db.Store st = store(r);
            Db.Queue q = r.has("queueId") ? QueueApi.queue(r) : null;
            JsonObject o = new JsonObject();
            o.addProperty("url", s.url() + "/daping?" + (q == null ? "storeId=" + st.storeId : "queueId=" + q.queueId));
            o.addProperty("tvApkUrl", "");
            o.add("dapingStyles", GSON.toJsonTree(DAPING_STYLES));
            o.addProperty("dapingStyle", or(q == null ? "" : q.dapingStyle, st.dapingStyle));
            o.addProperty("dapingTextColor", or(q == null ? "" : q.dapingTextColor, st.dapingTextColor));
            o.addProperty("dapingBackgroundColor", or(q == null ? "" : q.dapingBackgroundColor, st.dapingBackgroundColor));
            o.addProperty("dapingHideName", or(q == null ? "" : q.dapingHideName, st.dapingHideName));
            return ok("OK", o);
        });
        s.on("/api/queueCommon/daPingUpdate", r -> {
            Db.Queue q = r.has("queueId") ? QueueApi.queue(r) : null;
            Db.Store st = q != null ? db.stores.get(q.storeId) : store(r);
            need(r, st, 12);
            vip(r, st, 20);
            r.copyTo(q != null ? q : st, DAPING_FIELDS, true);
            return ok("Big screen saved", null);
        });
        s.on("/api/common/stateCodeUpdate", r -> {
            Map<String, String> state = new LinkedHashMap<>();
            QueueServer.parseForm(r.s("state"), state);
            String value = String.valueOf(state.get("value"));
            Db.Queue q = "queue".equals(state.get("type")) ? db.queues.get(value) : null;
            Db.Store st = db.stores.get(q != null ? q.storeId : value);
            if (st == null || !r.has("code")) throw fail("This code is not valid");
            need(r, st, 11);
            db.stateCodes.put(r.s("code"), r.s("state"));
            return ok("The big screen now shows " + (q != null ? q.queueName : st.storeName), null);
        });
        s.on("/api/queueCommon/dapingSnapCalling", r -> {
            Db.Store st = store(r, 11);
            if (!r.has("voiceString")) throw fail("Please enter what to call");
            Db.SnapCall c = new Db.SnapCall();
            c.storeId = st.storeId;
            c.voiceString = r.s("voiceString");
            db.snapCalls.add(c);
            return ok("Called", null);
        });
        s.on("/daping", r -> dapingPage(s, r));
        registerEmployees(s);
    }

    static void setStoreFields(QueueServer.Req r, Db.Store st) {
        r.copyTo(st, STORE_FIELDS, false);
        if (st.queueStyle.isEmpty()) st.queueStyle = "general1";
        if (!st.queueReceiveCross.equals("1")) st.queueReceiveCross = "0";
        st.storeLogoSmall = st.storeLogo;
        st.latitude = r.d("latitude", -1);
        st.longitude = r.d("longitude", -1);
        st.updateTime = now();
    }

    static String wifiText(Db.Store st) {
        return "WIFI:T:WPA;S:" + st.wifiSsid + ";P:" + st.wifiPwd + ";;";
    }

    static String or(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    static List<String> mostUsed(List<String> used) {
        Map<String, Integer> n = new LinkedHashMap<>();
        for (String v : used) if (v != null && !v.isEmpty()) n.merge(v, 1, Integer::sum);
        List<String> list = new ArrayList<>(n.keySet());
        list.sort(Comparator.comparing(v -> -n.get(v)));
        return list;
    }

    /** The big-screen page: numbers being called and waiting counts, refreshed every 5 seconds. */
    static QueueServer.Raw dapingPage(QueueServer s, QueueServer.Req r) {
        Db db = s.db;
        String storeId = r.s("storeId"), queueId = r.s("queueId");
        if (r.has("code")) {
            Map<String, String> state = new LinkedHashMap<>();
            QueueServer.parseForm(db.stateCodes.get(r.s("code")), state);
            if (state.isEmpty()) {
                String content = s.url() + "/queue/dapingCode?code=" + r.s("code") + "&type=" + (r.s("type").equals("queue") ? "queue" : "store");
                return QueueServer.html("Scan with the app to show a store", "<meta http-equiv=\"refresh\" content=\"5\"><img src=\"" + esc(codeUrl(s, content)) + "\">");
            }
            if ("queue".equals(state.get("type"))) queueId = state.get("value");
            else storeId = state.get("value");
        }
        Db.Queue one = db.queues.get(queueId);
        Db.Store st = db.stores.get(one != null ? one.storeId : storeId);
        if (st == null) return QueueServer.html("No such store", "");
        StringBuilder b = new StringBuilder("<meta http-equiv=\"refresh\" content=\"5\"><table border=\"1\" cellpadding=\"8\"><tr><th>Queue</th><th>Calling</th><th>Waiting</th></tr>");
        for (Db.Queue q : QueueApi.queuesOf(db, st.storeId)) {
            if (one != null && one != q) continue;
            Db.Receive c = QueueApi.calling(db, q);
            b.append("<tr><td>").append(esc(q.queueName)).append("</td><td>").append(c == null ? "" : esc(c.queuingNumber))
                    .append("</td><td>").append(QueueApi.waiting(db, q).size()).append("</td></tr>");
        }
        b.append("</table>");
        for (int i = db.snapCalls.size() - 1; i >= 0; i--) {
            if (db.snapCalls.get(i).storeId.equals(st.storeId)) {
                b.append("<p>").append(esc(db.snapCalls.get(i).voiceString)).append("</p>");
                break;
            }
        }
        return QueueServer.html(st.storeName, b.toString());
    }

    static JsonObject employeeJson(Db db, Db.Employee e) {
        JsonObject o = GSON.toJsonTree(e).getAsJsonObject();
        Db.User u = db.user(e.userId);
        o.addProperty("nickName", u == null ? "" : u.nickName);
        o.addProperty("avatar", u == null ? "" : u.avatar);
        Db.Store st = db.stores.get(e.storeId);
        o.addProperty("storeName", st == null ? "" : st.storeName);
        o.addProperty("storeLogoSmall", st == null ? "" : st.storeLogoSmall);
        return o;
    }

    static void registerEmployees(QueueServer s) {
        Db db = s.db;
        s.on("/api/queueCommon/storeEmployeeList", r -> {
            Db.Store st = store(r, 12);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Employee e : db.employees.values()) if (e.storeId.equals(st.storeId)) list.add(employeeJson(db, e));
            return ok("OK", page(r, list));
        });
        s.on("/api/queueCommon/storeEmployeeAdd", r -> {
            Db.Store st = store(r, 12);
            Db.User u = db.user(r.s("employeeUid"));
            if (u == null) u = UserApi.byAccount(db, r.s("employeePhone"));
            if (u == null) throw fail("No such user");
            return ok("Employee added", List.of(employeeJson(db, addEmployee(db, st, u, r.s("employeePhone"), "11"))));
        });
        // an application waits as type 10 (no rights) until a manager gives the applicant a role
        s.on("/api/queueCommon/storeEmployeeApply", r -> {
            Db.Store st = store(r);
            Db.Employee e = addEmployee(db, st, r.me(), r.s("employeePhone"), "10");
            return ok("Application sent, please wait for the store to accept it", List.of(employeeJson(db, e)));
        });
        s.on("/api/queueCommon/storeEmployeeTypeUpdate", r -> {
            Db.Store st = store(r, 12);
            Db.Employee e = employeeOf(db, st, r.s("employeeId"));
            int type = r.i("employeeType", 0), mine = db.role(st, r.user);
            if (type < 10 || type > 14) throw fail("Unknown role");
            if (type > mine || Integer.parseInt(e.employeeType) > mine) throw fail(403, "You cannot give a role above your own");
            e.employeeType = String.valueOf(type);
            e.updateTime = now();
            return ok("Role changed", null);
        });
        s.on("/api/queueCommon/storeEmployeeDel", r -> {
            Db.Store st = store(r, 12);
            Db.Employee e = employeeOf(db, st, r.s("employeeId"));
            if (Integer.parseInt(e.employeeType) > db.role(st, r.user)) throw fail(403, "You cannot remove someone above your own role");
            db.employees.remove(e.employeeId);
            return ok("Employee removed", null);
        });
    }

    static Db.Employee employeeOf(Db db, Db.Store st, String employeeId) {
        Db.Employee e = db.employees.get(employeeId);
        if (e == null || !e.storeId.equals(st.storeId)) throw fail("No such employee");
        return e;
    }

    static Db.Employee addEmployee(Db db, Db.Store st, Db.User u, String phone, String type) {
        if (u.userId.equals(st.createUserId)) throw fail("The owner is already in the store");
        if (db.employee(st.storeId, u.userId) != null) throw fail("Already an employee of this store");
        Db.Employee e = new Db.Employee();
        e.employeeId = db.nextId();
        e.storeId = st.storeId;
        e.userId = u.userId;
        e.employeePhone = phone.isEmpty() ? u.phone : phone;
        e.employeeType = type;
        db.employees.put(e.employeeId, e);
        return e;
    }
}
