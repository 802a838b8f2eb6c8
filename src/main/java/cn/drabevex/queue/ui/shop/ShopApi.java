/*
 * Builds POST requests for the shop endpoints of the queue API. Each static method first copies
 * its arguments into a string-to-string map, replacing missing or out-of-range values with fixed
 * defaults. It then attaches that map to an EasyHttp post for the activity with a relative
 * endpoint path, and returns the configured request to the caller. The methods share no state, so
 * they can be called in any order.
 */
package cn.drabevex.queue.ui.shop;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.EasyHttpPost;

public class ShopApi {
    /**
     * TextUtils.isEmpty is true for both null and "", so the map never holds a null shopId value.
     */
    public static EasyHttpPost shopInitRequest(EasyActivity activity, String shopId){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/init")).params(params);
    }

    /**
     * Paging values are sent as decimal strings, with out-of-range input replaced. For example,
     * count 0 and page -3 send count "20" and page "1", while count 50 and page 2 send "50" and
     * "2".
     */
    public static EasyHttpPost shopListRequest(EasyActivity activity, int count, int page){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("count", count < 1 ? "20" : "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/shopList")).params(params);
    }

    /**
     * Uses the same shopId substitution as shopInitRequest and the same paging defaults as
     * shopListRequest in one request.
     */
    public static EasyHttpPost shopDetailRequest(EasyActivity activity, String shopId, int count, int page){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        params.put("count", count < 1 ? "20" : "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/shopDetail")).params(params);
    }

    /**
     * All nine keys are always present in the request, with empty or null arguments sent as "".
     */
    public static EasyHttpPost shopAddRequest(EasyActivity activity, String shopName, String shopLogo, String shopDesc, String phone, String categoryId, String province, String city, String district, String address){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("shopName", TextUtils.isEmpty(shopName) ? "" : shopName);
        params.put("shopLogo", TextUtils.isEmpty(shopLogo) ? "" : shopLogo);
        params.put("shopDesc", TextUtils.isEmpty(shopDesc) ? "" : shopDesc);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        params.put("categoryId", TextUtils.isEmpty(categoryId) ? "" : categoryId);
        params.put("province", TextUtils.isEmpty(province) ? "" : province);
        params.put("city", TextUtils.isEmpty(city) ? "" : city);
        params.put("district", TextUtils.isEmpty(district) ? "" : district);
        params.put("address", TextUtils.isEmpty(address) ? "" : address);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/shopAdd")).params(params);
    }

    /**
     * Sends the same nine fields, under the same key names, as shopAddRequest, plus the shopId
     * that selects the record.
     */
    public static EasyHttpPost shopUpdateRequest(EasyActivity activity, String shopId, String shopName, String shopLogo, String shopDesc, String phone, String categoryId, String province, String city, String district, String address){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        params.put("shopName", TextUtils.isEmpty(shopName) ? "" : shopName);
        params.put("shopLogo", TextUtils.isEmpty(shopLogo) ? "" : shopLogo);
        params.put("shopDesc", TextUtils.isEmpty(shopDesc) ? "" : shopDesc);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        params.put("categoryId", TextUtils.isEmpty(categoryId) ? "" : categoryId);
        params.put("province", TextUtils.isEmpty(province) ? "" : province);
        params.put("city", TextUtils.isEmpty(city) ? "" : city);
        params.put("district", TextUtils.isEmpty(district) ? "" : district);
        params.put("address", TextUtils.isEmpty(address) ? "" : address);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/shopUpdate")).params(params);
    }

    /**
     * spd, pit and vol are kept only inside 1..10, and rpt only inside 0..2. For example, spd 12
     * sends "5", rpt 2 sends "2" and rpt 3 sends "0". These fallbacks equal the defaults that
     * ShopPrefs returns when nothing is stored.
     */
    public static EasyHttpPost voiceUpdateRequest(EasyActivity activity, String shopId, String voice, String speaker, int spd, int pit, int vol, int rpt){
        ArrayMap<String, String> params = new ArrayMap();
        params.put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        params.put("voice", TextUtils.isEmpty(voice) ? "" : voice);
        params.put("speaker", TextUtils.isEmpty(speaker) ? "" : speaker);
        params.put("spd", spd < 1 || spd > 10 ? "5" : "" + spd);
        params.put("pit", pit < 1 || pit > 10 ? "5" : "" + pit);
        params.put("vol", vol < 1 || vol > 10 ? "5" : "" + vol);
        params.put("rpt", rpt < 0 || rpt > 2 ? "0" : "" + rpt);
        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/voiceUpdate")).params(params);
    }
}
