package cn.drabevex.android.user;

import android.app.Activity;

import androidx.collection.ArrayMap;

import com.google.gson.JsonObject;

import cn.drabevex.easyandroid.http.EasyHttp;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Sign-in requests of the login screen. Each hands the raw reply {code, message, data} to the
 * consumer on the main thread; a failed request arrives as {code: -1, message: the error}.
 * UserBaseUtils.parseUserLogin turns the reply into a LoginResult.
 */
public class UserLoginApi {

    public static class LoginResult {
        public int code;
        public String message;
        /**
         * How the user signed in: "ACCOUNT", "TOKEN", "HUAWEI" or a SHARE_MEDIA name.
         */
        public String type;
        /**
         * Set on success only.
         */
        public UserBase user;
    }

    public static void accountLogin(Activity activity, String account, String pwd, Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("account", "" + account);
        params.put("pwd", "" + pwd);
        post(activity, "/api/user/login", params, consumer);
    }

    /**
     * Signs in again with the stored token.
     */
    public static void tokenLogin(Activity activity, Consumer<JsonObject> consumer) {
        post(activity, "/api/user/tokenLogin", new ArrayMap<String, String>(), consumer);
    }

    public static void socialLogin(Activity activity, String accessToken, String refreshToken, String openId, String unionId,
                                   String userId, String platform, String nickName, String avatarUrl,
                                   String gender, String province, String city, Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("accessToken", "" + accessToken);
        params.put("refreshToken", "" + refreshToken);
        params.put("openId", "" + openId);
        params.put("unionId", "" + unionId);
        params.put("userId", "" + userId);
        params.put("platform", "" + platform);
        params.put("nickName", "" + nickName);
        params.put("avatarUrl", "" + avatarUrl);
        params.put("gender", "" + gender);
        params.put("province", "" + province);
        params.put("city", "" + city);
        post(activity, "/api/user/socialLogin", params, consumer);
    }

    static void post(Activity activity, String path, ArrayMap<String, String> params, final Consumer<JsonObject> consumer) {
        EasyHttp.post(activity).url(path).params(params).observeToJson().subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                consumer.accept(errorReply(throwable));
            }
        });
    }

    static JsonObject errorReply(Throwable throwable) {
        JsonObject json = new JsonObject();
        json.addProperty("code", -1);
        json.addProperty("message", "" + throwable.getMessage());
        return json;
    }
}
