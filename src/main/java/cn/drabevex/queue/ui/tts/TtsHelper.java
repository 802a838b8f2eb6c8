/*
 * Turns text into locally cached MP3 speech files through a server synthesis endpoint and hands
 * the file paths back on the Android main thread. speak and speakList read the voice settings from
 * ShopPrefs and pass them to synthesize and synthesizeList. Those check connectivity, then for
 * each text hash a cacheKey into a file name in the cache directory, reuse that file if present,
 * or else fetch a download URL and save the audio under that name. Failures reach the caller as an
 * empty path or an empty list.
 */
package cn.drabevex.queue.ui.tts;

import android.content.Context;

import com.yuanhang.easyandroid.easy.bean.EasyObject;
import com.yuanhang.easyandroid.helper.LogHelper;
import com.yuanhang.easyandroid.helper.NetworkHelper;
import com.yuanhang.easyandroid.helper.ToastHelper;
import com.yuanhang.easyandroid.helper.storage.StorageHelper;
import com.yuanhang.easyandroid.http.EasyHttp;
import com.yuanhang.easyandroid.http.utils.FileDownloadUtils;
import com.yuanhang.easyandroid.util.encryption.HashUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.shop.ShopPrefs;

/**
 * 语音合成辅助类
 */
public class TtsHelper {

    /**
     * 单条文字生成语音
     */
    public static void speak(Context context, String voice, Consumer<String> call) {
        // The stored speaker becomes a string here because it is sent as a request parameter and
        // also goes into the cache key.
        String speaker = "" + ShopPrefs.getSpeaker(context);
        int spd = ShopPrefs.getSpd(context);
        int pit = ShopPrefs.getPit(context);
        int vol = ShopPrefs.getVol(context);
        synthesize(context, voice, speaker, spd, pit, vol, call);
    }

    /**
     * 单条文字生成语音
     *
     * @param call    回调，参数是合成的音频文件本地路径，如果失败，地址为空字符串""
     */
    public static void synthesize(Context context, String voice, String speaker, int spd, int pit, int vol, Consumer<String> call) {
        // When offline, call gets "".
        if (!NetworkHelper.isConnected(context.getApplicationContext())) {
            // The toast and callback run on the calling thread, so the caller is answered before
            // this method returns; accept declares Throwable, hence the try.
            ToastHelper.show(context.getApplicationContext(), R.string.tips_no_network);
            try {
                call.accept("");
            } catch (Throwable throwable) {
                LogHelper.logThrowable(throwable, throwable.getMessage());
            }
            return;
        }
        // The map body runs on an IO thread because it checks files and makes blocking HTTP calls;
        // the result is switched to the main thread before call runs.
        Observable.just(voice).map(new Function<String, String>() {
            @Override
            public String apply(String s) throws Throwable {
                // The cache key holds every voice setting, separated, and the text, so changing
                // any setting therefore makes a new file.
                String fullSpeaker = cacheKey(s, speaker, spd, pit, vol);
                // Hashing the key gives a fixed file name, so the same text and settings map to
                // the same file.
                String fileName = HashUtils.hash(fullSpeaker) + ".mp3";
                File file = new File(StorageHelper.getCacheDir(context.getApplicationContext()), fileName);
                // A cache hit skips both network requests.
                if (file.exists()) {
                    return file.getAbsolutePath();
                } else {
                    // When code is 0, the envelope's data holds the URL of the generated audio.
                    EasyObject easyObject = EasyHttp.post(context.getApplicationContext()).url("/api/tts/synthesize").param("voice", s).param("speaker", speaker).param("spd", spd + "").param("pit", pit + "").param("vol", vol + "").executeToEasyObject(String.class);
                    if (easyObject.code == 0) {
                        Response response = EasyHttp.get(context.getApplicationContext()).url((String) easyObject.data).execute();
                        // Saving under the same fileName is what lets a later call with identical
                        // input hit the check above.
                        return FileDownloadUtils.saveFile(context.getApplicationContext(), response, StorageHelper.getCacheDir(context.getApplicationContext()), fileName).getAbsolutePath();
                    }
                }
                // Reached when code is not 0, so the caller gets "" just as when offline.
                return "";
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Throwable {
                call.accept(s);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Any exception thrown in map, such as a failed download, also ends as "".
                call.accept("");
                LogHelper.logThrowable(throwable, throwable.getMessage());
            }
        });
    }

    /**
     * 多条文字生成语音
     *
     * @param call    回调，参数是合成的音频文件本地路径列表，与voices依次对应，如果生成失败，对应位置的地址为空字符串""，出错时为空列表
     */
    public static void speakList(Context context, List<String> voices, Consumer<List<String>> call) {
        String speaker = "" + ShopPrefs.getSpeaker(context);
        int spd = ShopPrefs.getSpd(context);
        int pit = ShopPrefs.getPit(context);
        int vol = ShopPrefs.getVol(context);
        synthesizeList(context, voices, speaker, spd, pit, vol, call);
    }

    private static String cacheKey(String s, String speaker, int spd, int pit, int vol) {
        // The speaker length keeps speaker and text apart: speaker "106" with text "A1" gives
        // "5,5,9,3,106A1" for spd 5, pit 5, vol 9, while speaker "10" with text "6A1" gives
        // "5,5,9,2,106A1", so they never share a file.
        return spd + "," + pit + "," + vol + "," + speaker.length() + "," + speaker + s;
    }

    /**
     * 多条文字生成语音
     */
    public static void synthesizeList(Context context, List<String> voices, String speaker, int spd, int pit, int vol, Consumer<List<String>> call) {
        // Offline yields an empty list here, not a list of "" entries.
        if (!NetworkHelper.isConnected(context.getApplicationContext())) {
            ToastHelper.show(context.getApplicationContext(), R.string.tips_no_network);
            try {
                call.accept(new ArrayList<>());
            } catch (Throwable throwable) {
                LogHelper.logThrowable(throwable, throwable.getMessage());
            }
            return;
        }
        // map handles items one at a time in the order of voices, so toList keeps each path at the
        // index of its text; an empty voices list yields an empty list.
        Observable.fromArray(voices.toArray(new String[voices.size()])).map(new Function<String, String>() {
            @Override
            public String apply(String s) throws Throwable {
                String fullSpeaker = cacheKey(s, speaker, spd, pit, vol);
                String fileName = HashUtils.hash(fullSpeaker) + ".mp3";
                File file = new File(StorageHelper.getCacheDir(context.getApplicationContext()), fileName);
                if (file.exists()) {
                    return file.getAbsolutePath();
                } else {
                    EasyObject easyObject = EasyHttp.post(context.getApplicationContext()).url("/api/tts/synthesize").param("voice", s).param("speaker", speaker).param("spd", spd + "").param("pit", pit + "").param("vol", vol + "").executeToEasyObject(String.class);
                    if (easyObject.code == 0) {
                        Response response = EasyHttp.get(context.getApplicationContext()).url((String) easyObject.data).execute();
                        return FileDownloadUtils.saveFile(context.getApplicationContext(), response, StorageHelper.getCacheDir(context.getApplicationContext()), fileName).getAbsolutePath();
                    }
                }
                // A non-zero code blanks only this item's slot; the other items are still
                // synthesized.
                return "";
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toList().subscribe(new Consumer<List<String>>() {
            @Override
            public void accept(List<String> strings) throws Throwable {
                call.accept(strings);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // One exception ends the whole stream, so paths already produced for earlier items
                // are dropped and an empty list is delivered.
                call.accept(new ArrayList<>());
                LogHelper.logThrowable(throwable, throwable.getMessage());
            }
        });
    }
}
