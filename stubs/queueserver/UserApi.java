// Part of the replacement queue server (stand-in for the maker's server): accounts, sign-in and the user profile.
package queueserver;

import com.google.gson.JsonObject;

import java.util.Random;

import static queueserver.QueueServer.GSON;
import static queueserver.QueueServer.fail;
import static queueserver.QueueServer.ok;

class UserApi {
    private static final Random RANDOM = new Random();
    static final int REFERRER_DISCOUNT = 10; // percent off a VIP order bought with another user's referrer code

    static JsonObject userJson(Db.User u) {
        return u == null ? null : GSON.toJsonTree(u).getAsJsonObject();
    }

    static QueueServer.Reply login(Db db, Db.User u, String token, String message) {
        JsonObject o = userJson(u);
        o.addProperty("token", token != null ? token : db.newToken(u));
        return ok(message, o);
    }

    static Db.User byAccount(Db db, String account) {
        for (Db.User u : db.users.values()) if (account.equals(u.phone) || account.equals(u.userId)) return u;
        return null;
    }

    static Db.User byReferrerCode(Db db, String code) {
        for (Db.User u : db.users.values()) if (u.referrerCode.equals(code)) return u;
        return null;
    }

    static void checkPin(Db db, String phone, String pin) {
        if (pin.isEmpty() || !pin.equals(db.pins.get(phone))) throw fail("Wrong verification code");
        db.pins.remove(phone);
    }

    static void checkPwd(String pwd) {
        if (pwd.length() < 8) throw fail("The password needs at least 8 characters");
    }

    static void register(QueueServer s) {
        Db db = s.db;
        s.on("/api/user/login", r -> {
            Db.User u = byAccount(db, r.s("account"));
            if (u == null || !u.pwd.equals(r.s("pwd"))) throw fail("Wrong account or password");
            return login(db, u, null, "Signed in");
        });
        s.on("/api/user/tokenLogin", r -> login(db, r.me(), r.token, "Signed in"));
        s.on("/api/user/socialLogin", r -> {
            throw fail("Third-party sign-in is not available, please sign in with your phone and password");
        });
        s.on("/api/user/pinGet", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty()) throw fail("Please enter your phone number");
            // pinType 4 resets a password, so that phone must have an account; any other type signs up, so it must not
            boolean known = byAccount(db, phone) != null;
            if (r.s("pinType").equals("4") && !known) throw fail("No account uses this phone number");
            if (!r.s("pinType").equals("4") && known) throw fail("This phone number is already registered");
            String pin = String.format("%06d", RANDOM.nextInt(1000000));
            db.pins.put(phone, pin);
            db.outbox.add(new Db.Notice("sms", phone, "Your verification code is " + pin));
            return ok("The code has been sent", null);
        });
        s.on("/api/user/register", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty()) throw fail("Please enter your phone number");
            if (byAccount(db, phone) != null) throw fail("This phone number is already registered");
            checkPin(db, phone, r.s("pin"));
            checkPwd(r.s("pwd"));
            Db.User u = new Db.User();
            u.userId = db.nextId();
            u.phone = phone;
            u.pwd = r.s("pwd");
            u.nickName = r.has("nickName") ? r.s("nickName") : "User " + u.userId;
            u.referrerCode = "R" + u.userId;
            db.users.put(u.userId, u);
            return login(db, u, null, "Signed up");
        });
        s.on("/api/user/userlpwdRest", r -> {
            Db.User u = byAccount(db, r.s("phone"));
            if (u == null) throw fail("No account uses this phone number");
            checkPin(db, u.phone, r.s("pin"));
            checkPwd(r.s("newPwd"));
            u.pwd = r.s("newPwd");
            return login(db, u, null, "Password reset");
        });
        s.on("/api/user/userlpwdUpdate", r -> {
            Db.User u = r.me();
            if (!u.pwd.equals(r.s("oldPwd"))) throw fail("The old password is wrong");
            checkPwd(r.s("newPwd"));
            u.pwd = r.s("newPwd");
            return ok("Password changed", null);
        });
        s.on("/api/user/userGet", r -> {
            r.me();
            Db.User u = byAccount(db, r.s("keyword"));
            if (u == null) throw fail("No user found");
            return ok("OK", userJson(u));
        });
        s.on("/api/user/userInfoUpdate", r -> {
            Db.User u = r.me();
            if (r.has("nickName")) u.nickName = r.s("nickName");
            if (r.has("avatar")) u.avatar = r.s("avatar");
            return ok("Saved", userJson(u));
        });
        s.on("/api/user/userReferrerBenefit", r -> {
            Db.User u = r.me();
            Db.User referrer = byReferrerCode(db, r.s("referrerCode"));
            if (referrer == null || referrer == u) throw fail("This referrer code is not valid");
            return ok("OK", referrerJson(referrer));
        });
        s.on("/api/user/referrerInfo", r -> {
            JsonObject o = referrerJson(r.me());
            int referred = 0;
            for (Db.VipOrder v : db.vipOrders.values()) if (v.referrerCode.equals(r.me().referrerCode)) referred++;
            o.addProperty("referrerOrderQty", referred);
            return ok("OK", o);
        });
    }

    static JsonObject referrerJson(Db.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("referrerCode", u.referrerCode);
        o.addProperty("referrerDiscountRate", REFERRER_DISCOUNT);
        o.addProperty("referrerDiscountDesc", REFERRER_DISCOUNT + "% off with a referrer code");
        return o;
    }
}
