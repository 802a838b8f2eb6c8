package cn.drabevex.easyandroid.eventbus.bean;

import java.util.List;

/**
 * Result of a list request: the "data" array of the envelope parsed into a list.
 */
public class EasyListEvent<T> extends EasyBaseEvent {

    public List<T> list;

    public EasyListEvent(int code, String message, List<T> list, Object extra) {
        super(code, message);
        this.list = list;
        this.extra = extra;
    }
}
