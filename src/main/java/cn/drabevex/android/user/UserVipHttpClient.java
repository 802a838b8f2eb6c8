package cn.drabevex.android.user;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.JsonObject;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * VIP goods and orders. Both send the device params, signed, and hand the raw reply to the
 * consumer on the main thread; a failed request arrives as {code: -1, message}.
 */
public class UserVipHttpClient {

    /**
     * Goods of one type (e.g. "queue_combo"): data [goods], extra.userInfo.
     */
    public static void vipUserGoodsList(EasyActivity activity, String goodsType, Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = UserBaseHttpClient.getDeviceParams(activity);
        params.put("goodsType", TextUtils.isEmpty(goodsType) ? "" : goodsType);
        params.put("payGoodsType", TextUtils.isEmpty(goodsType) ? "" : goodsType);
        post(activity, "/api/user/vipUserGoodsList", params, consumer);
    }

    /**
     * Creates an unpaid order: data {orderPrefix, orderId, subject, body, payPrice} for PayActivity.
     */
    public static void vipUserOrderAdd(EasyActivity activity, String payGoodsId, String payGoodsNum, String productId,
                                       String basePlanId, String referrerCode, Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = UserBaseHttpClient.getDeviceParams(activity);
        params.put("payGoodsId", TextUtils.isEmpty(payGoodsId) ? "" : payGoodsId);
        params.put("payGoodsNum", TextUtils.isEmpty(payGoodsNum) ? "" : payGoodsNum);
        params.put("productId", TextUtils.isEmpty(productId) ? "" : productId);
        params.put("basePlanId", TextUtils.isEmpty(basePlanId) ? "" : basePlanId);
        params.put("referrerCode", TextUtils.isEmpty(referrerCode) ? "" : referrerCode);
        params.put("userPackage", activity.getString(R.string.user_package));
        post(activity, "/api/user/vipUserOrderAdd", params, consumer);
    }

    private static void post(EasyActivity activity, String path, ArrayMap<String, String> params, final Consumer<JsonObject> consumer) {
        EasyHttp.post(activity).url(path).params(params).cacheTime(0)
                .sign(true).timestamp(true).nonce(true).encrypt(true)
                .observeToJson().subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        consumer.accept(UserLoginApi.errorReply(throwable));
                    }
                });
    }
}
