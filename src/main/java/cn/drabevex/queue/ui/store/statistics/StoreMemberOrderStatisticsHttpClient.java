/*
 * Builds POST requests for two store member-statistics endpoints. Each method turns a null or
 * empty argument into an empty string and returns the EasyHttpPost with its URL and form
 * parameters set.
 */
package cn.drabevex.queue.ui.store.statistics;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

public class StoreMemberOrderStatisticsHttpClient {

    public static EasyHttpPost storeStatistics(EasyActivity activity,String storeId,String day){
        ArrayMap<String,String> arrayMap = new ArrayMap<>();
        arrayMap.put("storeId",TextUtils.isEmpty(storeId)?"":storeId);
        // The day argument is sent under the parameter name "dayType".
        arrayMap.put("dayType",TextUtils.isEmpty(day)?"":day);
        return EasyHttp.post(activity).url("/api/member/storeStatistics").params(arrayMap);
    }

    public static EasyHttpPost storeStatisticsUnused(EasyActivity activity,String storeId,String renew,String expired,String archived){
        ArrayMap<String,String> arrayMap = new ArrayMap<>();
        arrayMap.put("storeId",TextUtils.isEmpty(storeId)?"":storeId);
        // The renew argument is sent under the parameter name "renewed"; the expired and archived
        // arguments keep their own names.
        arrayMap.put("renewed",TextUtils.isEmpty(renew)?"":renew);
        arrayMap.put("expired",TextUtils.isEmpty(expired)?"":expired);
        arrayMap.put("archived",TextUtils.isEmpty(archived)?"":archived);
        return EasyHttp.post(activity).url("/api/member/storeStatisticsUnused").params(arrayMap);
    }
}
