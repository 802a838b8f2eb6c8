/*
 * Builds unsent POST requests for the member combo reduce endpoints: the records for one order,
 * cancelling one record, and a filtered, paged list. Each static method copies its arguments into
 * an ArrayMap and returns the EasyHttpPost, so the caller chooses how to observe and subscribe to
 * it.
 */
package cn.drabevex.queue.ui.store.reduce;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

public class StoreMemberComboReduceHttpClient {
    // 根据订单ID获取核销记录列表
    public static EasyHttpPost storeMemberComboReduce(EasyActivity activity, String storeId, String orderId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // TextUtils.isEmpty is also true for null, so a null id is sent as an empty value and the
        // key is still present; the same rule applies to every string parameter below.
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("orderId", TextUtils.isEmpty(orderId)?"":orderId);
        return EasyHttp.post(activity).url("/api/member/storeMemberComboReduce").params(params);
    }

    // 删除核销订单
    public static EasyHttpPost storeMemberComboReduceCancel(EasyActivity activity, String storeId, String uid, String reduceId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("uid", TextUtils.isEmpty(uid)?"":uid);
        params.put("reduceId", TextUtils.isEmpty(reduceId)?"":reduceId);
        return EasyHttp.post(activity).url("/api/member/storeMemberComboReduceCancel").params(params);
    }

    //日期(dayType): curDay当日 lastDay昨日 lastLastDay前日 curWeek本周 lastWeek上周 curMonth本月 lastMonth上月 curYear今年 lastYear去年 lastLastYear前年 beforeLastLastYear大前年
    public static EasyHttpPost storeMemberComboReduceList(EasyActivity activity, String storeId, String uid, String dayType, String goodsType, String orderId, int count, int page){
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId)?"":storeId);
        params.put("uid", TextUtils.isEmpty(uid)?"":uid);
        params.put("dayType", TextUtils.isEmpty(dayType)?"":dayType);
        params.put("goodsType", TextUtils.isEmpty(goodsType)?"":goodsType);
        params.put("orderId", TextUtils.isEmpty(orderId)?"":orderId);
        // Non-positive paging values fall back to defaults: count 0 and page -3 send "20" and "1",
        // while count 15 and page 2 send "15" and "2".
        params.put("count", count<1?"20":count+"");
        params.put("page", page<1?"1":page+"");
        return EasyHttp.post(activity).url("/api/member/storeMemberComboReduceList").params(params);
    }
}
