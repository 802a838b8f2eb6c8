package cn.drabevex.easyandroid.util.gson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import cn.drabevex.easyandroid.util.LogUtils;

/**
 * Null-safe Gson helpers: a missing, null or unreadable value gives the default (or null / an
 * empty list).
 */
public final class GsonUtils {

    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (RuntimeException e) {
            LogUtils.e(e, "fromJson " + clazz.getSimpleName());
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return fromJson(JsonParser.parseString(json == null ? "" : json), clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> ArrayList<T> fromJsonArray(JsonElement json, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<>();
        if (json == null || !json.isJsonArray()) {
            return list;
        }
        for (JsonElement element : json.getAsJsonArray()) {
            list.add(fromJson(element, clazz));
        }
        return list;
    }

    public static <T> ArrayList<T> fromJsonArray(String json, Class<T> clazz) {
        try {
            return fromJsonArray(JsonParser.parseString(json == null ? "" : json), clazz);
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static JsonPrimitive primitive(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }

    public static boolean get(JsonObject json, String key, boolean def) {
        JsonPrimitive value = primitive(json, key);
        return value == null ? def : value.getAsBoolean();
    }

    public static double get(JsonObject json, String key, double def) {
        JsonPrimitive value = primitive(json, key);
        try {
            return value == null ? def : value.getAsDouble();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int get(JsonObject json, String key, int def) {
        JsonPrimitive value = primitive(json, key);
        try {
            return value == null ? def : value.getAsInt();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String get(JsonObject json, String key, String def) {
        JsonPrimitive value = primitive(json, key);
        return value == null ? def : value.getAsString();
    }

    public static JsonArray getJsonArray(JsonObject json, String key) {
        return hasJsonArray(json, key) ? json.getAsJsonArray(key) : null;
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        return hasJsonObject(json, key) ? json.getAsJsonObject(key) : null;
    }

    public static boolean has(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull();
    }

    public static boolean hasJsonArray(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonArray();
    }

    public static boolean hasJsonObject(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject();
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
