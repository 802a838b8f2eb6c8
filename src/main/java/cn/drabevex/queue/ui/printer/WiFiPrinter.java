/*
 * Holds one cloud printer's settings as read-only values, since every field has only a getter, and
 * it is Serializable so it can travel whole in an Intent or Bundle. It has the same fields as
 * BluetoothPrinter, with printerSn in place of deviceId. It adds a printerBrand and a
 * printWhenUserTake value, which is kept as a String and not a boolean.
 */
package cn.drabevex.queue.ui.printer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A store's cloud printer slot; an empty printerSn is a free slot.
 */
public class WiFiPrinter implements Serializable {
    private String type;
    private String typeName;
    private String printerBrand;
    private String printerSn;
    private String name;
    private List<Map<String, String>> contentSetting;
    private int cutType;
    private int paperWidth;
    private int printTimes;
    private String printWhenUserTake;

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getPrinterBrand() {
        return printerBrand;
    }

    public String getPrinterSn() {
        return printerSn;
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

    public String getPrintWhenUserTake() {
        return printWhenUserTake;
    }
}
