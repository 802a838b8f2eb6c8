/*
 * Builds one form POST from fields gathered in a key-sorted map, sends it through the EasyHttp
 * client and turns the JSON envelope of the reply into an event or a raw JsonObject. Every public
 * result method goes through executeJson. A still-valid cached reply is answered first. Otherwise
 * a copy of the fields gains the optional timestamp, nonce and sign, the request goes out with the
 * stored token, and a bad status or a reply that is not a JSON object becomes an IOException. The
 * reply cache is static, shared by all instances and guarded by synchronizing on it. Setters only
 * change builder state, so they must run before an observe or execute call reads it.
 */
package cn.drabevex.easyandroid.http;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.encryption.MD5Utils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One form POST (application/x-www-form-urlencoded) to the server base URL + path, with the
 * signed-in user's token (preference "user_token") in the header X-Token. The reply is the
 * envelope {code, message, data, extra}.
 * <p>
 * observeTo* run the call on the io scheduler and deliver on the main thread; a failed call (IO,
 * HTTP status, a reply that is not a JSON object) goes to onError. executeTo* block and report a
 * failure as code -1 with its message (executeToJson: null).
 */
public class EasyHttpPost {

    /** Replies of calls with cacheTime > 0, by url + params, least recently used dropped first. */
    private static final Map<String, CacheEntry> CACHE = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
        // Checked after each put. The map is in access order (the true argument), so the eldest
        // entry is the one least recently read or written. At most 64 replies are kept, and the
        // 65th put drops one.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > 64;
        }
    };

    /**
     * Used only for the absolute URL and the token preference.
     */
    private final Context context;
    /**
     * Caller fields. The TreeMap keeps keys sorted, so neither the cache key nor the sign string
     * depends on the order of param calls. A repeated key keeps its last value.
     */
    private final TreeMap<String, String> params = new TreeMap<>();
    private String url = "";
    private int cacheTime;
    private boolean sign;
    private boolean timestamp;
    private boolean nonce;

    EasyHttpPost(Context context) {
        // The given context is kept only when getApplicationContext returns null. Otherwise the
        // application context is held, so a pending request keeps no Activity alive.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public EasyHttpPost url(String url) {
        // Null becomes "", so the cache key, the error messages and EasyHttp.absolute never see
        // null.
        this.url = url == null ? "" : url;
        return this;
    }

    public EasyHttpPost param(String key, Object value) {
        // Values are stored as text, and null becomes an empty field. For example, param("page",
        // 2) stores "2" and param("q", null) stores "".
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    public EasyHttpPost params(Map<String, ?> params) {
        // A null map adds nothing. Each entry goes through param, so null values also become "".
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                param(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /** Seconds for which a successful reply is answered from the client cache (0 = not cached). */
    public EasyHttpPost cacheTime(int seconds) {
        // Read when the call runs. Zero or a negative value turns off both the lookup and the
        // store.
        this.cacheTime = seconds;
        return this;
    }

    /** Adds the field "sign": MD5 of the other fields as "k=v" pairs sorted by key, joined by "&". */
    public EasyHttpPost sign(boolean sign) {
        this.sign = sign;
        return this;
    }

    /** Adds the field "timestamp": the current time in seconds. */
    public EasyHttpPost timestamp(boolean timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /** Adds the field "nonce": random hex. */
    public EasyHttpPost nonce(boolean nonce) {
        this.nonce = nonce;
        return this;
    }

    /** Kept for the callers: the body travels as plain form fields either way. */
    public EasyHttpPost encrypt(boolean encrypt) {
        return this;
    }

    public Observable<EasyBaseEvent> observeToEasyBase() {
        // Each subscription runs executeJson again, so subscribing twice sends two requests unless
        // the cache answers.
        return observe(() -> toBase(executeJson()));
    }

    public <T> Observable<EasyListEvent<T>> observeToEasyList(Class<T> clazz) {
        return observe(() -> toList(executeJson(), clazz));
    }

    public <T> Observable<EasyObjectEvent<T>> observeToEasyObject(Class<T> clazz) {
        return observe(() -> toObject(executeJson(), clazz));
    }

    public Observable<JsonObject> observeToJson() {
        return observe(this::executeJson);
    }

    public EasyBaseEvent executeToEasyBase() {
        try {
            // Runtime exceptions such as a JSON syntax error from the parser are caught too and
            // also become code -1.
            return toBase(executeJson());
        } catch (Exception e) {
            LogUtils.e(e, url);
            return new EasyBaseEvent(-1, e.getMessage());
        }
    }

    public <T> EasyListEvent<T> executeToEasyList(Class<T> clazz) {
        try {
            return toList(executeJson(), clazz);
        } catch (Exception e) {
            LogUtils.e(e, url);
            // A failed call still returns an empty, non-null list.
            return new EasyListEvent<>(-1, e.getMessage(), new ArrayList<>(), null);
        }
    }

    public <T> EasyObjectEvent<T> executeToEasyObject(Class<T> clazz) {
        try {
            return toObject(executeJson(), clazz);
        } catch (Exception e) {
            LogUtils.e(e, url);
            return new EasyObjectEvent<>(-1, e.getMessage(), null, null);
        }
    }

    public JsonObject executeToJson() {
        try {
            return executeJson();
        } catch (Exception e) {
            LogUtils.e(e, url);
            return null;
        }
    }

    /**
     * Wraps a blocking call. The work starts on an io thread at subscription, and the value and
     * completion are delivered on the main thread.
     */
    private static <R> Observable<R> observe(Callable<R> call) {
        // A call disposed while it runs is interrupted and fails; tryOnError drops that failure
        // instead of handing it to RxJavaPlugins.onError, which would end the app.
        return Observable.<R>create(emitter -> {
            try {
                emitter.onNext(call.call());
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private JsonObject executeJson() throws IOException {
        // The key uses only the caller's fields, not timestamp, nonce or sign, so those changing
        // values do not defeat the cache. For example, url "/api/x" with b=2 then a=1 gives
        // "/api/x?{a=1, b=2}".
        String cacheKey = url + "?" + params;
        if (cacheTime > 0) {
            String cached = cached(cacheKey);
            if (cached != null) {
                // The stored body is parsed again on each hit, so every caller gets its own
                // JsonObject and none can change what the cache holds.
                return JsonParser.parseString(cached).getAsJsonObject();
            }
        }
        // The generated fields go into this copy and never into params. A second execution of the
        // same builder keeps the same cache key and gets a new timestamp and nonce.
        TreeMap<String, String> fields = new TreeMap<>(params);
        if (timestamp) {
            // Seconds, not milliseconds: 1234567 ms gives "1234".
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        }
        if (nonce) {
            // A random UUID with its four dashes removed, which leaves 32 hex characters.
            fields.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        }
        // Runs after timestamp and nonce are added, so both are covered by the sign. The sign
        // field itself is put afterwards and is not part of the string. For example, fields a=1
        // and b=2 sign the text "a=1&b=2", with values unencoded.
        if (sign) {
            StringBuilder pairs = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // The first pair gets no leading "&". The order is the TreeMap's, by
                // String.compareTo, so upper-case keys sort before lower-case ones.
                pairs.append(pairs.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
            fields.put("sign", MD5Utils.md5(pairs.toString()));
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        Request.Builder request = new Request.Builder().url(EasyHttp.absolute(context, url)).post(form.build());
        String token = PreferencesUtils.get(context, "user_token", "");
        // An empty or missing token (the preference default is "") sends no X-Token header at all.
        if (!TextUtils.isEmpty(token)) {
            request.header("X-Token", token);
        }
        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = EasyHttp.client().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                // Raised before the body is read. The message holds the status code and the path,
                // e.g. "HTTP 500 /api/x".
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            // The raw text is kept because the cache stores text, not the parsed tree.
            String body = response.body().string();
            JsonElement json = JsonParser.parseString(body);
            // A JSON array, a bare value or a literal null all fail here.
            if (!json.isJsonObject()) {
                throw new IOException("Not a JSON object: " + url);
            }
            // Only envelopes with code 0 are stored, so error replies are fetched again next time.
            // The entry expires cacheTime seconds later: 30 s stored at 1,000,000 ms gives
            // expiresAt 1,030,000. The 1000L makes the product a long, so a large second count
            // cannot overflow int.
            if (cacheTime > 0 && GsonUtils.get(json.getAsJsonObject(), "code", -1) == 0) {
                // Synchronized because requests run on several io threads and LinkedHashMap is not
                // thread-safe. An access-ordered map changes even on get.
                synchronized (CACHE) {
                    CACHE.put(cacheKey, new CacheEntry(System.currentTimeMillis() + cacheTime * 1000L, body));
                }
            }
            return json.getAsJsonObject();
        }
    }

    /**
     * Returns the body of a live entry, or null. An entry is still live at exactly expiresAt and
     * is removed once the clock passes it. The get also marks it as most recently used.
     */
    private static String cached(String key) {
        synchronized (CACHE) {
            CacheEntry entry = CACHE.get(key);
            if (entry != null && entry.expiresAt < System.currentTimeMillis()) {
                CACHE.remove(key);
                entry = null;
            }
            return entry == null ? null : entry.body;
        }
    }

    /**
     * Passes -1 and "" as the defaults for code and message, and attaches extra as the raw
     * element.
     */
    private static EasyBaseEvent toBase(JsonObject json) {
        EasyBaseEvent event = new EasyBaseEvent(GsonUtils.get(json, "code", -1), GsonUtils.get(json, "message", ""));
        event.extra = extra(json);
        return event;
    }

    private static <T> EasyListEvent<T> toList(JsonObject json, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        JsonElement data = json.get("data");
        // Data that is missing, null or not an array gives an empty list rather than an error.
        // Each element converts through data, so a JSON null element adds a null item.
        if (data != null && data.isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray()) {
                list.add(data(element, clazz));
            }
        }
        return new EasyListEvent<>(GsonUtils.get(json, "code", -1), GsonUtils.get(json, "message", ""), list, extra(json));
    }

    private static <T> EasyObjectEvent<T> toObject(JsonObject json, Class<T> clazz) {
        // The whole data element converts through data, so a missing or null data gives a null
        // object that still carries the envelope's code and message.
        return new EasyObjectEvent<>(GsonUtils.get(json, "code", -1), GsonUtils.get(json, "message", ""), data(json.get("data"), clazz), extra(json));
    }

    /** The raw JsonElement of "extra", or null. */
    private static Object extra(JsonObject json) {
        JsonElement extra = json.get("extra");
        return extra == null || extra.isJsonNull() ? null : extra;
    }

    /**
     * Converts one element to clazz. A missing element or JSON null gives null.
     */
    private static <T> T data(JsonElement data, Class<T> clazz) {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        if (clazz == String.class) {
            // A primitive gives its own text and anything else gives its JSON text: "abc" gives
            // abc, and {"a":1} gives {"a":1}.
            return clazz.cast(data.isJsonPrimitive() ? data.getAsString() : data.toString());
        }
        // Asking for JsonElement, JsonObject and the like returns the element itself without a
        // Gson round trip.
        if (clazz.isInstance(data)) {
            return clazz.cast(data);
        }
        return GsonUtils.fromJson(data, clazz);
    }

    private static class CacheEntry {
        /**
         * Wall-clock milliseconds after which the entry is dropped on its next lookup.
         */
        final long expiresAt;
        /**
         * The reply body exactly as received.
         */
        final String body;

        CacheEntry(long expiresAt, String body) {
            this.expiresAt = expiresAt;
            this.body = body;
        }
    }
}
