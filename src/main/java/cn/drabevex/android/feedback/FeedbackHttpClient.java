package cn.drabevex.android.feedback;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;

/**
 * Feedback requests; null or empty arguments are sent as "".
 */
public class FeedbackHttpClient {

    /**
     * One page of the feedback sent to a store: data [Feedback].
     */
    public static EasyHttpPost storeList(EasyActivity activity, String storeId, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("count", count < 1 ? "20" : "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return EasyHttp.post(activity).url("/api/feedback/storeList").params(params);
    }

    /**
     * Sends feedback, to a store when storeId is given.
     */
    public static EasyHttpPost add(EasyActivity activity, String storeId, String title, String tag, String content, String phone) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("storeId", TextUtils.isEmpty(storeId) ? "" : storeId);
        params.put("title", TextUtils.isEmpty(title) ? "" : title);
        params.put("tag", TextUtils.isEmpty(tag) ? "" : tag);
        params.put("content", TextUtils.isEmpty(content) ? "" : content);
        params.put("phone", TextUtils.isEmpty(phone) ? "" : phone);
        return EasyHttp.post(activity).url("/api/feedback/add").params(params);
    }
}
