/*
 * Builds unsent POST requests for the voice-text endpoints: add, delete and a paged list. Each
 * method turns its inputs into a string map before handing it to EasyHttp. The caller then picks
 * how to observe the reply, as the fragments do with observeToEasyBase or observeToEasyList.
 */
package cn.drabevex.queue.ui.tts;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.queue.ui.store.StoreUtils;

public class TTSHttpClient {

    /**
     * This overload reads speaker, speed, pitch and volume from StoreUtils instead of taking them
     * as arguments, then builds the same map as the six-argument version.
     */
    public static EasyHttpPost add(final EasyActivity activity, final String voice) {
        String speaker = StoreUtils.getSpeaker(activity);
        int spd = StoreUtils.getSpd(activity);
        int pit = StoreUtils.getPit(activity);
        int vol = StoreUtils.getVol(activity);
        StoreUtils.getRpt(activity);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("voice", TextUtils.isEmpty(voice)?"":voice);
        params.put("speaker", TextUtils.isEmpty(speaker)?"":speaker);
        // Speed, pitch and volume are sent only when they lie from 1 to 10; any other value, such
        // as 0 or 15, goes as "5", while 7 goes as "7".
        params.put("spd", spd >= 1 && spd <= 10 ? "" + spd : "5");
        params.put("pit", pit >= 1 && pit <= 10 ? "" + pit : "5");
        params.put("vol", vol >= 1 && vol <= 10 ? "" + vol : "5");
        return EasyHttp.post(activity).url("/api/tts/add").params(params);
    }

    public static EasyHttpPost add(final EasyActivity activity, final String voice, final String speaker, int spd, int pit, int vol) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // A null or empty text or speaker is sent as an empty string, so every key is always
        // present in the request.
        params.put("voice", TextUtils.isEmpty(voice)?"":voice);
        params.put("speaker", TextUtils.isEmpty(speaker)?"":speaker);
        params.put("spd", spd >= 1 && spd <= 10 ? "" + spd : "5");
        params.put("pit", pit >= 1 && pit <= 10 ? "" + pit : "5");
        params.put("vol", vol >= 1 && vol <= 10 ? "" + vol : "5");
        return EasyHttp.post(activity).url("/api/tts/add").params(params);
    }

    public static EasyHttpPost delete(final EasyActivity activity, final String voice) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("voice", TextUtils.isEmpty(voice)?"":voice);
        return EasyHttp.post(activity).url("/api/tts/delete").params(params);
    }

    public static EasyHttpPost list(final EasyActivity activity, final int count, final int page) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // A count below 1 falls back to 20 and a page below 1 to page 1, so count 0 with page -3
        // sends "20" and "1".
        params.put("count", count < 1 ? "20" : (count + ""));
        params.put("page", page < 1 ? "1" : (page + ""));
        return EasyHttp.post(activity).url("/api/tts/list").params(params);
    }

}
