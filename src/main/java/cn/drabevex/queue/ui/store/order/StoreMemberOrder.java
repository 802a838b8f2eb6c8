/*
 * Holds one member order as read-only values behind getters, and it is Serializable so it can be
 * passed between screens. For combo times it keeps comboTimes, comboTimesLeft and comboTimesImport
 * side by side. Recharge money has the matching trio, rechargeMoney, rechargeMoneyLeft and
 * rechargeMoneyImport. Nothing in the class changes the left values, so a newer balance needs a
 * newly read object. Money for the recharge is held as doubles, while payPrice is a String.
 */
package cn.drabevex.queue.ui.store.order;

import java.io.Serializable;

/**
 * A member's order of store goods, with the combo times or recharge money left on it.
 */
public class StoreMemberOrder implements Serializable {
    private String orderId;
    private String orderPrefix;
    private String storeName;
    private String userId;
    private String userNickName;
    private String createUserId;
    private String createUserNickName;
    private String goodsName;
    private String goodsLogoSmall;
    private String goodsType;
    private String goodsTypeName;
    private int needVerify;
    private int comboTimes;
    /**
     * Primitive int: an order without combo times reads 0 here, the same as one used up.
     */
    private int comboTimesLeft;
    private int comboTimesImport;
    /**
     * The expiry and all other times stay the strings received; nothing here parses them.
     */
    private String comboTimesExpireAt;
    private String comboValidUnit;
    private String comboValidUnitDesc;
    private String payType;
    private String payTypeDesc;
    /**
     * A String, unlike the double recharge amounts, so it is shown exactly as received with no
     * arithmetic here.
     */
    private String payPrice;
    private String payAt;
    private double rechargeMoney;
    private double rechargeMoneyLeft;
    private double rechargeMoneyImport;
    /**
     * An int code; the class gives its values no names.
     */
    private int status;
    private String renewNotice;
    private String memo;
    private String memoPic;
    private String createAt;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderPrefix() {
        return orderPrefix;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public String getCreateUserNickName() {
        return createUserNickName;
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

    public int getNeedVerify() {
        return needVerify;
    }

    public int getComboTimes() {
        return comboTimes;
    }

    public int getComboTimesLeft() {
        return comboTimesLeft;
    }

    public int getComboTimesImport() {
        return comboTimesImport;
    }

    public String getComboTimesExpireAt() {
        return comboTimesExpireAt;
    }

    public String getComboValidUnit() {
        return comboValidUnit;
    }

    public String getComboValidUnitDesc() {
        return comboValidUnitDesc;
    }

    public String getPayType() {
        return payType;
    }

    public String getPayTypeDesc() {
        return payTypeDesc;
    }

    public String getPayPrice() {
        return payPrice;
    }

    public String getPayAt() {
        return payAt;
    }

    public double getRechargeMoney() {
        return rechargeMoney;
    }

    public double getRechargeMoneyLeft() {
        return rechargeMoneyLeft;
    }

    public double getRechargeMoneyImport() {
        return rechargeMoneyImport;
    }

    public int getStatus() {
        return status;
    }

    public String getRenewNotice() {
        return renewNotice;
    }

    public String getMemo() {
        return memo;
    }

    public String getMemoPic() {
        return memoPic;
    }

    public String getCreateAt() {
        return createAt;
    }
}
