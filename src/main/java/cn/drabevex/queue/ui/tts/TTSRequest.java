/*
 * Builds POST requests for the four endpoints under /api/tts. Each method packs its arguments into
 * an ArrayMap, turning null or empty strings into an empty string and out-of-range numbers into
 * defaults. It then returns the configured EasyHttpPost for the caller to run.
 */
package cn.drabevex.queue.ui.tts;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.yuanhang.easyandroid.EasyActivity;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.EasyHttpPost;

public class TTSRequest {

    public static EasyHttpPost addTTS(EasyActivity activity, String voice, String speaker, int spd, int pit, int vol) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("voice", TextUtils.isEmpty(voice) ? "" : voice);
        params.put("speaker", TextUtils.isEmpty(speaker) ? "" : speaker);
        // Numbers outside 1 to 10 become 5, so spd 0 or 11 is sent as "5" while 7 is sent as "7";
        // pit and vol follow the same rule.
        params.put("spd", spd < 1 || spd > 10 ? "5" : ("" + spd));
        params.put("pit", pit < 1 || pit > 10 ? "5" : ("" + pit));
        params.put("vol", vol < 1 || vol > 10 ? "5" : ("" + vol));
        EasyHttpPost httpPost = EasyHttp.post(activity).url("/api/tts/add");
        return httpPost.params(params);
    }

    public static EasyHttpPost deleteTTS(EasyActivity activity, String voice) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("voice", TextUtils.isEmpty(voice) ? "" : voice);
        EasyHttpPost httpPost = EasyHttp.post(activity).url("/api/tts/delete");
        return httpPost.params(params);
    }

    public static EasyHttpPost getTTSDetail(EasyActivity activity, String voice) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("voice", TextUtils.isEmpty(voice) ? "" : voice);
        EasyHttpPost httpPost = EasyHttp.post(activity).url("/api/tts/detail");
        return httpPost.params(params);
    }

    public static EasyHttpPost listTTS(EasyActivity activity, int count, int page) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // A count below 1 falls back to 20 and a page below 1 to 1, so listTTS(activity, 0, -3)
        // asks for page 1 with count 20; neither value has an upper cap.
        params.put("count", count < 1 ? "20" : ("" + count));
        params.put("page", page < 1 ? "1" : ("" + page));
        EasyHttpPost httpPost = EasyHttp.post(activity).url("/api/tts/list");
        return httpPost.params(params);
    }
}
