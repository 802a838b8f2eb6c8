// Part of the replacement queue server (stand-in for the maker's server): calling (call next, re-call, call lists,
// fast call) and the SMS / WeChat notices about a number, recorded in the outbox.
package queueserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.now;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class CallApi {
    /** Open numbers of the queue: being called or served first (latest call first), then the waiting ones by rank. */
    static List<Db.Receive> active(Db db, Db.Queue q) {
        List<Db.Receive> list = QueueApi.receivesOf(db, q);
        list.removeIf(x -> !ReceiveApi.active(x));
        list.sort(Comparator.comparingInt((Db.Receive x) -> x.receiveState == 1 ? 1 : 0)
                .thenComparing((Db.Receive x) -> x.receiveState == 1 ? "" : x.callTime, Comparator.reverseOrder())
                .thenComparingInt(x -> x.queuingRank));
        return list;
    }

    /** The call text: the queue's template, else the store's; {n} number, {nick} name. Without {n} the number is said alone. */
    static String voiceString(Db.Store st, Db.Queue q, Db.Receive x) {
        String t = q.voice.isEmpty() ? st.voice : q.voice, nick = x.queuingNickName;
        String alone = x.queuingNumber + (nick.isEmpty() ? "" : "(" + nick + ")");
        if (t.contains("{n}") && t.contains("{nick}")) return t.replace("{n}", x.queuingNumber).replace("{nick}", nick);
        return t.contains("{n}") ? t.replace("{n}", alone) : alone;
    }

    /** An SMS to the customer, paid from the store owner's SMS pack; false when the pack is empty. */
    static boolean sms(Db db, Db.Store st, Db.Receive x, String text) {
        Db.User owner = db.user(st.createUserId);
        if (owner == null || owner.vipComboTimesLeft <= 0 || x.queuingPhone.isEmpty()) return false;
        owner.vipComboTimesLeft--;
        Db.Notice n = new Db.Notice("sms", x.queuingPhone, text);
        n.storeId = st.storeId;
        n.receiveId = x.receiveId;
        db.outbox.add(n);
        return true;
    }

    static String stateText(Db db, Db.Store st, Db.Queue q, Db.Receive x) {
        return st.storeName + ": number " + x.queuingNumber + (x.receiveState == 2 ? " is being called, please come to " + q.queueName
                : x.receiveState == 1 ? " has " + QueueApi.waiting(db, q).indexOf(x) + " ahead in " + q.queueName
                : " is " + ReceiveApi.STATE_TEXT[x.receiveState].toLowerCase());
    }

    static JsonObject callExtra(Db db, Db.Store st, Db.Queue q, Db.Receive x) {
        JsonObject o = QueueApi.queueJson(db, q, null);
        o.addProperty("voiceString", voiceString(st, q, x));
        return o;
    }

    static JsonObject callDetail(QueueServer.Req r, Db db, Db.Queue q) {
        JsonObject o = QueueApi.queueJson(db, q, r.user);
        o.add("receiveList", GSON.toJsonTree(ReceiveApi.receiveJsons(db, page(r, active(db, q)))));
        return o;
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/queueCommon/queueCallList", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Queue q : page(r, QueueApi.queuesOf(db, st.storeId))) list.add(QueueApi.queueJson(db, q, r.user));
            return ok("OK", list);
        });
        s.on("/api/queueCommon/queueCallDetail", r -> ok("OK", callDetail(r, db, QueueApi.queue(r, 11))));
        // the asked queue, else the store's first; data is null when the store has no queue
        s.on("/api/queueCommon/queueCallFast", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<Db.Queue> queues = QueueApi.queuesOf(db, st.storeId);
            List<JsonObject> simple = new ArrayList<>();
            for (Db.Queue q : queues) {
                JsonObject o = new JsonObject();
                o.addProperty("queueId", q.queueId);
                o.addProperty("queueName", q.queueName);
                simple.add(o);
            }
            Db.Queue q = db.queues.get(r.s("queueId"));
            if (q == null || !q.storeId.equals(st.storeId)) q = queues.isEmpty() ? null : queues.get(0);
            return ok(q == null ? "Please add a queue first" : "OK", q == null ? null : callDetail(r, db, q)).extra("simpleQueueList", simple);
        });
        // call next: the waiting number with the lowest rank; numbers called before stay as they are
        s.on("/api/queueCommon/queueCall", r -> {
            Db.Queue q = QueueApi.queue(r, 11);
            Db.Store st = QueueApi.storeOf(db, q);
            List<Db.Receive> waiting = QueueApi.waiting(db, q);
            if (waiting.isEmpty()) throw fail("No one is waiting");
            Db.Receive x = waiting.get(0);
            call(db, st, q, x);
            QueueServer.Reply reply = ok("Calling " + x.queuingNumber, ReceiveApi.receiveJson(db, x));
            reply.extra = callExtra(db, st, q, x);
            return reply;
        });
        s.on("/api/queueCommon/queueCallingUpdate", r -> {
            Db.Receive x = ReceiveApi.needOpen(ReceiveApi.receive(r, 11));
            Db.Queue q = db.queues.get(x.queueId);
            Db.Store st = QueueApi.storeOf(db, q);
            call(db, st, q, x);
            QueueServer.Reply reply = ok("Calling " + x.queuingNumber, null);
            reply.extra = callExtra(db, st, q, x);
            return reply;
        });
        s.on("/api/queueCommon/sendSubscribeReceiveState", r -> {
            Db.Receive x = ReceiveApi.receive(r, 11);
            Db.Queue q = db.queues.get(x.queueId);
            Db.Store st = QueueApi.storeOf(db, q);
            if (x.userId.equals("0")) throw fail("No app user holds this number");
            Db.Notice n = new Db.Notice("wechat", x.userId, stateText(db, st, q, x));
            n.storeId = st.storeId;
            n.receiveId = x.receiveId;
            db.outbox.add(n);
            return ok("Notice sent", List.of());
        });
        s.on("/api/queueCommon/sendSMSReceiveState", r -> {
            Db.Receive x = ReceiveApi.receive(r, 11);
            Db.Queue q = db.queues.get(x.queueId);
            Db.Store st = QueueApi.storeOf(db, q);
            if (x.queuingPhone.isEmpty()) throw fail("This number has no phone");
            if (!sms(db, st, x, stateText(db, st, q, x))) throw fail("No SMS left, please buy an SMS pack");
            return ok("SMS sent", List.of());
        });
    }

    /** Calls the number; SMS go out when the queue asks for them (smsOnCalling, and smsOnWaiting n: to the number n places from the front). */
    static void call(Db db, Db.Store st, Db.Queue q, Db.Receive x) {
        ReceiveApi.setState(x, 2);
        x.callTime = now();
        q.numberCallIndex = x.queuingNumber.substring(q.numberPrefix.length());
        if (q.smsOnCalling.equals("1")) sms(db, st, x, stateText(db, st, q, x));
        int n = Integer.parseInt("0" + q.smsOnWaiting.replaceAll("\\D", ""));
        List<Db.Receive> waiting = QueueApi.waiting(db, q);
        if (n > 0 && waiting.size() > n) sms(db, st, waiting.get(n), stateText(db, st, q, waiting.get(n)));
    }
}
