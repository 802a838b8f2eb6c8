package cn.drabevex.easyandroid.eventbus.bean;

/**
 * Result of an object request: the "data" value of the envelope parsed as T.
 */
public class EasyObjectEvent<T> extends EasyBaseEvent {

    public T data;

    public EasyObjectEvent(int code, String message, T data) {
        super(code, message);
        this.data = data;
    }

    public EasyObjectEvent(int code, String message, T data, Object extra) {
        this(code, message, data);
        this.extra = extra;
    }
}
