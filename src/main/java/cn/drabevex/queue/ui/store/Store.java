/*
 * Holds the signed-in user's store as one object. Most fields have only a getter; queueStyle and
 * selected are the only ones that can be changed after it is built. AppTestCase builds it with
 * GsonUtils.fromJson from data.storeInfo of the init reply and hands it to
 * StoreUtils.setStoreInfo, so the field names here must match the keys in that reply. Serializing
 * it also serializes queueList, so the Queue elements must be serializable as well.
 */
package cn.drabevex.queue.ui.store;

import cn.drabevex.queue.ui.queue.Queue;

import java.io.Serializable;
import java.util.List;

/**
 * Store of the signed-in user, as the server sends it; StoreUtils.setStoreInfo keeps the current one.
 */
public class Store implements Serializable {
    /**
     * The tests read this id from the storeAdd reply and post it back to /api/queueCommon/init to
     * load the store again.
     */
    private String storeId;
    private String storeName;
    private String storeLogo;
    private String storeLogoSmall;
    private String storeDesc;
    private String storeQrcode;
    /**
     * Opening hours stay the strings received; nothing here parses or checks them.
     */
    private String storeStartHour;
    private String storeEndHour;
    private String storeExpireTime;
    private String storeLicense;
    private String businessLicense;
    private String createUserId;
    private String category;
    private String province;
    private String city;
    private String district;
    private String address;
    private String phone;
    /**
     * Primitive doubles, so a store never given coordinates reads 0.0, 0.0 rather than null.
     */
    private double latitude;
    private double longitude;
    private int state;
    /**
     * An int, not a boolean; the getter hands the number back unchanged.
     */
    private int isOwner;
    private String queueScene;
    private String queueStyle;
    private String queueReceiveCross;
    private int dingdong;
    private String voice;
    private String speaker;
    private String speakerName;
    private int spd;
    private int pit;
    private int vol;
    private int rpt;
    private String wifiSsid;
    private String wifiPwd;
    /**
     * The store's queues ride inside the store object, so the whole list is carried wherever the
     * store is.
     */
    private List<Queue> queueList;
    /**
     * One of only two fields with a setter, so it can be changed on a loaded store without a new
     * reply.
     */
    private int selected;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public String getStoreLogoSmall() {
        return storeLogoSmall;
    }

    public String getStoreDesc() {
        return storeDesc;
    }

    public String getStoreQrcode() {
        return storeQrcode;
    }

    public String getStoreStartHour() {
        return storeStartHour;
    }

    public String getStoreEndHour() {
        return storeEndHour;
    }

    public String getStoreExpireTime() {
        return storeExpireTime;
    }

    public String getStoreLicense() {
        return storeLicense;
    }

    public String getBusinessLicense() {
        return businessLicense;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public String getCategory() {
        return category;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getState() {
        return state;
    }

    public int getIsOwner() {
        return isOwner;
    }

    public String getQueueScene() {
        return queueScene;
    }

    public String getQueueStyle() {
        return queueStyle;
    }

    public void setQueueStyle(String queueStyle) {
        this.queueStyle = queueStyle;
    }

    public String getQueueReceiveCross() {
        return queueReceiveCross;
    }

    public int getDingdong() {
        return dingdong;
    }

    public String getVoice() {
        return voice;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public int getSpd() {
        return spd;
    }

    public int getPit() {
        return pit;
    }

    public int getVol() {
        return vol;
    }

    public int getRpt() {
        return rpt;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public List<Queue> getQueueList() {
        return queueList;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
