package cn.drabevex.queue.ui.store.goods;

import java.io.Serializable;

/**
 * Goods a store sells to its members: normal, single, combo or recharge.
 */
public class StoreMemberGoods implements Serializable {
    private String goodsId;
    private String goodsName;
    private String goodsLogoSmall;
    private String goodsType;
    private String goodsTypeName;
    private String goodsDesc;
    private String comboValidUnit;
    private String comboValidUnitDesc;
    private double originalPrice;
    private double salePrice;
    private String buyNotice;
    private int state;
    private int needVerify;

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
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

    public String getComboValidUnit() {
        return comboValidUnit;
    }

    public String getComboValidUnitDesc() {
        return comboValidUnitDesc;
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

    public int getState() {
        return state;
    }

    public int getNeedVerify() {
        return needVerify;
    }
}
