/*
 * Plain serializable data holder for one shop: its ids, name, logo and description, location in
 * province, city, district and address parts, phone, an owner flag, its queues, creation and
 * update times, and speech playback settings. It has only getters and setters, so every field
 * stays null or 0 until a setter or a deserializer fills it. ShopDapingAddressListFragment builds
 * Shop objects from a shop list response, saves the first one through ShopManager and reads its
 * shopId.
 */
package cn.drabevex.queue.ui.shop;

import cn.drabevex.queue.ui.queue.Queue;

import java.io.Serializable;
import java.util.List;

/**
 * Default Java serialization can write this object only if every non-transient field value is
 * serializable too, which here includes the list in queueList and each Queue in it.
 */
public class Shop implements Serializable {
    private String shopId;//商店ID
    private String categoryId;//分组
    private String userId;//店主
    private String shopName;//店名
    private String shopLogo;//商店LOGO
    private String shopDesc;//商店描述
    private String province;//省份
    private String city;//城市
    private String district;//地区
    private String address;//地址
    private String phone;//商家电话
    /**
     * Kept as an int, not a boolean, and no range is enforced, so callers compare it against
     * numbers.
     */
    private int isOwner;//是否为店主

    /**
     * Stays null until setQueueList is called; nothing here creates an empty list.
     */
    private List<Queue> queueList;
    /**
     * Both timestamps are stored as raw strings with no parsing or format check.
     */
    private String createTime;//创建时间
    private String updateTime;//更新时间

    private String speaker;//发音人
    private String voice;//语音
    /**
     * The four speech numbers are stored as given, with no range clamping, and default to 0.
     */
    private int vol;//音量
    private int spd;//语速
    private int pit;//音调
    private int rpt;//号码播报遍数

    public String getAddress() {
        return address;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCity() {
        return city;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDistrict() {
        return district;
    }

    public int getIsOwner() {
        return isOwner;
    }

    public String getPhone() {
        return phone;
    }

    public int getPit() {
        return pit;
    }

    public String getProvince() {
        return province;
    }

    public List<Queue> getQueueList() {
        return queueList;
    }

    public int getRpt() {
        return rpt;
    }

    public String getShopDesc() {
        return shopDesc;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public int getSpd() {
        return spd;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getVoice() {
        return voice;
    }

    public int getVol() {
        return vol;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setIsOwner(int isOwner) {
        this.isOwner = isOwner;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPit(int pit) {
        this.pit = pit;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * Stores the caller's list reference itself, not a copy, so later changes to that list show
     * through getQueueList.
     */
    public void setQueueList(List<Queue> queueList) {
        this.queueList = queueList;
    }

    public void setRpt(int rpt) {
        this.rpt = rpt;
    }

    public void setShopDesc(String shopDesc) {
        this.shopDesc = shopDesc;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSpd(int spd) {
        this.spd = spd;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void setVol(int vol) {
        this.vol = vol;
    }
}
