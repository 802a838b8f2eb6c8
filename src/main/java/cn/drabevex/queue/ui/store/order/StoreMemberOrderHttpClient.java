/*
 * Builds unsent POST requests for the member store-order endpoints: adding, refunding, updating
 * status one at a time or in batch, and paging through a filtered list. Each static method turns
 * null or empty arguments into "", so every key is always in the form. Numeric arguments get a
 * floor value. The method returns the EasyHttpPost with its relative URL and parameters set, and
 * the caller decides how to send it. For example, the list activity chains observeToEasyList and
 * subscribe onto storeOrderList.
 */
package cn.drabevex.queue.ui.store.order;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

public class StoreMemberOrderHttpClient {

    /**
     * Creates an order. A qty below 1 is sent as "1", so qty 0 or -2 becomes "1" while qty 3
     * becomes "3". The request only runs once the caller subscribes to or executes the returned
     * post.
     */
    public static EasyHttpPost storeOrderAdd(EasyActivity activity, String storeId, String uid, String goodsId, String payType, int qty) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        params.put("payType", TextUtils.isEmpty(payType) ? "" : payType);
        // String concatenation turns the int into its decimal text, for example 3 + "" gives "3".
        params.put("qty", qty < 1 ? "1" : qty + "");
        return EasyHttp.post(activity).url("/api/member/storeOrderAdd").params(params);
    }

    /**
     * The refund amount is passed through as text, untouched apart from the empty check, so any
     * formatting is the caller's job.
     */
    public static EasyHttpPost storeOrderRefund(EasyActivity activity, String storeId, String uid, String orderId, String refundPrice) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("orderId", TextUtils.isEmpty(orderId) ? "" : orderId);
        params.put("refundPrice", TextUtils.isEmpty(refundPrice) ? "" : refundPrice);
        return EasyHttp.post(activity).url("/api/member/storeOrderRefund").params(params);
    }

    public static EasyHttpPost storeOrderUpdateStatus(EasyActivity activity, String storeId, String orderId, String status) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("orderId", TextUtils.isEmpty(orderId) ? "" : orderId);
        params.put("status", TextUtils.isEmpty(status) ? "" : status);
        return EasyHttp.post(activity).url("/api/member/storeOrderUpdateStatus").params(params);
    }

    /**
     * The data argument is sent as one opaque string holding the whole batch, and this method does
     * not build or check its contents.
     */
    public static EasyHttpPost storeOrderBatchUpdateStatus(EasyActivity activity, String storeId, String data) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("data", TextUtils.isEmpty(data) ? "" : data);
        return EasyHttp.post(activity).url("/api/member/storeOrderBatchUpdateStatus").params(params);
    }

    /**
     * Every filter is optional because an empty value is sent as "". Only count and page get
     * defaults: a count below 1 becomes "20", and a page below 1 becomes "1". For example, count 0
     * and page 0 request page "1" of "20" rows.
     */
    public static EasyHttpPost storeOrderList(EasyActivity activity, String storeId, String uid, String dayType, String goodsType,
                                              String goodsId, String payType,
                                              String noImport, String unUsed, String renewed, String expired, String archived,
                                              String keyword, String startTime, String endTime, String orderField, String orderAsc,
                                              int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("dayType", TextUtils.isEmpty(dayType) ? "" : dayType);
        params.put("goodsType", TextUtils.isEmpty(goodsType) ? "" : goodsType);
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        params.put("payType", TextUtils.isEmpty(payType) ? "" : payType);
        params.put("noImport", TextUtils.isEmpty(noImport) ? "" : noImport);
        params.put("unUsed", TextUtils.isEmpty(unUsed) ? "" : unUsed);
        params.put("renewed", TextUtils.isEmpty(renewed) ? "" : renewed);
        params.put("expired", TextUtils.isEmpty(expired) ? "" : expired);
        params.put("archived", TextUtils.isEmpty(archived) ? "" : archived);
        params.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);
        params.put("startTime", TextUtils.isEmpty(startTime) ? "" : startTime);
        params.put("endTime", TextUtils.isEmpty(endTime) ? "" : endTime);
        params.put("orderField", TextUtils.isEmpty(orderField) ? "" : orderField);
        params.put("orderAsc", TextUtils.isEmpty(orderAsc) ? "" : orderAsc);
        // Parentheses keep the concatenation inside the false branch of the conditional, so a
        // count of 15 is sent as "15".
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/member/storeOrderList").params(params);
    }
}
