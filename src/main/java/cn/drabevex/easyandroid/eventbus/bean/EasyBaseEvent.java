package cn.drabevex.easyandroid.eventbus.bean;

/**
 * Result of a request without payload: the envelope's code (0 = success) and message, and its
 * "extra" value kept as the raw Gson JsonElement (or null).
 */
public class EasyBaseEvent {

    public int code;
    public String message;
    public Object extra;

    public EasyBaseEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
