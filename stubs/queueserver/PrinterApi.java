// Part of the replacement queue server (stand-in for the maker's server): printer settings. Cloud printers belong to
// a store and their print jobs are only recorded (db.printJobs); Bluetooth printers belong to a user and print on the
// device, so the server keeps their settings only.
package queueserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.ok;

class PrinterApi {
    static final String[][] CONTENT = {{"print_store_name", "Store name"}, {"print_queuing_number", "Number"}, {"print_queue_name", "Queue name"},
            {"print_queuing_project", "Project"}, {"print_before_qty", "People ahead"}, {"print_wait_time", "Waiting time"}, {"print_phone", "Phone"},
            {"print_create_time", "Time taken"}, {"print_desc", "Queue notes"}, {"print_qr_code", "QR code"}};

    static Db.PrinterSetting setting(Db db, String ownerId, String type) {
        for (Db.PrinterSetting p : db.printerSettings) if (p.ownerId.equals(ownerId) && p.type.equals(type)) return p;
        if (!type.equals("wifi_ticket") && !type.equals("ticket")) throw fail("Unknown printer type");
        Db.PrinterSetting p = new Db.PrinterSetting();
        p.ownerId = ownerId;
        p.type = type;
        p.typeName = type.equals("wifi_ticket") ? "Cloud ticket printer" : "Ticket printer";
        for (String[] c : CONTENT) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("name", c[1]);
            m.put("key", c[0]);
            m.put("value", "1");
            p.contentSetting.add(m);
        }
        db.printerSettings.add(p);
        return p;
    }

    static List<Db.Printer> bound(Db db, String ownerId, String type) {
        List<Db.Printer> list = new ArrayList<>();
        for (Db.Printer p : db.printers) if (p.ownerId.equals(ownerId) && p.type.equals(type)) list.add(p);
        return list;
    }

    /** A printer row: the type's settings with the device's fields; an empty device is a free slot. */
    static JsonObject printerJson(Db.PrinterSetting set, Db.Printer p) {
        JsonObject o = GSON.toJsonTree(p != null ? p : new Db.Printer()).getAsJsonObject();
        o.remove("ownerId");
        for (Map.Entry<String, com.google.gson.JsonElement> e : GSON.toJsonTree(set).getAsJsonObject().entrySet())
            if (!e.getKey().equals("ownerId")) o.add(e.getKey(), e.getValue());
        return o;
    }

    static void update(QueueServer.Req r, Db.PrinterSetting set) {
        if (r.has("printTimes")) {
            int n = r.i("printTimes", 0);
            if (n < 1 || n > 3) throw fail("Print 1 to 3 copies");
            set.printTimes = n;
        }
        if (r.has("printWhenUserTake")) set.printWhenUserTake = r.s("printWhenUserTake").equals("1") ? "1" : "0";
        if (r.has("contentSetting"))
            set.contentSetting = GSON.fromJson(JsonParser.parseString(r.s("contentSetting")), new TypeToken<List<Map<String, String>>>() {}.getType());
    }

    static boolean on(Db.PrinterSetting set, String key) {
        for (Map<String, String> m : set.contentSetting) if (key.equals(m.get("key"))) return "1".equals(m.get("value"));
        return false;
    }

    /** The ticket of a number taken, as print markup, with the lines the store's content setting turns on. */
    static void printOnTake(Db db, Db.Store st, Db.Queue q, Db.Receive x) {
        Db.PrinterSetting set = setting(db, st.storeId, "wifi_ticket");
        if (!set.printWhenUserTake.equals("1")) return;
        JsonObject rj = ReceiveApi.receiveJson(db, x);
        StringBuilder b = new StringBuilder();
        if (on(set, "print_store_name")) b.append("<C>").append(st.storeName).append("</C><BR>");
        if (on(set, "print_queuing_number")) b.append("<C><L1>").append(x.queuingNumber).append("</L1></C><BR>");
        if (on(set, "print_queue_name")) b.append("Queue: ").append(q.queueName).append("<BR>");
        if (on(set, "print_queuing_project") && !x.queuingProject.isEmpty()) b.append("Project: ").append(x.queuingProject).append("<BR>");
        if (on(set, "print_before_qty")) b.append("Ahead: ").append(rj.get("beforeQty").getAsInt()).append("<BR>");
        if (on(set, "print_wait_time")) b.append("Wait: about ").append(rj.get("beforeWaitTime").getAsString()).append(" min<BR>");
        if (on(set, "print_phone") && !x.queuingPhone.isEmpty()) b.append("Phone: ").append(ReceiveApi.mask(x.queuingPhone)).append("<BR>");
        if (on(set, "print_create_time")) b.append("Time: ").append(x.createTime).append("<BR>");
        if (on(set, "print_desc") && !q.queueDesc.isEmpty()) b.append(q.queueDesc).append("<BR>");
        for (Db.Printer p : bound(db, st.storeId, "wifi_ticket"))
            for (int i = 0; i < set.printTimes; i++) job(db, st, p, b.toString());
    }

    static void job(Db db, Db.Store st, Db.Printer p, String content) {
        Db.PrintJob j = new Db.PrintJob();
        j.storeId = st.storeId;
        j.printerBrand = p.printerBrand;
        j.printerSn = p.printerSn;
        j.content = content;
        db.printJobs.add(j);
    }

    static Db.Printer cloud(QueueServer.Req r, Db.Store st) {
        for (Db.Printer p : bound(r.server.db, st.storeId, r.s("type")))
            if (p.printerSn.equals(r.s("printerSn")) && p.printerBrand.equals(r.s("printerBrand"))) return p;
        throw fail("No such printer");
    }

    /** The signed-in user's Bluetooth printer of the type with its settings (a free slot when none is saved). */
    static JsonObject bluetooth(QueueServer.Req r, String type) {
        Db.PrinterSetting set = setting(r.server.db, r.me().userId, type);
        List<Db.Printer> list = bound(r.server.db, r.user.userId, set.type);
        return printerJson(set, list.isEmpty() ? null : list.get(0));
    }

    /** The printer screens' footer tip (a Special): the help page on which ticket printers work. */
    static Map<String, String> buyTip(QueueServer s) {
        return Map.of("title", "Which ticket printers work?", "type", "url", "action", s.url() + "/help?id=4");
    }

    static void register(QueueServer s) {
        Db db = s.db;
        // cloud printers: the store's bound printers of the type, then one free slot to add another
        s.on("/api/common/printerList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            Db.PrinterSetting set = setting(db, st.storeId, r.s("types"));
            List<JsonObject> list = new ArrayList<>();
            for (Db.Printer p : bound(db, st.storeId, set.type)) list.add(printerJson(set, p));
            list.add(printerJson(set, null));
            return ok("OK", list).extra("buyTipSpecial", buyTip(s));
        });
        s.on("/api/common/printerAdd", r -> {
            Db.Store st = StoreApi.store(r, 12);
            setting(db, st.storeId, r.s("type"));
            if (!List.of("spyun", "xpyun", "feieyun", "dqyun").contains(r.s("printerBrand"))) throw fail("Unknown printer brand");
            if (!r.has("printerSn")) throw fail("Please enter the printer's SN");
            for (Db.Printer p : db.printers) if (p.printerSn.equals(r.s("printerSn")) && p.printerBrand.equals(r.s("printerBrand"))) throw fail("This printer is already added");
            Db.Printer p = new Db.Printer();
            p.ownerId = st.storeId;
            p.type = r.s("type");
            p.printerBrand = r.s("printerBrand");
            p.printerSn = r.s("printerSn");
            p.printerKey = r.s("printerKey");
            p.name = r.s("name");
            db.printers.add(p);
            return ok("Printer added", null);
        });
        s.on("/api/common/printerDelete", r -> {
            Db.Store st = StoreApi.store(r, 12);
            db.printers.remove(cloud(r, st));
            return ok("Printer removed", null);
        });
        s.on("/api/common/printerInfo", r -> {
            Db.Store st = StoreApi.store(r, 11);
            return ok("OK", printerJson(setting(db, st.storeId, r.s("type")), null));
        });
        s.on("/api/common/printerUpdate", r -> {
            Db.Store st = StoreApi.store(r, 12);
            Db.PrinterSetting set = setting(db, st.storeId, r.s("type"));
            update(r, set);
            return ok("Saved", printerJson(set, null));
        });
        s.on("/api/common/printerPrint", r -> {
            Db.Store st = StoreApi.store(r, 11);
            job(db, st, cloud(r, st), r.s("content"));
            return ok("Sent to the printer", null);
        });
        // Bluetooth: one printer per type and user; adding another replaces it
        s.on("/api/common/bluetoothList", r -> ok("OK", List.of(bluetooth(r, r.s("types")))).extra("buyTipSpecial", buyTip(s)));
        s.on("/api/common/bluetoothAdd", r -> {
            Db.PrinterSetting set = setting(db, r.me().userId, r.s("type"));
            if (!r.has("deviceId")) throw fail("No device");
            db.printers.removeAll(bound(db, r.user.userId, set.type));
            Db.Printer p = new Db.Printer();
            p.ownerId = r.user.userId;
            p.type = set.type;
            p.name = r.s("name");
            p.deviceId = r.s("deviceId");
            p.serviceId = r.s("serviceId");
            p.characteristicId = r.s("characteristicId");
            db.printers.add(p);
            return ok("Printer saved", printerJson(set, p));
        });
        s.on("/api/common/bluetoothInfo", r -> ok("OK", bluetooth(r, r.s("type"))));
        s.on("/api/common/bluetoothUpdate", r -> {
            Db.PrinterSetting set = setting(db, r.me().userId, r.s("type"));
            update(r, set);
            return ok("Saved", printerJson(set, null));
        });
    }
}
