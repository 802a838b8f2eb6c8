/*
 * Holds one member record of a store as read-only values behind getters, and it is Serializable so
 * it can travel in an Intent. Both gender and genderDesc are kept as strings side by side.
 * birthday and createAt stay strings, and nothing here parses them as dates.
 */
package cn.drabevex.queue.ui.store.member;

import java.io.Serializable;

/**
 * A user as one store sees it.
 */
public class StoreMember implements Serializable {
    private String userId;
    private String nickName;
    private String avatar;
    private String phone;
    private int memberType;
    private String gender;
    private String genderDesc;
    private String birthday;
    private String remark;
    private String createAt;

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhone() {
        return phone;
    }

    public int getMemberType() {
        return memberType;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderDesc() {
        return genderDesc;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreateAt() {
        return createAt;
    }
}
