/*
 * Builds POST requests for the store member endpoints. Each method copies its arguments into an
 * ArrayMap of string parameters and returns the EasyHttpPost for the caller to observe and
 * subscribe to, as the detail screen does with observeToEasyObject. A null or empty string
 * argument is sent as "", so every key each method sets is always present. Paged calls replace a
 * count below 1 with "20" and a page below 1 with "1".
 */
package cn.drabevex.queue.ui.store.member;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

public class StoreMemberHttpClient {
 
    /**
     * For example, count 0 and page 0 send "20" and "1", while count 50 and page 3 send "50" and
     * "3". The keywords argument goes under the singular key "keyword".
     */
    public static EasyHttpPost storeMemberSearch(EasyActivity activity, String storeId, String keywords, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("keyword", TextUtils.isEmpty(keywords) ? "" : keywords);
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/member/storeMemberSearch").params(params);
    }

    /**
     * returnExtra "1" and count "1000" are fixed here and not passed by callers. The detail screen
     * reads "isInBlockList", "rechargeMoneyLeft" and "orderList" from the extra of this response.
     */
    public static EasyHttpPost storeMemberDetail(EasyActivity activity, String storeId, String uid) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("returnExtra", "1");
        params.put("count", "1000");
        return EasyHttp.post(activity).url("/api/member/storeMemberDetail").params(params);
    }

    /**
     * Every field is optional on this side: an empty argument becomes "" rather than causing an
     * error.
     */
    public static EasyHttpPost storeMemberAdd(EasyActivity activity, String storeId, String avatar, String nickName, String phone, String gender, String birthday, String remark) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("avatar", TextUtils.isEmpty(avatar) ? "" : avatar);
        params.put("nickName", TextUtils.isEmpty(nickName) ? "" : nickName);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        params.put("gender", TextUtils.isEmpty(gender) ? "" : gender);
        params.put("birthday", TextUtils.isEmpty(birthday) ? "" : birthday);
        params.put("remark", TextUtils.isEmpty(remark) ? "" : remark);
        return EasyHttp.post(activity).url("/api/member/storeMemberAdd").params(params);
    }

    /**
     * Takes the same fields as storeMemberAdd plus the uid of the member being changed.
     */
    public static EasyHttpPost storeMemberUpdate(EasyActivity activity, String storeId, String uid, String avatar, String nickName, String phone, String gender, String birthday, String remark) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("avatar", TextUtils.isEmpty(avatar) ? "" : avatar);
        params.put("nickName", TextUtils.isEmpty(nickName) ? "" : nickName);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        params.put("gender", TextUtils.isEmpty(gender) ? "" : gender);
        params.put("birthday", TextUtils.isEmpty(birthday) ? "" : birthday);
        params.put("remark", TextUtils.isEmpty(remark) ? "" : remark);
        return EasyHttp.post(activity).url("/api/member/storeMemberUpdate").params(params);
    }

    /**
     * The uid argument is sent under the key "fromuid" and the target under "touid". "fromuid"
     * matches the extra key the detail screen uses when it starts the transfer.
     */
    public static EasyHttpPost storeMemberAccountTransfer(EasyActivity activity, String storeId, String uid, String touid) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("fromuid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("touid", TextUtils.isEmpty(touid) ? "" : touid);
        return EasyHttp.post(activity).url("/api/member/storeMemberAccountTransfer").params(params);
    }

    /**
     * comboTimesLeft arrives as a string and is sent as given, without any numeric check here.
     */
    public static EasyHttpPost storeMemberComboImport(EasyActivity activity, String storeId, String uid, String goodsId, String comboTimesLeft, String memo, String memoPic) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("goodsId", TextUtils.isEmpty(goodsId) ? "" : goodsId);
        params.put("comboTimesLeft", TextUtils.isEmpty(comboTimesLeft) ? "" : comboTimesLeft);
        params.put("memo", TextUtils.isEmpty(memo) ? "" : memo);
        params.put("memoPic", TextUtils.isEmpty(memoPic) ? "" : memoPic);
        return EasyHttp.post(activity).url("/api/member/storeMemberComboImport").params(params);
    }

    /**
     * renewUnit is passed through as a string and is not checked here.
     */
    public static EasyHttpPost storeMemberComboRenew(EasyActivity activity, String storeId, String uid, String orderId, String renewUnit) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("orderId", TextUtils.isEmpty(orderId) ? "" : orderId);
        params.put("renewUnit", TextUtils.isEmpty(renewUnit) ? "" : renewUnit);
        return EasyHttp.post(activity).url("/api/member/storeMemberComboRenew").params(params);
    }

    /**
     * Uses the same count and page defaults as storeMemberSearch, scoped to one member's order by
     * uid and orderId.
     */
    public static EasyHttpPost storeMemberComboRenewList(EasyActivity activity, String storeId, String uid, String orderId, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("orderId", TextUtils.isEmpty(orderId) ? "" : orderId);
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/member/storeMemberComboRenewList").params(params);
    }
}
