/*
 * Builds POST requests for the queue calling endpoints. Each method puts its fields into a string
 * map, replacing a null or empty id with "" and a count or page below 1 with 20 or 1. It returns
 * the request without running it, so callers choose how to observe and subscribe.
 */
package cn.drabevex.queue.ui.call;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.queue.ui.store.StoreUtils;

public class CallHttpClient {

    /***
     * 队列叫号列表
     */
    public static EasyHttpPost queueCallList(EasyActivity activity, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // The store comes from the saved current store, not from a caller argument.
        params.put("storeId", StoreUtils.getStoreId(activity));
        // Example: count 0 sends "20", count 15 sends "15", and page -3 sends "1".
        params.put("count", count < 1 ? "20" : count + "");
        params.put("page", page < 1 ? "1" : page + "");
        return EasyHttp.post(activity).url("/api/queueCommon/queueCallList").params(params);
    }

    /***
     * 队列快速叫号
     */
    public static EasyHttpPost queueCallFast(EasyActivity activity, String queueId, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", StoreUtils.getStoreId(activity));
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("count", count < 1 ? "20" : count + "");
        params.put("page", page < 1 ? "1" : page + "");
        return EasyHttp.post(activity).url("/api/queueCommon/queueCallFast").params(params);
    }

    /***
     * 待叫号排队列表
     */
    public static EasyHttpPost queueCallDetail(EasyActivity activity, String queueId, int count, int page) {
        // Unlike the list and fast-call requests, this one sends no storeId, only the queue.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("count", count < 1 ? "20" : count + "");
        params.put("page", page < 1 ? "1" : page + "");
        return EasyHttp.post(activity).url("/api/queueCommon/queueCallDetail").params(params);
    }

    /***
     * 叫号
     */
    public static EasyHttpPost queueCall(EasyActivity activity, String queueId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Sends only the queue id, with no paging fields.
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        return EasyHttp.post(activity).url("/api/queueCommon/queueCall").params(params);
    }

    /***
     * 修改叫号状态
     */
    public static EasyHttpPost queueCallingUpdate(EasyActivity activity, String receiveId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // The record is identified by receiveId alone; null becomes "".
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        return EasyHttp.post(activity).url("/api/queueCommon/queueCallingUpdate").params(params);
    }
}
