/*
 * Builds POST requests for queue endpoints: calling a queue, receiving from it, listing receive
 * records by queue or by the current user, and updating a record's state. Each method copies its
 * arguments into a fresh ArrayMap, sets the endpoint path and attaches the map as parameters. A
 * null or empty string is sent as an empty value, never omitted. The methods share no state, so
 * they can be called in any order.
 */
package cn.drabevex.queue.ui.receive;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.EasyHttpPost;

public class ReceiveRequests {

	public static EasyHttpPost callQueue(EasyActivity activity, String queueId) {
		ArrayMap<String, String> map = new ArrayMap<>();
		// TextUtils.isEmpty is true for both null and "", so either becomes "".
		map.put("queueId", TextUtils.isEmpty(queueId)?"":queueId);
		return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/queueCall")).params(map);
	}

	public static EasyHttpPost receive(EasyActivity activity, String queueId) {
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("queueId", TextUtils.isEmpty(queueId)?"":queueId);
		return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/receive")).params(map);
	}

	public static EasyHttpPost receiveListByQueue(EasyActivity activity, String queueId, String receiveState, int count, int page) {
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("queueId", TextUtils.isEmpty(queueId)?"":queueId);
		map.put("receiveState", TextUtils.isEmpty(receiveState)?"":receiveState);
		// Paging values below 1 fall back to defaults: count 0 or -5 is sent as "20", page 0 as
		// "1", while count 15 stays "15".
		map.put("count", count<1?"20":count+"");
		map.put("page", page<1?"1":page+"");
		return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/receiveListByQueue")).params(map);
	}

	public static EasyHttpPost receiveListByUser(EasyActivity activity, String receiveState, int count, int page) {
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("receiveState", TextUtils.isEmpty(receiveState)?"":receiveState);
		map.put("count", count<1?"20":count+"");
		map.put("page", page<1?"1":page+"");
		return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/receiveListByUser")).params(map);
	}

	/**
	 * Identifies the record by receiveId rather than queueId.
	 */
	public static EasyHttpPost receiveUpdate(EasyActivity activity, String receiveId, String receiveState) {
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("receiveId", TextUtils.isEmpty(receiveId)?"":receiveId);
		map.put("receiveState", TextUtils.isEmpty(receiveState)?"":receiveState);
		return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/receiveUpdate")).params(map);
	}

}
