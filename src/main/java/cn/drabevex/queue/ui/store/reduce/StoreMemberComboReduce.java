/*
 * Holds one redemption record read-only through getters, and it is Serializable. Its orderId
 * refers to a StoreMemberOrder, and it carries its own comboTimesLeft number, which nothing here
 * keeps in step with the order's. realMoney is kept as a String.
 */
package cn.drabevex.queue.ui.store.reduce;

import java.io.Serializable;

/**
 * One redemption of combo times from an order.
 */
public class StoreMemberComboReduce implements Serializable {
    private String reduceId;
    private String orderId;
    private String userId;
    private String userNickName;
    private String createUserId;
    private String createUserNickName;
    private String goodsName;
    private String storeName;
    /**
     * A count of times, kept as an int, separate from the money string below.
     */
    private int reduceTimes;
    private String reduceAt;
    private String realMoney;
    private String createAt;
    private int comboTimesLeft;

    public String getReduceId() {
        return reduceId;
    }

    public String getOrderId() {
        return orderId;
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

    public String getStoreName() {
        return storeName;
    }

    public int getReduceTimes() {
        return reduceTimes;
    }

    public String getReduceAt() {
        return reduceAt;
    }

    public String getRealMoney() {
        return realMoney;
    }

    public String getCreateAt() {
        return createAt;
    }

    public int getComboTimesLeft() {
        return comboTimesLeft;
    }
}
