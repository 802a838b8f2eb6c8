/*
 * Holds one goods item a store offers its members. Its values are read-only through getters, and
 * it is Serializable so it can be passed between screens. Prices and giveMoney are doubles, while
 * the combo fields are a count of times with a unit code and that unit's description.
 */
package cn.drabevex.queue.ui.store.goods;

import java.io.Serializable;

/**
 * Goods a store sells to its members: normal, single, combo or recharge.
 */
public class StoreMemberGoods implements Serializable {
    private String goodsId;
    private String goodsName;
    private String goodsLogo;
    private String goodsLogoSmall;
    private String goodsType;
    private String goodsTypeName;
    private String goodsDesc;
    /**
     * Primitive ints and doubles read 0 when never set, so a 0 cannot be told apart from a missing
     * value.
     */
    private int comboTimes;
    private String comboValidUnit;
    private String comboValidUnitDesc;
    private double giveMoney;
    private double originalPrice;
    private double salePrice;
    private String buyNotice;
    private String renewNotice;
    /**
     * The ids and names of several stores are each one string, not a list; this class does not
     * split them.
     */
    private String storeIds;
    private String storeNames;
    private int state;
    /**
     * Kept as an int rather than a boolean.
     */
    private int needVerify;

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsLogo() {
        return goodsLogo;
    }

    public String getGoodsLogoSmall() {
        return goodsLogoSmall;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public String getGoodsTypeName() {
        return goodsTypeName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public int getComboTimes() {
        return comboTimes;
    }

    public String getComboValidUnit() {
        return comboValidUnit;
    }

    public String getComboValidUnitDesc() {
        return comboValidUnitDesc;
    }

    public double getGiveMoney() {
        return giveMoney;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public String getBuyNotice() {
        return buyNotice;
    }

    public String getRenewNotice() {
        return renewNotice;
    }

    public String getStoreIds() {
        return storeIds;
    }

    public String getStoreNames() {
        return storeNames;
    }

    public int getState() {
        return state;
    }

    public int getNeedVerify() {
        return needVerify;
    }
}
