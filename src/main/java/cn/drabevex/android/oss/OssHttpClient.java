package cn.drabevex.android.oss;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.Callable;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a local file to the server (multipart /api/common/upload {dir, file}, with the user's
 * token), which keeps it and answers with its public URL.
 */
public class OssHttpClient {

    /**
     * The URL of the stored file, "" when the server refuses it. The upload runs where the caller
     * subscribes (callers use the io scheduler).
     */
    public static Observable<String> uploadFile(final EasyActivity activity, final String dir, final String localPath) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                File file = new File(localPath);
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("dir", "" + dir)
                        .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                        .build();
                Request request = new Request.Builder().url(EasyHttp.url(activity, "/api/common/upload").toString())
                        .header("X-Token", PreferencesUtils.get(activity, "user_token", ""))
                        .post(body).build();
                try (Response response = EasyHttp.client().newCall(request).execute()) {
                    JsonObject json = GsonUtils.fromJson(response.body().string(), JsonObject.class);
                    return GsonUtils.get(json, "code", -1) == 0 ? GsonUtils.get(json, "data", "") : "";
                }
            }
        });
    }
}
