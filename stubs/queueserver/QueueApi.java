// Part of the replacement queue server (stand-in for the maker's server): queues (numbering, pause, reset, pass all),
// flow steps and flow status, project categories.
package queueserver;

import com.google.gson.JsonObject;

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

class QueueApi {
    static final String[] QUEUE_FIELDS = {"queueName", "queueLogo", "queueDesc", "queueProject", "numberPrefix", "numberStart", "numberZerofill",
            "startHour", "endHour", "locationFence", "useNickName", "usePhone", "resetHour", "receiveMultiple", "receiveByCustomer",
            "smsOnCalling", "smsOnWaiting", "workDay", "averageQueueTime", "averageQueueTimeSecond"};

    static Db.Queue queue(QueueServer.Req r) {
        Db.Queue q = r.server.db.queues.get(r.s("queueId"));
        if (q == null) throw fail("No such queue");
        autoReset(r.server.db, q);
        return q;
    }

    /** The queue, when the caller has at least this role in its store. */
    static Db.Queue queue(QueueServer.Req r, int level) {
        Db.Queue q = queue(r);
        StoreApi.need(r, storeOf(r.server.db, q), level);
        return q;
    }

    static Db.Store storeOf(Db db, Db.Queue q) {
        return db.stores.get(q.storeId);
    }

    static List<Db.Queue> queuesOf(Db db, String storeId) {
        List<Db.Queue> list = new ArrayList<>();
        for (Db.Queue q : db.queues.values()) {
            if (!q.storeId.equals(storeId)) continue;
            autoReset(db, q);
            list.add(q);
        }
        return list;
    }

    static List<Db.Receive> receivesOf(Db db, Db.Queue q) {
        List<Db.Receive> list = new ArrayList<>();
        for (Db.Receive x : db.receives.values()) if (x.queueId.equals(q.queueId)) list.add(x);
        return list;
    }

    /** Waiting numbers (state 1) in rank order. */
    static List<Db.Receive> waiting(Db db, Db.Queue q) {
        List<Db.Receive> list = receivesOf(db, q);
        list.removeIf(x -> x.receiveState != 1);
        list.sort(Comparator.comparingInt(x -> x.queuingRank));
        return list;
    }

    /** The number called last that is still being called (state 2), or null. */
    static Db.Receive calling(Db db, Db.Queue q) {
        Db.Receive last = null;
        for (Db.Receive x : receivesOf(db, q)) if (x.receiveState == 2 && (last == null || x.callTime.compareTo(last.callTime) >= 0)) last = x;
        return last;
    }

    static List<Db.FlowStep> steps(Db db, String queueId) {
        List<Db.FlowStep> list = new ArrayList<>();
        for (Db.FlowStep f : db.flowSteps.values()) if (f.queueId.equals(queueId)) list.add(f);
        return list;
    }

    static double avgMinutes(Db.Queue q) {
        try {
            return q.averageQueueTimeSecond.isEmpty() ? Double.parseDouble(q.averageQueueTime) : Double.parseDouble(q.averageQueueTimeSecond) / 60;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String minutes(double m) {
        return m == Math.rint(m) ? String.valueOf((long) m) : String.format("%.2f", m);
    }

    static JsonObject queueJson(Db db, Db.Queue q, Db.User viewer) {
        JsonObject o = GSON.toJsonTree(q).getAsJsonObject();
        int qty = waiting(db, q).size();
        o.addProperty("flowStepCount", steps(db, q.queueId).size());
        o.addProperty("queuingQty", qty);
        o.addProperty("queuingWaitTime", minutes(qty * avgMinutes(q)));
        o.addProperty("queuingWaitTimeSecond", String.valueOf(Math.round(qty * avgMinutes(q) * 60)));
        Db.Receive c = calling(db, q);
        o.add("callingReceiveInfo", c == null ? null : ReceiveApi.receiveJson(db, c));
        List<Db.Receive> mine = new ArrayList<>();
        for (Db.Receive x : receivesOf(db, q))
            if (viewer != null && x.userId.equals(viewer.userId) && x.receiveState >= 1 && x.receiveState <= 3) mine.add(x);
        o.add("myReceiveList", GSON.toJsonTree(ReceiveApi.receiveJsons(db, mine)));
        return o;
    }

    static Db.Queue newQueue(Db db, Db.Store st, String userId, String name, String prefix) {
        Db.Queue q = new Db.Queue();
        q.queueId = db.nextId();
        q.storeId = st.storeId;
        q.userId = userId;
        q.queueName = name;
        q.numberPrefix = prefix;
        db.queues.put(q.queueId, q);
        return q;
    }

    static void setQueueFields(QueueServer.Req r, Db.Queue q) {
        r.copyTo(q, QUEUE_FIELDS, false);
        if (q.queueName.isEmpty()) throw fail("Please enter the queue name");
        if (!q.numberStart.matches("\\d{1,6}")) q.numberStart = "1";
        if (!q.numberZerofill.matches("\\d")) q.numberZerofill = "0";
        q.limitPeopleQty = Math.max(0, r.i("limitPeopleQty", q.limitPeopleQty));
        q.queueLogoSmall = q.queueLogo;
        q.updateTime = now();
    }

    static void deleteQueue(Db db, Db.Queue q) {
        db.queues.remove(q.queueId);
        db.receives.values().removeIf(x -> x.queueId.equals(q.queueId));
        db.flowSteps.values().removeIf(f -> f.queueId.equals(q.queueId));
        db.flowStatuses.removeIf(f -> f.queueId.equals(q.queueId));
    }

    /** pass: waiting and called numbers become passed. reset: a new batch; numbering restarts and every open number is passed. */
    static void reset(Db db, Db.Queue q, String type) {
        for (Db.Receive x : receivesOf(db, q))
            if (x.receiveState == 1 || x.receiveState == 2 || type.equals("reset") && x.receiveState == 3) ReceiveApi.setState(x, 5);
        if (type.equals("reset")) {
            q.serialNumber = String.valueOf(Integer.parseInt(q.serialNumber) + 1);
            q.numberReceiveIndex = "";
            q.numberCallIndex = "";
            q.lastReset = now();
        }
    }

    /** The daily reset at resetHour (HH:mm; "-1" never): run once when that time has passed since the last reset. */
    static void autoReset(Db db, Db.Queue q) {
        if (!q.resetHour.matches("([01]\\d|2[0-3]):[0-5]\\d")) return;
        LocalDateTime now = LocalDateTime.now(), at = now.toLocalDate().atTime(LocalTime.parse(q.resetHour));
        if (at.isAfter(now)) at = at.minusDays(1);
        if (QueueServer.time(q.lastReset).isBefore(at)) reset(db, q, "reset");
    }

    static void register(QueueServer s) {
        Db db = s.db;
        // isValid=1 keeps only the queues that take numbers (queueState 1)
        s.on("/api/queueCommon/queueList", r -> {
            Db.Store st = StoreApi.store(r);
            List<JsonObject> list = new ArrayList<>();
            for (Db.Queue q : queuesOf(db, st.storeId)) if (!r.s("isValid").equals("1") || q.queueState == 1) list.add(queueJson(db, q, r.user));
            return ok("OK", page(r, list));
        });
        s.on("/api/queueCommon/queueDetail", r -> ok("OK", CallApi.callDetail(r, db, queue(r))));
        s.on("/api/queueCommon/queueAdd", r -> {
            Db.Store st = StoreApi.store(r, 12);
            Db.Queue q = newQueue(db, st, r.user.userId, "", "");
            try {
                setQueueFields(r, q);
            } catch (QueueServer.Fail f) {
                db.queues.remove(q.queueId);
                throw f;
            }
            return ok("Queue added", null);
        });
        s.on("/api/queueCommon/queueUpdate", r -> {
            Db.Queue q = queue(r, 12);
            setQueueFields(r, q);
            return ok("Queue saved", null);
        });
        s.on("/api/queueCommon/queueDelete", r -> {
            Db.Queue q = queue(r, 13);
            deleteQueue(db, q);
            return ok("Queue deleted", List.of());
        });
        s.on("/api/queueCommon/queuePause", r -> {
            Db.Queue q = queue(r, 11);
            q.queueState = q.queueState == 1 ? 0 : 1;
            return ok(q.queueState == 1 ? "The queue is open" : "The queue is closed", List.of());
        });
        // workingState: whether staff are serving this queue now; it only toggles and is shown
        s.on("/api/queueCommon/queueWorking", r -> {
            Db.Queue q = queue(r, 11);
            q.workingState = q.workingState == 1 ? 0 : 1;
            q.workingTime = q.workingState == 1 ? now() : "";
            return ok(q.workingState == 1 ? "Serving started" : "Serving stopped", List.of());
        });
        s.on("/api/queueCommon/queueReset", r -> {
            Db.Queue q = queue(r, 11);
            if (!r.s("resetType").equals("pass") && !r.s("resetType").equals("reset")) throw fail("Unknown reset type");
            reset(db, q, r.s("resetType"));
            return ok(r.s("resetType").equals("pass") ? "All waiting numbers passed" : "The queue starts again", List.of());
        });
        // project categories belong to the user who adds them (no store is sent)
        s.on("/api/common/categoryList", r -> {
            List<Db.Category> list = new ArrayList<>();
            for (Db.Category c : db.categories) if (c.userId.equals(r.me().userId) && c.categoryType.equals(r.s("categoryType"))) list.add(c);
            list.sort(Comparator.comparing((Db.Category c) -> c.categoryName).thenComparing(c -> c.createTime));
            return ok("OK", list);
        });
        s.on("/api/queueCommon/projectCategoryAdd", r -> {
            if (!r.has("categoryName")) throw fail("Please enter a name");
            for (Db.Category c : db.categories)
                if (c.userId.equals(r.me().userId) && c.categoryType.equals(r.s("categoryType")) && c.categoryName.equals(r.s("categoryName")))
                    throw fail("This name already exists");
            Db.Category c = new Db.Category();
            c.categoryId = db.nextId();
            c.userId = r.user.userId;
            c.categoryType = r.s("categoryType");
            c.categoryName = r.s("categoryName");
            c.categoryDesc = r.s("categoryDesc");
            c.categoryImage = r.s("categoryImage");
            db.categories.add(c);
            return ok("Added", null);
        });
        registerFlow(s);
    }

    /** A receive's status of each flow step; the current step is the first one not approved (the last when all are). */
    static List<Db.FlowStatus> flow(Db db, Db.Receive x) {
        List<Db.FlowStatus> list = new ArrayList<>();
        int current = -1;
        for (Db.FlowStep step : steps(db, x.queueId)) {
            Db.FlowStatus st = null;
            for (Db.FlowStatus f : db.flowStatuses) if (f.receiveId.equals(x.receiveId) && f.flowStepId.equals(step.flowStepId)) st = f;
            if (st == null) {
                st = new Db.FlowStatus();
                st.queueId = x.queueId;
                st.receiveId = x.receiveId;
                st.flowStepId = step.flowStepId;
            }
            st.flowStepName = step.flowStepName;
            st.flowStatusCurrent = 0;
            if (current < 0 && !st.flowStatusValue.equals("approved")) current = list.size();
            list.add(st);
        }
        if (!list.isEmpty()) list.get(current < 0 ? list.size() - 1 : current).flowStatusCurrent = 1;
        return list;
    }

    /** The flow step, when the caller has at least this role in its queue's store. */
    static Db.FlowStep step(QueueServer.Req r, int level) {
        Db.FlowStep f = r.server.db.flowSteps.get(r.s("flowStepId"));
        if (f == null) throw fail("No such step");
        StoreApi.need(r, storeOf(r.server.db, r.server.db.queues.get(f.queueId)), level);
        return f;
    }

    static void registerFlow(QueueServer s) {
        Db db = s.db;
        s.on("/api/queueCommon/flowStepList", r -> ok("OK", page(r, steps(db, queue(r).queueId))));
        s.on("/api/queueCommon/flowStepAdd", r -> {
            Db.Queue q = queue(r, 12);
            StoreApi.vip(r, storeOf(db, q), 22);
            if (!r.has("flowStepName")) throw fail("Please enter the step name");
            Db.FlowStep f = new Db.FlowStep();
            f.flowStepId = db.nextId();
            f.flowStepName = r.s("flowStepName");
            f.queueId = q.queueId;
            db.flowSteps.put(f.flowStepId, f);
            return ok("Step added", null);
        });
        s.on("/api/queueCommon/flowStepUpdate", r -> {
            Db.FlowStep f = step(r, 12);
            if (!r.has("flowStepName")) throw fail("Please enter the step name");
            f.flowStepName = r.s("flowStepName");
            return ok("Step saved", null);
        });
        s.on("/api/queueCommon/flowStepDel", r -> {
            Db.FlowStep f = step(r, 12);
            db.flowSteps.remove(f.flowStepId);
            db.flowStatuses.removeIf(x -> x.flowStepId.equals(f.flowStepId));
            return ok("Step deleted", null);
        });
        s.on("/api/queueCommon/flowStatusList", r -> ok("OK", page(r, flow(db, ReceiveApi.receive(r)))));
        s.on("/api/queueCommon/flowStatusUpdate", r -> {
            Db.Receive x = ReceiveApi.receive(r, 11);
            Db.FlowStatus st = null;
            for (Db.FlowStatus f : flow(db, x)) if (f.flowStepId.equals(r.s("flowStepId"))) st = f;
            if (st == null) throw fail("No such step");
            String value = r.s("flowStatusValue");
            if (!List.of("pending", "processing", "approved", "rejected").contains(value)) throw fail("Unknown status");
            if (!db.flowStatuses.contains(st)) db.flowStatuses.add(st);
            st.flowStatusValue = value;
            st.flowStatusName = r.has("flowStatusName") ? r.s("flowStatusName") : value;
            st.flowStatusReason = r.s("flowStatusReason");
            st.flowStatusStartTime = value.equals("pending") ? "" : st.flowStatusStartTime.isEmpty() ? now() : st.flowStatusStartTime;
            st.flowStatusEndTime = value.equals("approved") || value.equals("rejected") ? now() : "";
            return ok("Status saved", null);
        });
    }
}
