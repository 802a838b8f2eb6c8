/*
 * Builds POST requests for the store, code, Wi-Fi, block-list, voice and related endpoints under
 * /api/queueCommon, with one static method per endpoint. Each method fills a fresh ArrayMap of
 * form parameters and attaches it with EasyHttp.post(activity).url(...).params(...). It returns
 * the request unsent, so the caller chooses how to observe and subscribe to it. No state is kept
 * between calls. Most string arguments pass through TextUtils.isEmpty so that null or empty values
 * go out as empty strings, paging arguments below 1 fall back to defaults, and the six code and
 * QR-code lookups also set a cache time.
 */
package cn.drabevex.queue.ui.store;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

/**
 * Holds no fields, so its methods can be called from any screen in any order; each call builds an
 * independent request.
 */
public class StoreHttpClient {

    public static EasyHttpPost init(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        // TextUtils.isEmpty is true for both null and "", so a missing id is sent as an empty
        // storeId value rather than being left out or sent as "null".
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/init").params(params);
    }

    public static EasyHttpPost storeDetail(EasyActivity activity, String storeId, int dapingCount, int dapingPage) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // Values below 1 fall back to defaults. For example, dapingCount 0 sends count "20",
        // dapingPage -3 sends page "1", and dapingCount 100 sends "100" unchanged. The daping
        // arguments travel under the plain count and page keys.
        params.put("count", dapingCount<1?"20":""+dapingCount);
        params.put("page", dapingPage<1?"1":""+dapingPage);
        return EasyHttp.post(activity).url("/api/queueCommon/storeDetail").params(params);
    }

    public static EasyHttpPost storeList(EasyActivity activity, String type, String keyword, String orderBy, int count, int page) {
        ArrayMap params = new ArrayMap<>();
        // Argument names differ from the wire keys here: type is sent as flag and orderBy as ord.
        params.put("flag", TextUtils.isEmpty(type)?"":type);
        params.put("keyword", TextUtils.isEmpty(keyword)?"":keyword);
        params.put("ord", TextUtils.isEmpty(orderBy)?"":orderBy);
        // Uses the same paging fallback as storeDetail: count 0 becomes "20" and page 0 becomes
        // "1".
        params.put("count", count<1?"20":""+count);
        params.put("page", page<1?"1":""+page);
        return EasyHttp.post(activity).url("/api/queueCommon/storeList").params(params);
    }

    public static EasyHttpPost storeAdd(EasyActivity activity, String storeName, String storeLogo, String storeDesc, String phone,
                                        String queueScene, String queueStyle, String queueReceiveCross, String industryId,
                                        String province, String city, String district, String address, String lat, String lng, String createDefaultQueue) {
        // Every field is put even when empty, so the server always receives the full key set.
        // industryId is sent under the key category, and lat and lng go as latitude and longitude.
        ArrayMap params = new ArrayMap<>();
        params.put("storeName", TextUtils.isEmpty(storeName)?"":storeName);
        params.put("storeLogo", TextUtils.isEmpty(storeLogo)?"":storeLogo);
        params.put("storeDesc", TextUtils.isEmpty(storeDesc)?"":storeDesc);
        params.put("phone", TextUtils.isEmpty(phone)?"":phone);
        params.put("queueScene", TextUtils.isEmpty(queueScene)?"":queueScene);
        params.put("queueStyle", TextUtils.isEmpty(queueStyle)?"":queueStyle);
        params.put("queueReceiveCross", TextUtils.isEmpty(queueReceiveCross)?"":queueReceiveCross);
        params.put("category", TextUtils.isEmpty(industryId)?"":industryId);
        params.put("province", TextUtils.isEmpty(province)?"":province);
        params.put("city", TextUtils.isEmpty(city)?"":city);
        params.put("district", TextUtils.isEmpty(district)?"":district);
        params.put("address", TextUtils.isEmpty(address)?"":address);
        params.put("latitude", TextUtils.isEmpty(lat)?"":lat);
        params.put("longitude", TextUtils.isEmpty(lng)?"":lng);
        // createDefaultQueue is the one field storeAdd sends that storeUpdate does not.
        params.put("createDefaultQueue", TextUtils.isEmpty(createDefaultQueue)?"":createDefaultQueue);
        return EasyHttp.post(activity).url("/api/queueCommon/storeAdd").params(params);
    }

    public static EasyHttpPost storeUpdate(EasyActivity activity, String storeId, String storeName, String storeLogo, String storeDesc, String phone,
                                           String queueScene, String queueStyle, String queueReceiveCross, String industryId,
                                           String province, String city, String district, String address, String lat, String lng) {
        // Uses the same keys as storeAdd plus storeId, and leaves out createDefaultQueue.
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("storeName", TextUtils.isEmpty(storeName)?"":storeName);
        params.put("storeLogo", TextUtils.isEmpty(storeLogo)?"":storeLogo);
        params.put("storeDesc", TextUtils.isEmpty(storeDesc)?"":storeDesc);
        params.put("phone", TextUtils.isEmpty(phone)?"":phone);
        params.put("queueScene", TextUtils.isEmpty(queueScene)?"":queueScene);
        params.put("queueStyle", TextUtils.isEmpty(queueStyle)?"":queueStyle);
        params.put("queueReceiveCross", TextUtils.isEmpty(queueReceiveCross)?"":queueReceiveCross);
        params.put("category", TextUtils.isEmpty(industryId)?"":industryId);
        params.put("province", TextUtils.isEmpty(province)?"":province);
        params.put("city", TextUtils.isEmpty(city)?"":city);
        params.put("district", TextUtils.isEmpty(district)?"":district);
        params.put("address", TextUtils.isEmpty(address)?"":address);
        params.put("latitude", TextUtils.isEmpty(lat)?"":lat);
        params.put("longitude", TextUtils.isEmpty(lng)?"":lng);
        return EasyHttp.post(activity).url("/api/queueCommon/storeUpdate").params(params);
    }

    public static EasyHttpPost storeRemove(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeRemove").params(params);
    }

    public static EasyHttpPost storeDapingUpdate(EasyActivity activity, String storeId, String queueStyle, String textColor, String bgColor, String nameStyle) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // Key renames: queueStyle is sent as dapingStyle, textColor as dapingTextColor, bgColor as
        // dapingBackgroundColor and nameStyle as dapingHideName.
        params.put("dapingStyle", TextUtils.isEmpty(queueStyle)?"":queueStyle);
        params.put("dapingTextColor", TextUtils.isEmpty(textColor)?"":textColor);
        params.put("dapingBackgroundColor", TextUtils.isEmpty(bgColor)?"":bgColor);
        params.put("dapingHideName", TextUtils.isEmpty(nameStyle)?"":nameStyle);
        return EasyHttp.post(activity).url("/api/queueCommon/daPingUpdate").params(params);
    }

    public static EasyHttpPost storeCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // 10*24*60*60 evaluates to 864000, the number of seconds in ten days. The same value is
        // set on all six code and QR-code lookups, while requests that change data set no cache
        // time.
        return EasyHttp.post(activity).url("/api/queueCommon/storeCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeQRCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeQRCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeQueueCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeQueueCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeQueueQRCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeQueueQRCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeWiFiCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeWiFiCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeWiFiQRCode(EasyActivity activity, String storeId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        return EasyHttp.post(activity).url("/api/queueCommon/storeWiFiQRCode").params(params).cacheTime(10*24*60*60);
    }

    public static EasyHttpPost storeWiFiUpdate(EasyActivity activity, String storeId, String ssid, String password) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // ssid and password are sent as wifiSsid and wifiPwd. This update sets no cache time even
        // though the Wi-Fi code lookups are cached.
        params.put("wifiSsid", TextUtils.isEmpty(ssid)?"":ssid);
        params.put("wifiPwd", TextUtils.isEmpty(password)?"":password);
        return EasyHttp.post(activity).url("/api/queueCommon/storeWiFiUpdate").params(params);
    }

    public static EasyHttpPost storeMapNearSearch(EasyActivity activity, String box, String city, String keyword, int count, int page) {
        ArrayMap params = new ArrayMap<>();
        // Unlike the other methods, this one builds values by string concatenation. A null
        // argument is therefore sent as the text "null", and count and page go out exactly as
        // given, so 0 stays "0" with no default applied. box is sent under the key types.
        params.put("types", ""+box);
        params.put("city", ""+city);
        params.put("keyword", ""+keyword);
        params.put("count", ""+count);
        params.put("page", ""+page);
        return EasyHttp.post(activity).url("/api/queueCommon/storeMapNearSearch").params(params);
    }

    public static EasyHttpPost storeBlockAdd(EasyActivity activity, String storeId, String uid) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("uid", TextUtils.isEmpty(uid)?"":uid);
        return EasyHttp.post(activity).url("/api/queueCommon/storeBlockAdd").params(params);
    }

    public static EasyHttpPost storeBlockDel(EasyActivity activity, String storeId, String uid) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("uid", TextUtils.isEmpty(uid)?"":uid);
        return EasyHttp.post(activity).url("/api/queueCommon/storeBlockDel").params(params);
    }

    public static EasyHttpPost storeBlockList(EasyActivity activity, String storeId, int count, int page) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // Applies the same paging fallback as storeList: count below 1 sends "20", and page below
        // 1 sends "1".
        params.put("count", count<1?"20":""+count);
        params.put("page", page<1?"1":""+page);
        return EasyHttp.post(activity).url("/api/queueCommon/storeBlockList").params(params);
    }

    public static EasyHttpPost voiceUpdate(EasyActivity activity, String storeId, String id, String speakUserId,
                                           String speakerId, String speed, String pitch, String volume, String ding, String repeat) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // Renamed keys: id becomes queueId, speakUserId becomes voice, speakerId becomes speaker,
        // and speed, pitch, volume and repeat become spd, pit, vol and rpt.
        params.put("queueId", TextUtils.isEmpty(id)?"":id);
        params.put("voice", TextUtils.isEmpty(speakUserId)?"":speakUserId);
        params.put("speaker", TextUtils.isEmpty(speakerId)?"":speakerId);
        params.put("spd", TextUtils.isEmpty(speed)?"":speed);
        params.put("pit", TextUtils.isEmpty(pitch)?"":pitch);
        params.put("vol", TextUtils.isEmpty(volume)?"":volume);
        // ding is concatenated rather than checked, so a null ding is sent as "null" while its
        // neighbours would send "".
        params.put("dingdong", ""+ding);
        params.put("rpt", TextUtils.isEmpty(repeat)?"":repeat);
        return EasyHttp.post(activity).url("/api/queueCommon/voiceUpdate").params(params);
    }

    public static EasyHttpPost voiceHotList(EasyActivity activity) {
        // No parameters are needed, but an empty map is still passed to params so this builds the
        // same way as the other requests.
        ArrayMap params = new ArrayMap<>();
        return EasyHttp.post(activity).url("/api/queueCommon/voiceHotList").params(params);
    }

    public static EasyHttpPost ttsHotList(EasyActivity activity) {
        ArrayMap params = new ArrayMap<>();
        return EasyHttp.post(activity).url("/api/queueCommon/ttsHotList").params(params);
    }

    public static EasyHttpPost daPingAddress(EasyActivity activity, String storeId, String queueId) {
        ArrayMap params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        // Both ids are sent, each reduced to "" when null or empty.
        params.put("queueId", TextUtils.isEmpty(queueId)?"":queueId);
        return EasyHttp.post(activity).url("/api/queueCommon/daPingAddress").params(params);
    }

}
