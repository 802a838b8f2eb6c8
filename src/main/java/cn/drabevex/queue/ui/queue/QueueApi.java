/*
 * Builds POST requests for the queue endpoints. Each static method puts string parameters into an
 * ArrayMap and returns the request set up with EasyHttp.post(activity), a relative URL and those
 * parameters; sending it and reading the reply is left to the caller. Text inputs that are null or
 * empty go out as "", so every key is always present, and paging values below 1 fall back to fixed
 * defaults. The methods share no state: only addQueue reads stored shop data, through ShopPrefs.
 */
package cn.drabevex.queue.ui.queue;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.queue.ui.shop.ShopPrefs;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.EasyHttpPost;

public class QueueApi {

    public static EasyHttpPost getQueueList(EasyActivity activity, String shopId, String queueType, int count, int page) {
        ArrayMap<String, String> postParams = new ArrayMap<>();
        postParams.put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        // isValid is "1" only when queueType equals "1" exactly. Any other value, including null
        // or "2", sends "".
        postParams.put("isValid", TextUtils.equals(queueType, "1") ? "1" : "");
        // A count below 1 falls back to a page size of 20. For example, 0 or -3 sends "20" and 5
        // sends "5".
        postParams.put("count", count < 1 ? "20" : "" + count);
        // Pages start at 1, so 0 or a negative page sends "1".
        postParams.put("page", page < 1 ? "1" : "" + page);

        return EasyHttp.post(activity).url("/api/queueCommon/queueList").params(postParams);
    }

    public static EasyHttpPost addQueue(EasyActivity activity, String queueName, String queueLogo, String queueDesc, String numberStart, String numberPrefix, String startTime, String endTime, String createWeek, String averageQueueTime, String limitPeopleQty) {

        ArrayMap<String, String> postParams = new ArrayMap<>();
        // Unlike getQueueList, the shop id comes from ShopPrefs rather than from the caller. It
        // also skips the empty check, so whatever ShopPrefs returns is put into the map as is.
        postParams.put("shopId", ShopPrefs.getId(activity));
        postParams.put("queueName", TextUtils.isEmpty(queueName) ? "" : queueName);
        postParams.put("queueLogo", TextUtils.isEmpty(queueLogo) ? "" : queueLogo);
        postParams.put("queueDesc", TextUtils.isEmpty(queueDesc) ? "" : queueDesc);
        postParams.put("numberStart", TextUtils.isEmpty(numberStart) ? "" : numberStart);
        postParams.put("numberPrefix", TextUtils.isEmpty(numberPrefix) ? "" : numberPrefix);
        postParams.put("startTime", TextUtils.isEmpty(startTime) ? "" : startTime);
        postParams.put("endTime", TextUtils.isEmpty(endTime) ? "" : endTime);
        postParams.put("createWeek", TextUtils.isEmpty(createWeek) ? "" : createWeek);
        postParams.put("averageQueueTime", TextUtils.isEmpty(averageQueueTime) ? "" : averageQueueTime);
        postParams.put("limitPeopleQty", TextUtils.isEmpty(limitPeopleQty) ? "" : limitPeopleQty);

        return EasyHttp.post(activity).url("/api/queueCommon/queueAdd").params(postParams);
    }

    /**
     * Sends the same fields as addQueue, but names the queue to change with queueId instead of
     * sending a shopId.
     */
    public static EasyHttpPost updateQueue(EasyActivity activity, String queueId, String queueName, String queueLogo, String queueDesc, String numberStart, String numberPrefix, String startTime, String endTime, String createWeek, String averageQueueTime, String limitPeopleQty) {

        ArrayMap<String, String> postParams = new ArrayMap<>();
        postParams.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        postParams.put("queueName", TextUtils.isEmpty(queueName) ? "" : queueName);
        postParams.put("queueLogo", TextUtils.isEmpty(queueLogo) ? "" : queueLogo);
        postParams.put("queueDesc", TextUtils.isEmpty(queueDesc) ? "" : queueDesc);
        postParams.put("numberStart", TextUtils.isEmpty(numberStart) ? "" : numberStart);
        postParams.put("numberPrefix", TextUtils.isEmpty(numberPrefix) ? "" : numberPrefix);
        postParams.put("startTime", TextUtils.isEmpty(startTime) ? "" : startTime);
        postParams.put("endTime", TextUtils.isEmpty(endTime) ? "" : endTime);
        postParams.put("createWeek", TextUtils.isEmpty(createWeek) ? "" : createWeek);
        postParams.put("averageQueueTime", TextUtils.isEmpty(averageQueueTime) ? "" : averageQueueTime);
        postParams.put("limitPeopleQty", TextUtils.isEmpty(limitPeopleQty) ? "" : limitPeopleQty);

        return EasyHttp.post(activity).url("/api/queueCommon/queueUpdate").params(postParams);
    }

    public static EasyHttpPost getQueueDetail(EasyActivity activity, String queueId, int count, int page) {
        ArrayMap<String, String> postParams = new ArrayMap<>();
        postParams.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        // Uses the same paging defaults as getQueueList: a count below 1 becomes 20 and a page
        // below 1 becomes 1.
        postParams.put("count", count < 1 ? "20" : "" + count);
        postParams.put("page", page < 1 ? "1" : "" + page);

        return EasyHttp.post(activity).url("/api/queueCommon/queueDetail").params(postParams);
    }

    public static EasyHttpPost disbandQueue(EasyActivity activity, String queueId,String disbandType) {
        ArrayMap<String, String> postParams = new ArrayMap<>();
        postParams.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        // disbandType is passed through unchanged; only null or empty is mapped to "".
        postParams.put("disbandType", TextUtils.isEmpty(disbandType) ? "" : disbandType);

        return EasyHttp.post(activity).url("/api/queueCommon/queueDisband").params(postParams);
    }
}
