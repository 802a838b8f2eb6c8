/*
 * Turns a list of speech texts into local audio file paths, reusing cached MP3s in the app cache
 * directory and downloading missing ones from the TTS endpoint. All file and network work runs on
 * the RxJava io scheduler, and the result list is delivered on the Android main thread.
 */
package cn.drabevex.queue.ui.tts;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.easyandroid.http.EasyHttpUrl;
import cn.drabevex.easyandroid.http.utils.FileDownloadUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.NetworkUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.encryption.MD5Utils;
import cn.drabevex.easyandroid.util.file.CacheUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TTSUtils {
    /**
     * Resolves each text to a playable path, keeping input order, and hands the list to consumer
     * on the main thread. When offline it shows a toast and hands consumer an empty list.
     */
    public static void requestVoices(Context context, List<String> voiceNumbers, String speaker, int spd, int pit, int vol, Consumer<List<String>> consumer){
        // The offline check runs before any Rx work, so no download is attempted without a
        // connection.
        if(!NetworkUtils.isConnected(context.getApplicationContext())){
            ToastUtils.show(context.getApplicationContext(), cn.drabevex.android.R.string.tips_no_network);
            // The RxJava Consumer's accept may throw, so the callback is wrapped and any error is
            // only logged.
            try {
                consumer.accept(new ArrayList<>());
            } catch (Throwable throwable) {
                LogUtils.e(throwable, throwable.getMessage());
            }
            return;
        }

        // Each text maps to exactly one path in sequence, and toList emits once after the last
        // one, so output positions match input positions.
        Observable.fromArray(voiceNumbers.toArray(new String[voiceNumbers.size()])).map(new Function<String, String>() {
            @Override
            public String apply(String voice) throws Throwable {
                // Asset URIs are already playable and pass through unchanged, with no cache
                // lookup.
                if(voice.startsWith("asset:///")){
                    return voice;
                }
                // The cache name hashes every setting with the text, e.g. spd 5, pit 5, vol 5,
                // speaker "x", text "12" hashes "5,5,5,x,12", so changing any setting yields a
                // different file.
                String voiceMD5 = MD5Utils.md5(spd + "," + pit + "," + vol + "," + speaker + "," + voice)+".mp3";
                File voiceFile = new File(CacheUtils.getCacheFileDir(context.getApplicationContext()), voiceMD5);
                // Files of 100 bytes or fewer are not trusted as complete audio and are fetched
                // again.
                if(voiceFile.exists() && voiceFile.length() > 100){
                    return voiceFile.getAbsolutePath();
                }

                String voiceUrl = new EasyHttpUrl(context, "/api/tts/voiceUrl").param("voice", voice).param("speaker", speaker).param("spd", spd+"").param("pit", pit+"").param("vol", vol+"").toString();
                if(!TextUtils.isEmpty(voiceUrl)) {
                    File cacheFile = new File(CacheUtils.getCacheFileDir(context.getApplicationContext()), voiceMD5);
                    // An empty leftover file is removed before saving under the same name.
                    if(cacheFile.exists() && cacheFile.length() == 0) {
                        cacheFile.delete();
                    }
                    File downloadFile = FileDownloadUtils.saveFile(context.getApplicationContext(), voiceUrl, CacheUtils.getCacheFileDir(context.getApplicationContext()), voiceMD5);
                    return downloadFile.getAbsolutePath();
                }
                // An empty string stands in for the text so the list keeps its positions.
                return "";
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .toList().subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> files) throws Throwable {
                        consumer.accept(files);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // Any failure in any item drops the whole batch: the caller gets an empty
                        // list, not a partial one.
                        consumer.accept(new ArrayList<>());
                        LogUtils.e(e, e.getMessage());
                    }
                });
    }
}
