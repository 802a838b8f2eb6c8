// Part of the replacement queue server (stand-in for the maker's server): the in-memory records. Public so that tests
// can read what the server holds and, in test code only, mark an owner paid (User.vipType, Store.storeExpireTime).
package queueserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Db {
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();          // token -> userId
    public final Map<String, String> pins = new HashMap<>();            // phone -> last SMS pin
    public final Map<String, Store> stores = new LinkedHashMap<>();
    public final Map<String, Employee> employees = new LinkedHashMap<>();
    public final List<Block> blocks = new ArrayList<>();
    public final Map<String, Queue> queues = new LinkedHashMap<>();
    public final Map<String, Receive> receives = new LinkedHashMap<>();
    public final Map<String, FlowStep> flowSteps = new LinkedHashMap<>();
    public final List<FlowStatus> flowStatuses = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Tts> ttsPhrases = new ArrayList<>();
    public final List<PrinterSetting> printerSettings = new ArrayList<>();
    public final List<Printer> printers = new ArrayList<>();
    public final List<PrintJob> printJobs = new ArrayList<>();
    public final Map<String, Member> members = new LinkedHashMap<>();   // storeId:userId -> member
    public final Map<String, Goods> goods = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final Map<String, Reduce> reduces = new LinkedHashMap<>();
    public final List<Renew> renews = new ArrayList<>();
    public final Map<String, VipGoods> vipGoods = new LinkedHashMap<>();
    public final Map<String, VipOrder> vipOrders = new LinkedHashMap<>();
    public final Map<String, VipCode> vipCodes = new LinkedHashMap<>(); // none unless a test puts them here
    public final List<Notice> outbox = new ArrayList<>();               // SMS and WeChat notices
    public final Map<String, Upload> files = new LinkedHashMap<>();     // served under /files/<name>
    public final List<Feedback> feedback = new ArrayList<>();
    public final List<Help> helps = new ArrayList<>();
    public final Map<String, String> stateCodes = new LinkedHashMap<>(); // big-screen code -> "type=store&value=<id>"
    public final List<SnapCall> snapCalls = new ArrayList<>();

    private int seq = 1000;

    public synchronized String nextId() {
        do ++seq; while (stores.containsKey(String.valueOf(seq)));  // 2005 is the sample store's
        return String.valueOf(seq);
    }

    Db() {
        helps.add(new Help("1", "Taking a number", "Open a store's page, choose a queue and tap Take number. Your number and the people ahead of you show on the home page."));
        helps.add(new Help("2", "Calling numbers", "In employee mode open Call, pick a queue and tap Call next. Each call is announced by voice."));
        helps.add(new Help("3", "Employees", "The owner adds employees by their user id or phone and gives each a role."));
        helps.add(new Help("4", "Ticket printers", "Bluetooth ticket printers that take ESC/POS commands (58 mm paper) pair with the phone and print on it. "
                + "Cloud printers (spyun, xpyun, feieyun, dqyun) are added by their SN and key; the server sends them each ticket."));
        // the sample store that the queue-style preview shows to a user with no store yet; no user owns it
        Store sample = new Store();
        sample.storeId = "2005";
        sample.createUserId = "0";
        sample.storeName = "Sample Store";
        stores.put(sample.storeId, sample);
        QueueApi.newQueue(this, sample, "0", "Tables", "A");
        QueueApi.newQueue(this, sample, "0", "Takeaway", "B");
        vipGoods.put("v1", new VipGoods("v1", "queue_vip", "Store VIP, 1 year", 30, "20", 365, 0));
        vipGoods.put("v2", new VipGoods("v2", "queue_vip", "Store VIP plus, 1 year", 50, "22", 365, 0));
        vipGoods.put("c1", new VipGoods("c1", "queue_combo", "100 SMS", 10, "0", 0, 100));
        vipGoods.put("c2", new VipGoods("c2", "queue_combo", "500 SMS", 45, "0", 0, 500));
    }

    User userByToken(String token) {
        return token == null ? null : users.get(tokens.get(token));
    }

    String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.userId);
        return t;
    }

    User user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The user's role in the store: 14 for the owner, the employee type (10-14) for staff, 0 for anyone else. */
    int role(Store s, User u) {
        if (s == null || u == null) return 0;
        if (u.userId.equals(s.createUserId)) return 14;
        Employee e = employee(s.storeId, u.userId);
        return e == null ? 0 : Integer.parseInt(e.employeeType);
    }

    Employee employee(String storeId, String userId) {
        for (Employee e : employees.values()) if (e.storeId.equals(storeId) && userId.equals(e.userId)) return e;
        return null;
    }

    boolean blocked(String storeId, String userId) {
        for (Block b : blocks) if (b.storeId.equals(storeId) && b.value.equals(userId)) return true;
        return false;
    }

    public static class User {
        public String userId, nickName = "", avatar = "", phone = "";
        public int userType, vipType, vipComboTimes, vipComboTimesLeft;
        public String referrerCode = "", createTime = QueueServer.now();
        public transient String pwd = "";
    }

    public static class Store {
        public String storeId, createUserId, storeName = "", storeLogo = "", storeLogoSmall = "", storeDesc = "", storeQrcode = "";
        public String storeStartHour = "", storeEndHour = "", storeExpireTime = "", storeLicense = "", businessLicense = "";
        public String category = "", province = "", city = "", district = "", address = "", phone = "";
        public double latitude = -1, longitude = -1;
        public int state = 1;
        public String queueScene = "", queueStyle = "general1", queueReceiveCross = "0";
        public String voice = "", speaker = "baidu_0", speakerName = "Standard female";
        public int spd = 5, pit = 5, vol = 5, rpt = 0, dingdong = 1;
        public String wifiSsid = "", wifiPwd = "";
        public String dapingStyle = "general1", dapingTextColor = "#FFFFFF", dapingBackgroundColor = "#1565C0", dapingHideName = "0";
        public String createTime = QueueServer.now(), updateTime = QueueServer.now();
    }

    public static class Employee {
        public String employeeId, storeId, userId = "", employeePhone = "", employeeType = "11", state = "1", appPackage = "";
        public String createTime = QueueServer.now(), updateTime = QueueServer.now();
    }

    public static class Block {
        public String storeId, value, createAt = QueueServer.now(), expireAt = "";
    }

    public static class Queue {
        public String queueId, storeId, userId, queueName = "", queueLogo = "", queueLogoSmall = "", queueDesc = "", queueProject = "";
        public int queueState = 1, workingState = 0, workingTimeMinute = 0, onlineState = 1, limitPeopleQty = 0;
        public String workingTime = "", workingNumber = "";
        public String startHour = "08:00", endHour = "22:00", locationFence = "-1", useNickName = "0", usePhone = "0", resetHour = "00:00";
        public String receiveMultiple = "0", receiveByCustomer = "1", smsOnCalling = "0", smsOnWaiting = "0", workDay = "";
        public String numberPrefix = "", numberStart = "1", numberZerofill = "3", numberReceiveIndex = "", numberCallIndex = "";
        public String averageQueueTime = "3", averageQueueTimeSecond = "", serialNumber = "1";
        public String dapingStyle = "", dapingTextColor = "", dapingBackgroundColor = "", dapingHideName = "", voice = "";
        public String createTime = QueueServer.now(), updateTime = QueueServer.now();
        public transient String lastReset = QueueServer.now();
    }

    public static class Receive {
        public String receiveId, queueId, storeId, userId = "0", receiveType = "1";
        public String queuingSerialNumber, queuingNumber, queuingNumber0, queuingNumber1, code = "";
        public int queuingRank, receiveState = 1;
        public String queuingRankTag = "", queuingNickName = "", queuingPhone = "", queuingProject = "", queuingRemark = "";
        public String createTime = QueueServer.now(), callTime = "", processingTitle = "Taken", processingTime = QueueServer.now(), updateTime = QueueServer.now();
    }

    public static class FlowStep {
        public String flowStepId, flowStepName, queueId;
    }

    public static class FlowStatus {
        public String queueId, receiveId, flowStepId, flowStepName, flowStatusValue = "pending", flowStatusName = "Pending";
        public String flowStatusReason = "", flowStatusStartTime = "", flowStatusEndTime = "";
        public int flowStatusCurrent;
    }

    public static class Category {
        public String categoryId, userId, categoryType, categoryName, categoryDesc = "", categoryImage = "", createTime = QueueServer.now();
    }

    public static class Tts {
        public String userId, voice, speaker;
        public int spd, pit, vol;
        public String createTime = QueueServer.now();
    }

    /** Settings of one printer type, per store (cloud printers) or per user (Bluetooth printers). */
    public static class PrinterSetting {
        public String ownerId, type, typeName;
        public List<Map<String, String>> contentSetting = new ArrayList<>();
        public int cutType = 0, paperWidth = 58, printTimes = 1;
        public String printWhenUserTake = "0";
    }

    /** A bound printer: cloud (printerSn) of a store or Bluetooth (deviceId) of a user. */
    public static class Printer {
        public String ownerId, type, printerBrand = "", printerSn = "", printerKey = "", name = "";
        public String deviceId = "", serviceId = "", characteristicId = "", createTime = QueueServer.now();
    }

    public static class PrintJob {
        public String storeId, printerBrand, printerSn, content, createTime = QueueServer.now();
    }

    public static class Member {
        public String storeId, userId, nickName = "", avatar = "", phone = "", gender = "0", birthday = "", remark = "";
        public String createAt = QueueServer.now();
    }

    public static class Goods {
        public String goodsId, storeId, goodsName = "", goodsSubname = "", goodsLogo = "", goodsType = "normal", goodsDesc = "";
        public int comboTimes;
        public String comboValidUnit = "", buyNotice = "", renewNotice = "", storeIds = "";
        public double giveMoney, originalPrice, salePrice;
        public int state = 1;
        public String createTime = QueueServer.now();
    }

    public static class Order {
        public String orderId, orderPrefix = "SO", storeId, userId, createUserId, goodsId, goodsName, goodsType;
        public int comboTimes, comboTimesLeft, comboTimesImport;
        public String comboTimesExpireAt = "", comboValidUnit = "", payType, payPrice, payAt = QueueServer.now();
        public double rechargeMoney, rechargeMoneyLeft, rechargeMoneyImport;
        public int status = 1;                       // 1 active, 2 archived, 3 refunded
        public int renewTimes;
        public String memo = "", memoPic = "", createAt = QueueServer.now(), updateAt = QueueServer.now();
    }

    public static class Reduce {
        public String reduceId, orderId, storeId, userId, createUserId;
        public int reduceTimes = 1, comboTimesLeft;
        public double realMoney, reduceMoney;
        public String reduceAt = QueueServer.now(), createAt = QueueServer.now();
    }

    public static class Renew {
        public String orderId, storeId, userId, createUserId, renewUnit, renewNotice = "", renewAt = QueueServer.now();
    }

    public static class VipGoods {
        public String goodsId, goodsType, goodsName;
        public double salePrice;
        public String vipType, productId, basePlanId = "";
        public int days, comboTimes;
        public List<Map<String, String>> content = new ArrayList<>();

        VipGoods(String id, String type, String name, double price, String vipType, int days, int comboTimes) {
            goodsId = id;
            goodsType = type;
            goodsName = name;
            salePrice = price;
            this.vipType = vipType;
            this.days = days;
            this.comboTimes = comboTimes;
            productId = "queue." + id;
            if (days > 0) content.add(Map.of("title", days + " days", "desc", "Store VIP for " + days + " days per store", "color", "#FF8F00", "icon", ""));
            if (comboTimes > 0) content.add(Map.of("title", comboTimes + " SMS", "desc", comboTimes + " SMS notices to customers", "color", "#2E7D32", "icon", ""));
        }
    }

    public static class VipOrder {
        public String orderId, orderPrefix = "VIP", userId, goodsId, payStoreIds = "", referrerCode = "", subject, body, payPrice;
        public int goodsNum = 1, paid = 0;           // unpaid until the billing side pays it
        public String createTime = QueueServer.now();
    }

    /** A VIP code: vipType/days extend the stores it is used for, comboTimes adds SMS to the user. */
    public static class VipCode {
        public String vipCode, vipType = "20", usedBy = "", usedAt = "";
        public int days, comboTimes;
    }

    public static class Notice {
        public String kind, to, text, storeId = "", receiveId = "", createTime = QueueServer.now();

        Notice(String kind, String to, String text) {
            this.kind = kind;
            this.to = to;
            this.text = text;
        }
    }

    public static class Upload {
        public String name, type;
        public byte[] bytes;
    }

    public static class Feedback {
        public String feedbackId, storeId, userId, nickName = "", avatar = "", title = "", tag = "", content = "", phone = "";
        public String createTime = QueueServer.now();
    }

    public static class Help {
        public String id, title, content;

        Help(String id, String title, String content) {
            this.id = id;
            this.title = title;
            this.content = content;
        }
    }

    public static class SnapCall {
        public String storeId, voiceString, createTime = QueueServer.now();
    }
}
