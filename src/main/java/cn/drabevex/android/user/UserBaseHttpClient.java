package cn.drabevex.android.user;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.JsonObject;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

/**
 * User requests. Builders return the unsent request; null or empty arguments are sent as "".
 */
public class UserBaseHttpClient {

    /**
     * Describes the device and app; signed requests (VIP orders, codes) start from this map.
     */
    public static ArrayMap<String, String> getDeviceParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("platform", "android");
        params.put("osVersion", "" + Build.VERSION.RELEASE);
        params.put("deviceModel", "" + Build.MODEL);
        params.put("appPackage", context.getPackageName());
        return params;
    }

    /**
     * Signs in again with the stored token and stores the user it returns. Delivers the raw reply
     * on the main thread and never errors: a failed request arrives as {code: -1, message}.
     */
    public static Observable<JsonObject> tokenLogin(final EasyActivity activity) {
        return EasyHttp.post(activity).url("/api/user/tokenLogin").observeToJson()
                .map(new Function<JsonObject, JsonObject>() {
                    @Override
                    public JsonObject apply(JsonObject json) {
                        UserBaseUtils.parseUserLogin(activity, json, "TOKEN", true);
                        return json;
                    }
                })
                .onErrorReturn(new Function<Throwable, JsonObject>() {
                    @Override
                    public JsonObject apply(Throwable throwable) {
                        return UserLoginApi.errorReply(throwable);
                    }
                });
    }

    /**
     * Finds one user by user id or phone.
     */
    public static EasyHttpPost userGet(EasyActivity activity, String keyword) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);
        return EasyHttp.post(activity).url("/api/user/userGet").params(params);
    }

    /**
     * Checks a referrer code for a VIP goods item: data {referrerCode, referrerDiscountRate,
     * referrerDiscountDesc}.
     */
    public static EasyHttpPost userReferrerBenefit(EasyActivity activity, String goodsId, String referrerCode) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        params.put("referrerCode", TextUtils.isEmpty(referrerCode) ? "" : referrerCode);
        return EasyHttp.post(activity).url("/api/user/userReferrerBenefit").params(params);
    }
}
