/*
 * Builds POST requests for the member goods endpoints. Each method puts its arguments into an
 * ArrayMap, replacing null or empty strings with "" so every key is always present. It returns the
 * EasyHttpPost bound to the activity and a relative API path, for the caller to chain on, as the
 * buy screen does with observeToEasyList. The add and update requests carry the same fifteen goods
 * fields, and update adds goodsId. The two list requests clamp paging the same way.
 */
package cn.drabevex.queue.ui.store.goods;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

public class StoreMemberGoodsHttpClient {
    // 获取商品详情
    public static EasyHttpPost goodsDetail(EasyActivity activity, String goodsId) {
        // The map holds only goodsId, sent as "" when the caller passes null or empty.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        return EasyHttp.post(activity).url("/api/member/goodsDetail").params(params);
    }
    
    // 新增商品
    public static EasyHttpPost storeGoodsAdd(EasyActivity activity, String storeId, String goodsLogo, String goodsName, String goodsSubname, String goodsType, String goodsDesc, String comboTimes, String comboValidUnit, String giveMoney, String originalPrice, String salePrice, String buyNotice, String renewNotice, String storeIds, String state) {
        // All values are strings, so prices, counts and state pass through exactly as the caller
        // formatted them, with no parsing or validation here.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("goodsLogo", TextUtils.isEmpty(goodsLogo) ? "" : goodsLogo);
        params.put("goodsName", TextUtils.isEmpty(goodsName) ? "" : goodsName);
        params.put("goodsSubname", TextUtils.isEmpty(goodsSubname) ? "" : goodsSubname);
        params.put("goodsType", TextUtils.isEmpty(goodsType) ? "" : goodsType);
        params.put("goodsDesc", TextUtils.isEmpty(goodsDesc) ? "" : goodsDesc);
        params.put("comboTimes", TextUtils.isEmpty(comboTimes) ? "" : comboTimes);
        params.put("comboValidUnit", TextUtils.isEmpty(comboValidUnit) ? "" : comboValidUnit);
        params.put("giveMoney", TextUtils.isEmpty(giveMoney) ? "" : giveMoney);
        params.put("originalPrice", TextUtils.isEmpty(originalPrice) ? "" : originalPrice);
        params.put("salePrice", TextUtils.isEmpty(salePrice) ? "" : salePrice);
        params.put("buyNotice", TextUtils.isEmpty(buyNotice) ? "" : buyNotice);
        params.put("renewNotice", TextUtils.isEmpty(renewNotice) ? "" : renewNotice);
        // storeIds is sent as one string alongside storeId; how several ids are joined is left to
        // the caller.
        params.put("storeIds", TextUtils.isEmpty(storeIds) ? "" : storeIds);
        params.put("state", TextUtils.isEmpty(state) ? "" : state);
        // The request goes to a path relative to EasyHttp's base; resolving the full address is
        // EasyHttp's job.
        return EasyHttp.post(activity).url("/api/member/storeGoodsAdd").params(params);
    }
    
    // 修改商品
    public static EasyHttpPost storeGoodsUpdate(EasyActivity activity, String goodsId, String storeId, String goodsLogo, String goodsName, String goodsSubname, String goodsType, String goodsDesc, String comboTimes, String comboValidUnit, String giveMoney, String originalPrice, String salePrice, String buyNotice, String renewNotice, String storeIds, String state) {
        // Same field set and empty-string handling as storeGoodsAdd, led by goodsId, which picks
        // the goods to change.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("goodsLogo", TextUtils.isEmpty(goodsLogo) ? "" : goodsLogo);
        params.put("goodsName", TextUtils.isEmpty(goodsName) ? "" : goodsName);
        params.put("goodsSubname", TextUtils.isEmpty(goodsSubname) ? "" : goodsSubname);
        params.put("goodsType", TextUtils.isEmpty(goodsType) ? "" : goodsType);
        params.put("goodsDesc", TextUtils.isEmpty(goodsDesc) ? "" : goodsDesc);
        params.put("comboTimes", TextUtils.isEmpty(comboTimes) ? "" : comboTimes);
        params.put("comboValidUnit", TextUtils.isEmpty(comboValidUnit) ? "" : comboValidUnit);
        params.put("giveMoney", TextUtils.isEmpty(giveMoney) ? "" : giveMoney);
        params.put("originalPrice", TextUtils.isEmpty(originalPrice) ? "" : originalPrice);
        params.put("salePrice", TextUtils.isEmpty(salePrice) ? "" : salePrice);
        params.put("buyNotice", TextUtils.isEmpty(buyNotice) ? "" : buyNotice);
        params.put("renewNotice", TextUtils.isEmpty(renewNotice) ? "" : renewNotice);
        params.put("storeIds", TextUtils.isEmpty(storeIds) ? "" : storeIds);
        params.put("state", TextUtils.isEmpty(state) ? "" : state);
        // Only the endpoint path and the extra goodsId distinguish this request from the add
        // request.
        return EasyHttp.post(activity).url("/api/member/storeGoodsUpdate").params(params);
    }
    
    // 获取门店下的商品列表
    public static EasyHttpPost storeGoodsList(EasyActivity activity, String storeId, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        // A count below 1 falls back to 20 and a page below 1 falls back to 1. For example, count
        // 0 and page -1 send "20" and "1", while count 15 and page 3 send "15" and "3".
        params.put("count", count < 1 ? "20" : "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return EasyHttp.post(activity).url("/api/member/storeGoodsList").params(params);
    }
    
    // 获取商品列表
    public static EasyHttpPost goodsList(EasyActivity activity, String storeId, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Same storeId and paging rules as storeGoodsList; only the endpoint differs. The buy
        // screen uses this one for refresh and load.
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("count", count < 1 ? "20" : "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return EasyHttp.post(activity).url("/api/member/goodsList").params(params);
    }
}
