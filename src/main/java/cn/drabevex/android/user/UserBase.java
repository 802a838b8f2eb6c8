package cn.drabevex.android.user;

/**
 * A user as the server sends it (login reply, init's userInfo/storeOwner, userGet). Gson maps the
 * JSON keys onto these fields by name.
 */
public class UserBase {

    private String userId;
    private String nickName;
    private String avatar;
    private String phone;
    /**
     * 40 and above lifts the store VIP gates.
     */
    private int userType;
    /**
     * Role in the store of the current init call: 10 none, 11 employee, 12 manager, 13 admin, 14
     * final admin.
     */
    private int employeeType;
    /**
     * Store VIP tier of an owner: 0 unpaid, 20 and above paid.
     */
    private int vipType;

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

    public int getUserType() {
        return userType;
    }

    public int getEmployeeType() {
        return employeeType;
    }

    public int getVipType() {
        return vipType;
    }
}
