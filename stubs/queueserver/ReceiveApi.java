// Part of the replacement queue server (stand-in for the maker's server): numbers (receive, cancel, edit, rank insert,
// states 0-5) and their lists by queue, store and user.
package queueserver;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.now;
import static queueserver.QueueServer.ok;
import static queueserver.QueueServer.page;

class ReceiveApi {
    static final String[] STATE_TEXT = {"Cancelled", "Waiting", "Calling", "In service", "Done", "Passed"};
    static final String[] STATE_TITLE = {"Cancelled", "Taken", "Called", "Service started", "Done", "Passed"};
    static final int REFUSED = 13002;

    static Db.Receive receive(QueueServer.Req r) {
        Db.Receive x = r.server.db.receives.get(r.s("receiveId"));
        if (x == null) throw fail("No such number");
        return x;
    }

    /** The number, when the caller has at least this role in its store. */
    static Db.Receive receive(QueueServer.Req r, int level) {
        Db.Receive x = receive(r);
        StoreApi.need(r, r.server.db.stores.get(x.storeId), level);
        return x;
    }

    /** The number while it is open (waiting, called or in service); a closed one is refused with its state. */
    static Db.Receive needOpen(Db.Receive x) {
        if (!active(x)) throw fail("Number " + x.queuingNumber + " is already " + STATE_TEXT[x.receiveState].toLowerCase());
        return x;
    }

    static void setState(Db.Receive x, int state) {
        x.receiveState = state;
        x.processingTitle = STATE_TITLE[state];
        x.processingTime = now();
        x.updateTime = now();
    }

    static String mask(String phone) {
        return phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
    }

    static JsonObject receiveJson(Db db, Db.Receive x) {
        JsonObject o = GSON.toJsonTree(x).getAsJsonObject();
        Db.Queue q = db.queues.get(x.queueId);
        Db.Store st = db.stores.get(x.storeId);
        Db.User u = db.user(x.userId);
        Db.Member m = db.members.get(x.storeId + ":" + x.userId);
        o.addProperty("nickName", u == null ? "" : u.nickName);
        o.addProperty("avatar", u == null ? "" : u.avatar);
        o.addProperty("remark", m == null ? "" : m.remark);
        // the display variants: queuingNumber0/1 and queuingNickName1 as they are, queuingPhone1 with the middle digits hidden
        o.addProperty("queuingNickName1", x.queuingNickName);
        o.addProperty("queuingPhone1", mask(x.queuingPhone));
        o.addProperty("receiveStateText", STATE_TEXT[x.receiveState]);
        if (q != null) {
            JsonObject qj = GSON.toJsonTree(q).getAsJsonObject();
            for (String k : new String[]{"queueName", "queueLogo", "queueLogoSmall", "queueDesc", "queueProject", "useNickName", "usePhone",
                    "startHour", "endHour", "averageQueueTime", "averageQueueTimeSecond", "serialNumber"}) o.add(k, qj.get(k));
            o.addProperty("queueState", q.queueState);
            o.addProperty("limitPeopleQty", q.limitPeopleQty);
            int before = 0;
            if (x.receiveState == 1) for (Db.Receive w : QueueApi.waiting(db, q)) if (w.queuingRank < x.queuingRank) before++;
            double avg = QueueApi.avgMinutes(q);
            o.addProperty("beforeQty", before);
            o.addProperty("beforeWaitTime", QueueApi.minutes(before * avg));
            o.addProperty("beforeWaitTimeSecond", String.valueOf(Math.round(before * avg * 60)));
            List<Db.FlowStatus> flow = QueueApi.flow(db, x);
            for (Db.FlowStatus f : flow) {
                if (f.flowStatusCurrent != 1) continue;
                o.addProperty("flowingStepName", f.flowStepName);
                o.addProperty("flowingStatusName", f.flowStatusName);
                o.addProperty("flowingStatusValue", f.flowStatusValue);
                o.addProperty("flowingStatusReason", f.flowStatusReason);
            }
        }
        if (st != null) {
            o.addProperty("storeName", st.storeName);
            o.addProperty("storeLogo", st.storeLogo);
            o.addProperty("storeLogoSmall", st.storeLogoSmall);
        }
        // waited: from taking the number until now, or until it was closed (cancelled, done, passed)
        LocalDateTime end = x.receiveState == 0 || x.receiveState >= 4 ? QueueServer.time(x.processingTime) : LocalDateTime.now();
        long seconds = Math.max(0, Duration.between(QueueServer.time(x.createTime), end).getSeconds());
        o.addProperty("waitedTime", String.valueOf(seconds / 60));
        o.addProperty("waitedTimeSecond", String.valueOf(seconds));
        return o;
    }

    static List<JsonObject> receiveJsons(Db db, List<Db.Receive> list) {
        List<JsonObject> out = new ArrayList<>();
        for (Db.Receive x : list) out.add(receiveJson(db, x));
        return out;
    }

    /** Same rule as the client's QueueUtils.isDuringBusinessHour: "HH:mm" bounds, end before start crosses midnight. */
    static boolean inHours(String open, String close) {
        String p = "([01]\\d|2[0-3]):[0-5]\\d", t = LocalTime.now().toString().substring(0, 5);
        if (!open.matches(p) || !close.matches(p) || open.equals(close)) return true;
        if (open.compareTo(close) < 0) return t.compareTo(open) >= 0 && t.compareTo(close) <= 0;
        return !(t.compareTo(open) < 0 && t.compareTo(close) > 0);
    }

    static boolean active(Db.Receive x) {
        return x.receiveState >= 1 && x.receiveState <= 3;
    }

    /** Filters shared by the store and queue lists; receiveState is a digit, "now" (1-3) or "history" (0, 4, 5). */
    static boolean matches(QueueServer.Req r, Db db, Db.Receive x) {
        Db.Queue q = db.queues.get(x.queueId);
        String state = r.s("receiveState"), kw = r.s("keyword");
        if (state.equals("now") ? !active(x) : state.equals("history") ? active(x) : !state.isEmpty() && !state.equals(String.valueOf(x.receiveState))) return false;
        if (r.s("serialNumberFilter").equals("1") && (q == null || !x.queuingSerialNumber.equals(q.serialNumber))) return false;
        if (!kw.isEmpty() && !(x.queuingNumber + " " + x.queuingNickName + " " + x.queuingPhone).contains(kw)) return false;
        if (r.has("userId") && !x.userId.equals(r.s("userId"))) return false;
        if (r.has("receiveType") && !x.receiveType.equals(r.s("receiveType"))) return false;
        if (r.has("startDate") && x.createTime.substring(0, 10).compareTo(r.s("startDate")) < 0) return false;
        if (r.has("endDate") && x.createTime.substring(0, 10).compareTo(r.s("endDate")) > 0) return false;
        return QueueServer.inDay(r.s("dayType"), x.createTime);
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/queueCommon/receive", r -> {
            Db.Queue q = QueueApi.queue(r);
            Db.Store st = QueueApi.storeOf(db, q);
            boolean staff = r.s("receiveType").equals("2");
            Db.User u = r.me();
            if (staff) StoreApi.need(r, st, 11);
            if (q.queueState != 1) throw fail("The queue is closed");
            // 13002: a rule refuses the number; a staff member may then force it (forceReceive=1)
            if (!(staff && r.s("forceReceive").equals("1"))) {
                if (!inHours(q.startHour, q.endHour)) throw fail(REFUSED, "The queue takes numbers from " + q.startHour + " to " + q.endHour);
                if (q.limitPeopleQty > 0 && QueueApi.waiting(db, q).size() >= q.limitPeopleQty) throw fail(REFUSED, "The queue is full");
                if (!staff) {
                    if (!q.receiveByCustomer.equals("1")) throw fail(REFUSED, "Please ask the staff for a number");
                    if (db.blocked(st.storeId, u.userId)) throw fail(REFUSED, "The store does not take numbers from you");
                    for (Db.Receive x : db.receives.values()) {
                        if (!active(x) || !x.userId.equals(u.userId) || !x.storeId.equals(st.storeId)) continue;
                        if (x.queueId.equals(q.queueId) && !q.receiveMultiple.equals("1")) throw fail(REFUSED, "You already have number " + x.queuingNumber + " in this queue");
                        // queueReceiveCross "1" lets a customer hold numbers in several queues of the store at once
                        if (!x.queueId.equals(q.queueId) && !st.queueReceiveCross.equals("1")) throw fail(REFUSED, "You already have number " + x.queuingNumber + " in this store");
                    }
                }
            }
            if (q.useNickName.equals("1") && !r.has("queuingNickName")) throw fail("Please enter a name");
            if (q.usePhone.equals("1") && !r.s("queuingPhone").matches("\\d{11}")) throw fail("Please enter an 11-digit phone number");
            int seq = q.numberReceiveIndex.isEmpty() ? Integer.parseInt(q.numberStart) : Integer.parseInt(q.numberReceiveIndex) + 1;
            q.numberReceiveIndex = String.valueOf(seq);
            Db.Receive x = new Db.Receive();
            x.receiveId = db.nextId();
            x.queueId = q.queueId;
            x.storeId = st.storeId;
            x.userId = staff ? "0" : u.userId;
            x.receiveType = staff ? "2" : "1";
            x.queuingSerialNumber = q.serialNumber;
            x.queuingNumber = x.queuingNumber0 = x.queuingNumber1 = q.numberPrefix + String.format("%0" + Math.max(1, Integer.parseInt(q.numberZerofill)) + "d", seq);
            int rank = 0;
            for (Db.Receive y : QueueApi.receivesOf(db, q)) rank = Math.max(rank, y.queuingRank);
            x.queuingRank = rank + 1;
            x.queuingNickName = r.s("queuingNickName");
            x.queuingPhone = r.s("queuingPhone");
            x.queuingProject = r.s("queuingProject");
            db.receives.put(x.receiveId, x);
            if (!staff) MemberApi.member(db, st.storeId, u);
            PrinterApi.printOnTake(db, st, q, x);
            return ok("Your number is " + x.queuingNumber, receiveJson(db, x));
        });
        // receiveUserUpdate=1 (the customer's detail screen) attaches a staff-issued number to the signed-in viewer
        s.on("/api/queueCommon/receiveDetail", r -> {
            Db.Receive x = receive(r);
            if (r.s("receiveUserUpdate").equals("1") && x.userId.equals("0") && r.user != null && active(x)) x.userId = r.user.userId;
            return ok("OK", receiveJson(db, x));
        });
        s.on("/api/queueCommon/receiveEdit", r -> {
            Db.Receive x = takerOrStaff(r);
            x.queuingProject = r.s("queuingProject");
            x.queuingNickName = r.s("queuingNickName");
            x.queuingPhone = r.s("queuingPhone");
            x.queuingRemark = r.s("queuingRemark");
            x.updateTime = now();
            return ok("Saved", null);
        });
        s.on("/api/queueCommon/receiveUpdate", r -> {
            Db.Receive x = receive(r, 11);
            int state = r.i("receiveState", -1);
            if (state < 3 || state > 5) throw fail("Unknown state");
            setState(needOpen(x), state);
            return ok("Number " + x.queuingNumber + ": " + STATE_TEXT[state].toLowerCase(), null);
        });
        // receiveReduce: staff scanned the customer's number code and closes it as done, like receiveUpdate with state 4
        s.on("/api/queueCommon/receiveReduce", r -> {
            Db.Receive x = needOpen(receive(r, 11));
            setState(x, 4);
            return ok("Number " + x.queuingNumber + " is done", null);
        });
        s.on("/api/queueCommon/receiveCancel", r -> {
            Db.Receive x = takerOrStaff(r);
            if (!active(x)) throw fail("This number can no longer be cancelled");
            setState(x, 0);
            return ok("Number " + x.queuingNumber + " cancelled", List.of());
        });
        s.on("/api/queueCommon/receiveRankInsert", r -> {
            Db.Receive x = receive(r, 11);
            Db.Queue q = db.queues.get(x.queueId);
            if (r.s("receiveState").equals("1")) {
                if (x.receiveState != 0 && x.receiveState != 5 || !x.queuingSerialNumber.equals(q.serialNumber))
                    throw fail("Only a cancelled or passed number of the current round can be restored");
                setState(x, 1);
            } else if (x.receiveState != 1) {
                throw fail("Only a waiting number can move");
            }
            List<Db.Receive> list = QueueApi.waiting(db, q);
            list.remove(x);
            list.add(Math.max(0, Math.min(r.i("receiveRank", 99999), list.size() + 1) - 1), x);
            for (int i = 0; i < list.size(); i++) list.get(i).queuingRank = i + 1;
            x.queuingRankTag = r.s("receiveRankTag");
            return ok("Number " + x.queuingNumber + " moved to place " + (list.indexOf(x) + 1), null);
        });
        s.on("/api/queueCommon/receiveListByStore", r -> {
            Db.Store st = StoreApi.store(r, 11);
            List<Db.Receive> list = new ArrayList<>();
            for (Db.Receive x : db.receives.values())
                if (x.storeId.equals(st.storeId) && (!r.has("queueId") || x.queueId.equals(r.s("queueId"))) && matches(r, db, x)) list.add(0, x);
            return ok("OK", receiveJsons(db, page(r, list)));
        });
        s.on("/api/queueCommon/receiveListByQueue", r -> {
            Db.Queue q = QueueApi.queue(r);
            List<Db.Receive> list = QueueApi.receivesOf(db, q);
            list.removeIf(x -> !matches(r, db, x));
            list.sort(Comparator.comparingInt(x -> x.queuingRank));
            return ok("OK", receiveJsons(db, page(r, list)));
        });
        // the customer's "1" tab is every open number (waiting, called, in service); other states match exactly
        s.on("/api/queueCommon/receiveListByUser", r -> {
            List<Db.Receive> list = new ArrayList<>();
            String state = r.s("receiveState");
            for (Db.Receive x : db.receives.values())
                if (x.userId.equals(r.me().userId) && (state.isEmpty() || (state.equals("1") ? active(x) : state.equals(String.valueOf(x.receiveState))))) list.add(0, x);
            return ok("OK", receiveJsons(db, page(r, list)));
        });
        s.on("/api/queueCommon/receiveQRCode", r -> ok("OK", s.url() + "/queue/receiveDetail?receiveId=" + receive(r).receiveId));
    }

    /** The number, when the caller took it or works in its store. */
    static Db.Receive takerOrStaff(QueueServer.Req r) {
        Db.Receive x = receive(r);
        if (!x.userId.equals(r.me().userId)) StoreApi.need(r, r.server.db.stores.get(x.storeId), 11);
        return x;
    }
}
