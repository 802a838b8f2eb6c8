/*
 * Builds POST requests for the receive endpoints under /api/queueCommon, with one static factory
 * per endpoint. Each method fills a fresh ArrayMap with string parameters, passes it to
 * EasyHttp.post(activity) along with the endpoint URL, and returns the resulting EasyHttpPost to
 * the caller. String arguments that are null or empty are sent as "", so every key is present in
 * every request, and int arguments are sent as decimal text. The three list methods also clamp the
 * paging values and reduce the serial-number filter to "1" or "0".
 */
package cn.drabevex.queue.ui.receive;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

/**
 * Holds no state; the static methods share only the same parameter-normalizing pattern.
 */
public class ReceiveHttpClient {

    /**
     * Creates a receive for queueId with the given queuing details; receiveType and forceReceive
     * are sent unchecked, so a value such as -1 becomes "-1".
     */
    public static EasyHttpPost receive(EasyActivity activity, String queueId, String queuingNickName, String queuingPhone, String queuingProject, int receiveType, int forceReceive) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // TextUtils.isEmpty treats null as empty, so a null queueId is sent as "" rather than
        // being left out or becoming "null".
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("queuingNickName", TextUtils.isEmpty(queuingNickName) ? "" : queuingNickName);
        params.put("queuingPhone", TextUtils.isEmpty(queuingPhone) ? "" : queuingPhone);
        params.put("queuingProject", TextUtils.isEmpty(queuingProject) ? "" : queuingProject);
        // Concatenating with "" turns the int into its decimal text, so 3 becomes "3".
        params.put("receiveType", receiveType + "");
        params.put("forceReceive", forceReceive + "");
        return EasyHttp.post(activity).url("/api/queueCommon/receive").params(params);
    }

    /**
     * Requests one receive's details by receiveId, passing receiveUserUpdate through as text.
     */
    public static EasyHttpPost receiveDetail(EasyActivity activity, String receiveId, int receiveUserUpdate) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        params.put("receiveUserUpdate", receiveUserUpdate + "");
        return EasyHttp.post(activity).url("/api/queueCommon/receiveDetail").params(params);
    }

    /**
     * Sends the edited queuing fields for receiveId; a field cleared on the client is sent as "",
     * not as an absent key.
     */
    public static EasyHttpPost receiveEdit(EasyActivity activity, String receiveId, String queuingProject, String queuingNickName, String queuingPhone, String queuingRemark) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        params.put("queuingProject", TextUtils.isEmpty(queuingProject) ? "" : queuingProject);
        params.put("queuingNickName", TextUtils.isEmpty(queuingNickName) ? "" : queuingNickName);
        params.put("queuingPhone", TextUtils.isEmpty(queuingPhone) ? "" : queuingPhone);
        params.put("queuingRemark", TextUtils.isEmpty(queuingRemark) ? "" : queuingRemark);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveEdit").params(params);
    }

    /**
     * Posts a new receiveState for receiveId; the state is a string here, so the caller supplies
     * its text form.
     */
    public static EasyHttpPost receiveUpdate(EasyActivity activity, String receiveId, String receiveState) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveUpdate").params(params);
    }

    /**
     * Cancels the receive identified by receiveId; an empty ID is still posted, as "".
     */
    public static EasyHttpPost receiveCancel(EasyActivity activity, String receiveId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveCancel").params(params);
    }

    /**
     * Takes the same parameters as receiveUpdate but posts them to the receiveReduce endpoint.
     */
    public static EasyHttpPost receiveReduce(EasyActivity activity, String receiveId, String receiveState) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveReduce").params(params);
    }

    /**
     * Posts a rank, rank tag and state for receiveId, each defaulting to "" when null or empty.
     */
    public static EasyHttpPost receiveRankInsert(EasyActivity activity, String receiveId, String receiveRank, String receiveRankTag, String receiveState) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        params.put("receiveRank", TextUtils.isEmpty(receiveRank) ? "" : receiveRank);
        params.put("receiveRankTag", TextUtils.isEmpty(receiveRankTag) ? "" : receiveRankTag);
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveRankInsert").params(params);
    }

    /**
     * Lists a store's receives one page at a time, filtered by date range, queue, keyword, day
     * type, receive type and state.
     */
    public static EasyHttpPost receiveListByStore(EasyActivity activity, String storeId, String startDate, String endDate, String queueId, String serialNumberFilter, String keyword, String dayType, String receiveType, String receiveState, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("startDate", TextUtils.isEmpty(startDate) ? "" : startDate);
        params.put("endDate", TextUtils.isEmpty(endDate) ? "" : endDate);
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        // Only the exact string "1" turns the filter on; null, "", "0", "true" and " 1" all send
        // "0".
        params.put("serialNumberFilter", TextUtils.equals(serialNumberFilter, "1") ? "1" : "0");
        params.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);
        params.put("dayType", TextUtils.isEmpty(dayType) ? "" : dayType);
        params.put("receiveType", TextUtils.isEmpty(receiveType) ? "" : receiveType);
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        // A count of 0 or less falls back to 20 items per page, while 15 stays "15".
        params.put("count", count < 1 ? "20" : (count + ""));
        // Pages start at 1, so page 0 or -2 is sent as "1" while page 4 stays "4".
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/queueCommon/receiveListByStore").params(params);
    }

    /**
     * Uses the same filter and paging rules as receiveListByStore, but is scoped to one queue and
     * an optional userId, with no store or date range.
     */
    public static EasyHttpPost receiveListByQueue(EasyActivity activity, String queueId, String serialNumberFilter, String keyword, String userId, String dayType, String receiveType, String receiveState, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("serialNumberFilter", TextUtils.equals(serialNumberFilter, "1") ? "1" : "0");
        params.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);
        params.put("userId", TextUtils.isEmpty(userId) ? "" : userId);
        params.put("dayType", TextUtils.isEmpty(dayType) ? "" : dayType);
        params.put("receiveType", TextUtils.isEmpty(receiveType) ? "" : receiveType);
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/queueCommon/receiveListByQueue").params(params);
    }

    /**
     * Filters by state only and applies the same count and page defaults; no user ID is sent.
     */
    public static EasyHttpPost receiveListByUser(EasyActivity activity, String receiveState, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveState", TextUtils.isEmpty(receiveState) ? "" : receiveState);
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/queueCommon/receiveListByUser").params(params);
    }

    /**
     * Posts receiveId to the receiveQRCode endpoint.
     */
    public static EasyHttpPost receiveQRCode(EasyActivity activity, String receiveId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("receiveId", TextUtils.isEmpty(receiveId) ? "" : receiveId);
        return EasyHttp.post(activity).url("/api/queueCommon/receiveQRCode").params(params);
    }

}
