/*
 * Builds POST requests for the queue endpoints of the server API. Each static method fills an
 * ArrayMap of parameters and returns an EasyHttpPost without sending it, so the caller picks how
 * to observe and subscribe; QueueUpdateFragment, for example, chains observeToEasyBase or
 * observeToEasyObject onto the result. The methods share no state. Nearly every argument is
 * normalised so that a null or empty value is sent as an empty string instead of being left out.
 * The paged calls also substitute defaults for counts and pages below 1.
 */
package cn.drabevex.queue.ui.queue;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.queue.ui.store.StoreUtils;

public class QueueHttpClient {
    /**
     * Requests one queue's detail with paging values. A count or page below 1 falls back to "20"
     * or "1", so queueDetail(a, "q1", 0, -3) sends count=20 and page=1, while a count of 100 is
     * sent as "100". A null or empty queueId is sent as "".
     */
    public static EasyHttpPost queueDetail(EasyActivity activity, String queueId, int count, int page) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        // The number is turned into text by string concatenation, so every value in the map is a
        // String even though the map is typed Object.
        params.put("count", count < 1 ? "20" : ""+count);
        params.put("page", page < 1 ? "1" : ""+page);
        return EasyHttp.post(activity).url("/api/queueCommon/queueDetail").params(params);
    }
    
    /**
     * Lists the queues of a store. isValid is passed through only when it equals exactly "1"; any
     * other value, including "0" or null, becomes "", so this call cannot send "0". Count and page
     * get the same defaults as in queueDetail.
     */
    public static EasyHttpPost queueList(EasyActivity activity, String storeId, String isValid, int count, int page) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("isValid", TextUtils.equals(isValid, "1") ? "1" : "");
        params.put("count", count < 1 ? "20" : ""+count);
        params.put("page", page < 1 ? "1" : ""+page);
        return EasyHttp.post(activity).url("/api/queueCommon/queueList").params(params);
    }
    
    /**
     * Creates a queue for the store that StoreUtils.getStoreId resolves from the activity, not for
     * a store id given by the caller. The other arguments go out under keys of the same names. No
     * value is parsed or range-checked here, so numeric and hour fields are sent exactly as passed
     * in, with null mapped to "".
     */
    public static EasyHttpPost queueAdd(EasyActivity activity, String queueName,
                                        String queueLogo, String queueDesc, String queueProject,
                                        String numberPrefix, String numberStart, String numberZerofill,
                                        String startHour, String endHour, String locationFence,
                                        String useNickName, String usePhone, String resetHour,
                                        String receiveMultiple, String receiveByCustomer,
                                        String smsOnCalling, String smsOnWaiting, String workDay,
                                        String averageQueueTime, String averageQueueTimeSecond, String limitPeopleQty) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        // storeId is put as returned, without the null-to-empty mapping that the other fields get.
        params.put("storeId", StoreUtils.getStoreId(activity));
        params.put("queueName", TextUtils.isEmpty(queueName) ? "" : queueName);
        params.put("queueLogo", TextUtils.isEmpty(queueLogo) ? "" : queueLogo);
        params.put("queueDesc", TextUtils.isEmpty(queueDesc) ? "" : queueDesc);
        params.put("queueProject", TextUtils.isEmpty(queueProject) ? "" : queueProject);
        params.put("numberPrefix", TextUtils.isEmpty(numberPrefix) ? "" : numberPrefix);
        params.put("numberStart", TextUtils.isEmpty(numberStart) ? "" : numberStart);
        params.put("numberZerofill", TextUtils.isEmpty(numberZerofill) ? "" : numberZerofill);
        params.put("startHour", TextUtils.isEmpty(startHour) ? "" : startHour);
        params.put("endHour", TextUtils.isEmpty(endHour) ? "" : endHour);
        params.put("locationFence", TextUtils.isEmpty(locationFence) ? "" : locationFence);
        params.put("useNickName", TextUtils.isEmpty(useNickName) ? "" : useNickName);
        params.put("usePhone", TextUtils.isEmpty(usePhone) ? "" : usePhone);
        params.put("resetHour", TextUtils.isEmpty(resetHour) ? "" : resetHour);
        params.put("receiveMultiple", TextUtils.isEmpty(receiveMultiple) ? "" : receiveMultiple);
        params.put("receiveByCustomer", TextUtils.isEmpty(receiveByCustomer) ? "" : receiveByCustomer);
        params.put("smsOnCalling", TextUtils.isEmpty(smsOnCalling) ? "" : smsOnCalling);
        params.put("smsOnWaiting", TextUtils.isEmpty(smsOnWaiting) ? "" : smsOnWaiting);
        params.put("workDay", TextUtils.isEmpty(workDay) ? "" : workDay);
        params.put("averageQueueTime", TextUtils.isEmpty(averageQueueTime) ? "" : averageQueueTime);
        params.put("averageQueueTimeSecond", TextUtils.isEmpty(averageQueueTimeSecond) ? "" : averageQueueTimeSecond);
        params.put("limitPeopleQty", TextUtils.isEmpty(limitPeopleQty) ? "" : limitPeopleQty);
        return EasyHttp.post(activity).url("/api/queueCommon/queueAdd").params(params);
    }
    
    /**
     * Takes the same fields as queueAdd but is keyed by queueId, and no storeId is sent. Keep the
     * parameter order aligned with queueAdd, because QueueUpdateFragment forwards the arguments by
     * position from the shared confirm signature.
     */
    public static EasyHttpPost queueUpdate(EasyActivity activity, String queueId, String queueName,
                                        String queueLogo, String queueDesc, String queueProject,
                                        String numberPrefix, String numberStart, String numberZerofill,
                                        String startHour, String endHour, String locationFence,
                                        String useNickName, String usePhone, String resetHour,
                                        String receiveMultiple, String receiveByCustomer,
                                        String smsOnCalling, String smsOnWaiting, String workDay,
                                        String averageQueueTime, String averageQueueTimeSecond, String limitPeopleQty) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("queueName", TextUtils.isEmpty(queueName) ? "" : queueName);
        params.put("queueLogo", TextUtils.isEmpty(queueLogo) ? "" : queueLogo);
        params.put("queueDesc", TextUtils.isEmpty(queueDesc) ? "" : queueDesc);
        params.put("queueProject", TextUtils.isEmpty(queueProject) ? "" : queueProject);
        params.put("numberPrefix", TextUtils.isEmpty(numberPrefix) ? "" : numberPrefix);
        params.put("numberStart", TextUtils.isEmpty(numberStart) ? "" : numberStart);
        params.put("numberZerofill", TextUtils.isEmpty(numberZerofill) ? "" : numberZerofill);
        params.put("startHour", TextUtils.isEmpty(startHour) ? "" : startHour);
        params.put("endHour", TextUtils.isEmpty(endHour) ? "" : endHour);
        params.put("locationFence", TextUtils.isEmpty(locationFence) ? "" : locationFence);
        params.put("useNickName", TextUtils.isEmpty(useNickName) ? "" : useNickName);
        params.put("usePhone", TextUtils.isEmpty(usePhone) ? "" : usePhone);
        params.put("resetHour", TextUtils.isEmpty(resetHour) ? "" : resetHour);
        params.put("receiveMultiple", TextUtils.isEmpty(receiveMultiple) ? "" : receiveMultiple);
        params.put("receiveByCustomer", TextUtils.isEmpty(receiveByCustomer) ? "" : receiveByCustomer);
        params.put("smsOnCalling", TextUtils.isEmpty(smsOnCalling) ? "" : smsOnCalling);
        params.put("smsOnWaiting", TextUtils.isEmpty(smsOnWaiting) ? "" : smsOnWaiting);
        params.put("workDay", TextUtils.isEmpty(workDay) ? "" : workDay);
        params.put("averageQueueTime", TextUtils.isEmpty(averageQueueTime) ? "" : averageQueueTime);
        params.put("averageQueueTimeSecond", TextUtils.isEmpty(averageQueueTimeSecond) ? "" : averageQueueTimeSecond);
        params.put("limitPeopleQty", TextUtils.isEmpty(limitPeopleQty) ? "" : limitPeopleQty);
        return EasyHttp.post(activity).url("/api/queueCommon/queueUpdate").params(params);
    }
    
    /**
     * Sends only the four fields named with the daping prefix for one queue. The endpoint path
     * spells the name daPing, with a capital P, unlike the parameter keys.
     */
    public static EasyHttpPost queueDapingUpdate(EasyActivity activity, String queueId, String dapingStyle, String dapingTextColor, String dapingBackgroundColor, String dapingHideName) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("queueId", TextUtils.isEmpty(queueId) ? "" : queueId);
        params.put("dapingStyle", TextUtils.isEmpty(dapingStyle) ? "" : dapingStyle);
        params.put("dapingTextColor", TextUtils.isEmpty(dapingTextColor) ? "" : dapingTextColor);
        params.put("dapingBackgroundColor", TextUtils.isEmpty(dapingBackgroundColor) ? "" : dapingBackgroundColor);
        params.put("dapingHideName", TextUtils.isEmpty(dapingHideName) ? "" : dapingHideName);
        return EasyHttp.post(activity).url("/api/queueCommon/daPingUpdate").params(params);
    }

}
