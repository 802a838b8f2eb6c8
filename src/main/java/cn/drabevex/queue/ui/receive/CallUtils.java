/*
 * Turns the shop's stored call template and repeat count into the list of texts to announce for
 * one queue entry.
 */
package cn.drabevex.queue.ui.receive;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.queue.ui.shop.ShopPrefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallUtils implements Serializable {

	/**
	 * 获取播报声音的文本
	 */
	public static List<String> getReceiveVoices(Context context, Receive item) {
		List<String> voices = new ArrayList<>();
		String callVoice = ShopPrefs.getCallVoice(context);
		int rpt = ShopPrefs.getRpt(context);
		String queueNumber = item.getQueuingNumber();
		// Each "{n}" in the template is replaced by the number. For example, template "Number {n}
		// please" with A12 gives "Number A12 please".
		if (!TextUtils.isEmpty(queueNumber) && !TextUtils.isEmpty(callVoice) && callVoice.contains("{n}")) {
			callVoice = callVoice.replace("{n}", queueNumber);
			voices.add(callVoice);
		}else if (!TextUtils.isEmpty(queueNumber) && !TextUtils.isEmpty(callVoice)) {
			// A template without "{n}" is announced with the number placed in front of it.
			callVoice = queueNumber + callVoice;
			voices.add(callVoice);
		}
		// Adds rpt more copies, so rpt 2 gives three entries. If no text was built, the list stays
		// empty whatever rpt is.
		for (int i = 0; i < rpt && !voices.isEmpty(); i++) {
			voices.add(callVoice);
		}
		return voices;
	}
}
