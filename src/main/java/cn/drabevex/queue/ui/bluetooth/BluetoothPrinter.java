/*
 * Holds one Bluetooth printer's settings as read-only values, since every field has only a getter.
 * Being Serializable, it can be passed whole as an Intent or Bundle extra. contentSetting is a
 * list of string-to-string maps with no keys fixed by this class.
 */
package cn.drabevex.queue.ui.bluetooth;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A user's Bluetooth printer slot; an empty deviceId (the MAC address) is a free slot.
 */
public class BluetoothPrinter implements Serializable {
    private String type;
    private String typeName;
    private String deviceId;
    private String name;
    private List<Map<String, String>> contentSetting;
    private int cutType;
    private int paperWidth;
    private int printTimes;

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public List<Map<String, String>> getContentSetting() {
        return contentSetting;
    }

    public int getCutType() {
        return cutType;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public int getPrintTimes() {
        return printTimes;
    }
}
