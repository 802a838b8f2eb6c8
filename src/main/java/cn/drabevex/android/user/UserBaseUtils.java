package cn.drabevex.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.util.ConfigUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;

/**
 * The signed-in user, kept in preferences: the user JSON under "user_info" and the token that
 * EasyHttpPost sends under "user_token". Nobody is signed in when no user JSON is stored.
 */
public class UserBaseUtils {

    private static final String KEY_USER = "user_info";
    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_ACCOUNTS = "user_accounts";

    public static UserBase getCurUser(Context context) {
        return getCurUser(context, true);
    }

    /**
     * The stored user, or null when nobody is signed in; then, with goLogin true, the sign-in
     * screen is opened as well.
     */
    public static UserBase getCurUser(Context context, boolean goLogin) {
        String json = PreferencesUtils.get(context, KEY_USER, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return GsonUtils.fromJson(json, UserBase.class);
            } catch (Exception e) {
                // a stored value that does not parse reads as signed out
            }
        }
        if (goLogin) {
            Intent intent = new Intent(context, UserLoginActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return null;
    }

    public static void setCurUser(Context context, UserBase user) {
        PreferencesUtils.set(context, KEY_USER, user == null ? "" : GsonUtils.toJson(user));
    }

    /**
     * Signs out locally: the user and the token are both dropped.
     */
    public static void clearCurUser(Context context) {
        PreferencesUtils.set(context, KEY_USER, "");
        PreferencesUtils.set(context, KEY_TOKEN, "");
    }

    /**
     * Reads a login reply {code, message, data: user + token}. On code 0 with save true the user
     * is stored, and the token too when the reply carries one (a reply without it keeps the
     * stored token).
     */
    public static UserLoginApi.LoginResult parseUserLogin(Context context, JsonObject json, String type, boolean save) {
        UserLoginApi.LoginResult result = new UserLoginApi.LoginResult();
        result.code = GsonUtils.get(json, "code", -1);
        result.message = GsonUtils.get(json, "message", "");
        result.type = type;
        if (result.code == 0 && GsonUtils.hasJsonObject(json, "data")) {
            JsonObject data = GsonUtils.getJsonObject(json, "data");
            result.user = GsonUtils.fromJson(data, UserBase.class);
            if (save) {
                setCurUser(context, result.user);
                if (!TextUtils.isEmpty(GsonUtils.get(data, "token", ""))) {
                    PreferencesUtils.set(context, KEY_TOKEN, GsonUtils.get(data, "token", ""));
                }
            }
        }
        return result;
    }

    public static int getEmployeeType(Context context) {
        UserBase user = getCurUser(context, false);
        return user == null ? 0 : user.getEmployeeType();
    }

    /**
     * Label "user_type_<userType>", user_type_10 when there is none for that type.
     */
    public static int getUserTypeStringId(Context context, UserBase user) {
        return ResourceUtils.getStringId(context, "user_type_" + user.getUserType(), R.string.user_type_10);
    }

    /**
     * Badge "user_type_<userType>", user_type_10 when there is none for that type.
     */
    public static int getUserTypeDrawableId(Context context, UserBase user) {
        return ResourceUtils.getDrawableId(context, "user_type_" + user.getUserType(), R.drawable.user_type_10);
    }

    public static boolean isVip(Context context) {
        return isVip(getCurUser(context, false));
    }

    /**
     * A paid store VIP tier: vipType 20 or more.
     */
    public static boolean isVip(UserBase user) {
        return user != null && user.getVipType() >= 20;
    }

    /**
     * The current user holds tier 21 or above.
     */
    public static boolean isVip21(Context context) {
        UserBase user = getCurUser(context, false);
        return user != null && user.getVipType() >= 21;
    }

    /**
     * Accounts that signed in with a password on this device, oldest first.
     */
    public static List<String> getAccountList(Context context) {
        ArrayList<String> list = GsonUtils.fromJsonArray(PreferencesUtils.get(context, KEY_ACCOUNTS, "[]"), String.class);
        return list == null ? new ArrayList<String>() : list;
    }

    public static String[] getAccountArray(Context context) {
        return getAccountList(context).toArray(new String[0]);
    }

    /**
     * Moves the account to the end of the list (the one the login screen fills in next time).
     */
    public static void saveAccount(Context context, String account) {
        List<String> list = getAccountList(context);
        list.remove(account);
        list.add(account);
        PreferencesUtils.set(context, KEY_ACCOUNTS, GsonUtils.toJson(list));
    }

    // A third-party sign-in is offered only when the app is configured with that platform's app id.

    public static boolean isWeixinEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_weixin_appid"));
    }

    public static boolean isQQEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_qq_appid"));
    }

    public static boolean isQQWebEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_qq_web_appid"));
    }

    public static boolean isSinaEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_sina_appid"));
    }

    public static boolean isFacebookEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_facebook_appid"));
    }

    public static boolean isTwitterEnabled(Context context) {
        return !TextUtils.isEmpty(ConfigUtils.getConfig(context, "social_twitter_appid"));
    }

    /**
     * Huawei ID sign-in needs HMS Core on the device; the HMS SDK of this build stands in for a
     * device without it, so the sign-in is not offered.
     */
    public static boolean isHuaweiEnabled(Context context) {
        return false;
    }

    /**
     * The HMS sign-in service, which exists only where isHuaweiEnabled: never in this build.
     */
    public static HuaweiIdAuthService getHuaweiAuthService(Activity activity) {
        return null;
    }
}
