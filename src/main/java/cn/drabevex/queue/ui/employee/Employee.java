/*
 * Holds one store employee record as plain string fields with getters and setters, and is
 * Serializable so it can be put into bundles or intents. Identity rests only on employeeId: equals
 * and hashCode ignore every other field, so two records with the same id match in sets, maps and
 * list lookups even if their names, phones or states differ.
 */
package cn.drabevex.queue.ui.employee;

import java.io.Serializable;
import java.util.Objects;

public class Employee implements Serializable {
    /**
     * Every value, the times and type included, is kept as a raw string; nothing here parses or
     * checks them.
     */
    private String employeeId;
    private String nickName;
    private String avatar;
    private String appPackage;
    private String userId;
    private String employeePhone;
    private String storeId;
    private String employeeType;
    private String state;
    private String createTime;
    private String updateTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain Employee,
        // even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        Employee employee = (Employee) o;
        // Two records whose ids are both null count as equal.
        return Objects.equals(employeeId, employee.employeeId);
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEmployeePhone() {
        return employeePhone;
    }

    public String getEmployeeType() {
        return employeeType;
    }

    public String getNickName() {
        return nickName;
    }

    public String getState() {
        return state;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Hashing only employeeId keeps this consistent with equals, so equal records always land
        // in the same hash bucket.
        return Objects.hash(employeeId);
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeePhone(String employeePhone) {
        this.employeePhone = employeePhone;
    }

    public void setEmployeeType(String employeeType) {
        this.employeeType = employeeType;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
