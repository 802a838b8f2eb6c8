/*
 * Holds one received queue entry as plain fields covering the queue, the person queuing, the
 * receive status, wait times, opening hours and the store, each with a getter and setter. Most
 * accessors only read or write their own field, and five getters derive a value instead. The two
 * small-logo getters fall back to the full-size logo when the small one is null or empty. The
 * emptiness of averageQueueTimeSecond acts as a shared switch. It decides which field the two
 * "Fixed" wait-time getters return and which unit string getAverageQueueTimeUnitRes names, and
 * because all three test the same field in the same way they agree for a given instance.
 */
package cn.drabevex.queue.ui.receive;

import android.text.TextUtils;

import cn.drabevex.queue.R;

import java.io.Serializable;

/**
 * Serializable lets an instance go through Java serialization as a whole; every field declared
 * below is a String or an int, so none of them stops that.
 */
public class Receive implements Serializable {

    private String code;
    private String receiveId;
    private String userId;
    private String nickName;
    private String avatar;
    private String remark;
    private String queueId;
    private String queueName;
    private String queueLogo;
    /**
     * Optional value that only getQueueLogoSmall reads, and that getter substitutes queueLogo
     * whenever this is null or "".
     */
    private String queueLogoSmall;
    private String queueDesc;
    private String queueProject;
    private String serialNumber;
    private String useNickName;
    private String usePhone;
    /**
     * A plain int, so it reads 0 until setQueueState is called; nothing in this class gives its
     * values any meaning or checks their range.
     */
    private int queueState;
    private String queuingSerialNumber;

    private String queuingRank;
    private String queuingRankTag;
    private String queuingNickName;
    private String queuingNickName1;
    private String queuingPhone;
    private String queuingPhone1;
    private String queuingNumber;
    private String queuingNumber0;
    private String queuingNumber1;
    private String queuingProject;
    private String queuingRemark;
    /**
     * Stored apart from receiveStateText and never derived from it or into it, so the number and
     * the text can disagree if only one of them is set.
     */
    private int receiveState;
    private String receiveStateText;
    private String receiveType;
    private String callTime;
    private String processingTitle;
    private String processingTime;
    private String waitedTime;
    /**
     * Returned by getWaitedTimeFixed only when averageQueueTimeSecond is non-empty; otherwise that
     * getter returns waitedTime and this value is ignored.
     */
    private String waitedTimeSecond;
    private String createTime;
    private String updateTime;

    private String flowingStepName;
    private String flowingStatusName;
    private String flowingStatusValue;
    private String flowingStatusReason;

    /**
     * Taken as given and defaulting to 0; nothing here counts entries to produce it.
     */
    private int beforeQty;
    private String beforeWaitTime;
    /**
     * Read by getBeforeWaitTimeFixed in place of beforeWaitTime under the same rule that governs
     * waitedTimeSecond.
     */
    private String beforeWaitTimeSecond;

    private String startHour;
    private String endHour;
    private String averageQueueTime;
    /**
     * The switch field. When it is null or "", getWaitedTimeFixed, getBeforeWaitTimeFixed and
     * getAverageQueueTimeUnitRes take their first branch (waitedTime, beforeWaitTime and the _m
     * unit string). Any non-empty text, even "0", selects the Second-suffixed fields and the _s
     * unit string instead, because TextUtils.isEmpty tests only for null or zero length.
     */
    private String averageQueueTimeSecond;
    private int limitPeopleQty;

    /**
     * Store data sits in the same object as the queue data, and storeLogoSmall is the only store
     * field with a derived getter.
     */
    private String storeId;
    private String storeName;
    private String storeLogo;
    private String storeLogoSmall;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueLogo() {
        return queueLogo;
    }

    public void setQueueLogo(String queueLogo) {
        this.queueLogo = queueLogo;
    }

    /**
     * The result is never "" while queueLogo has text. For example, queueLogoSmall = "" and
     * queueLogo = "q.png" returns "q.png". When both are null the result is null, so a non-null
     * value is not guaranteed.
     */
    public String getQueueLogoSmall() {
        if(!TextUtils.isEmpty(queueLogoSmall)){
            return queueLogoSmall;
        }
        return queueLogo;
    }

    public void setQueueLogoSmall(String queueLogoSmall) {
        this.queueLogoSmall = queueLogoSmall;
    }

    public String getQueueDesc() {
        return queueDesc;
    }

    public void setQueueDesc(String queueDesc) {
        this.queueDesc = queueDesc;
    }

    public String getQueueProject() {
        return queueProject;
    }

    public void setQueueProject(String queueProject) {
        this.queueProject = queueProject;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUseNickName() {
        return useNickName;
    }

    public void setUseNickName(String useNickName) {
        this.useNickName = useNickName;
    }

    public String getUsePhone() {
        return usePhone;
    }

    public void setUsePhone(String usePhone) {
        this.usePhone = usePhone;
    }

    public int getQueueState() {
        return queueState;
    }

    public void setQueueState(int queueState) {
        this.queueState = queueState;
    }

    public String getQueuingSerialNumber() {
        return queuingSerialNumber;
    }

    public void setQueuingSerialNumber(String queuingSerialNumber) {
        this.queuingSerialNumber = queuingSerialNumber;
    }

    public String getQueuingRank() {
        return queuingRank;
    }

    public void setQueuingRank(String queuingRank) {
        this.queuingRank = queuingRank;
    }

    public String getQueuingRankTag() {
        return queuingRankTag;
    }

    public void setQueuingRankTag(String queuingRankTag) {
        this.queuingRankTag = queuingRankTag;
    }

    public String getQueuingNickName() {
        return queuingNickName;
    }

    public void setQueuingNickName(String queuingNickName) {
        this.queuingNickName = queuingNickName;
    }

    public String getQueuingNickName1() {
        return queuingNickName1;
    }

    public void setQueuingNickName1(String queuingNickName1) {
        this.queuingNickName1 = queuingNickName1;
    }

    public String getQueuingPhone() {
        return queuingPhone;
    }

    public void setQueuingPhone(String queuingPhone) {
        this.queuingPhone = queuingPhone;
    }

    public String getQueuingPhone1() {
        return queuingPhone1;
    }

    public void setQueuingPhone1(String queuingPhone1) {
        this.queuingPhone1 = queuingPhone1;
    }

    public String getQueuingNumber() {
        return queuingNumber;
    }

    public void setQueuingNumber(String queuingNumber) {
        this.queuingNumber = queuingNumber;
    }

    public String getQueuingNumber0() {
        return queuingNumber0;
    }

    public void setQueuingNumber0(String queuingNumber0) {
        this.queuingNumber0 = queuingNumber0;
    }

    public String getQueuingNumber1() {
        return queuingNumber1;
    }

    public void setQueuingNumber1(String queuingNumber1) {
        this.queuingNumber1 = queuingNumber1;
    }

    public String getQueuingProject() {
        return queuingProject;
    }

    public void setQueuingProject(String queuingProject) {
        this.queuingProject = queuingProject;
    }

    public String getQueuingRemark() {
        return queuingRemark;
    }

    public void setQueuingRemark(String queuingRemark) {
        this.queuingRemark = queuingRemark;
    }

    public int getReceiveState() {
        return receiveState;
    }

    public void setReceiveState(int receiveState) {
        this.receiveState = receiveState;
    }

    public String getReceiveStateText() {
        return receiveStateText;
    }

    public void setReceiveStateText(String receiveStateText) {
        this.receiveStateText = receiveStateText;
    }

    public String getReceiveType() {
        return receiveType;
    }

    public void setReceiveType(String receiveType) {
        this.receiveType = receiveType;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public String getProcessingTitle() {
        return processingTitle;
    }

    public void setProcessingTitle(String processingTitle) {
        this.processingTitle = processingTitle;
    }

    public String getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(String processingTime) {
        this.processingTime = processingTime;
    }

    public String getWaitedTime() {
        return waitedTime;
    }

    public void setWaitedTime(String waitedTime) {
        this.waitedTime = waitedTime;
    }

    public String getWaitedTimeSecond() {
        return waitedTimeSecond;
    }

    public void setWaitedTimeSecond(String waitedTimeSecond) {
        this.waitedTimeSecond = waitedTimeSecond;
    }

    /**
     * Pairs the returned value with the unit from getAverageQueueTimeUnitRes. With
     * averageQueueTimeSecond = "45", waitedTime = "2" and waitedTimeSecond = "120", it returns
     * "120". With averageQueueTimeSecond = null, it returns "2". The two fields do not back each
     * other up: if the chosen one is null, null is returned even when the other is set.
     */
    public String getWaitedTimeFixed() {
        if(TextUtils.isEmpty(getAverageQueueTimeSecond())){
            return getWaitedTime();
        }
        return getWaitedTimeSecond();
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getBeforeQty() {
        return beforeQty;
    }

    public void setBeforeQty(int beforeQty) {
        this.beforeQty = beforeQty;
    }

    public String getBeforeWaitTime() {
        return beforeWaitTime;
    }

    public void setBeforeWaitTime(String beforeWaitTime) {
        this.beforeWaitTime = beforeWaitTime;
    }

    public String getBeforeWaitTimeSecond() {
        return beforeWaitTimeSecond;
    }

    public void setBeforeWaitTimeSecond(String beforeWaitTimeSecond) {
        this.beforeWaitTimeSecond = beforeWaitTimeSecond;
    }

    /**
     * Applies the same selection as getWaitedTimeFixed to beforeWaitTime and beforeWaitTimeSecond,
     * so both wait figures shown for one entry use the same unit.
     */
    public String getBeforeWaitTimeFixed() {
        if(TextUtils.isEmpty(getAverageQueueTimeSecond())){
            return getBeforeWaitTime();
        }
        return getBeforeWaitTimeSecond();
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    public String getAverageQueueTime() {
        return averageQueueTime;
    }

    public void setAverageQueueTime(String averageQueueTime) {
        this.averageQueueTime = averageQueueTime;
    }

    public String getAverageQueueTimeSecond() {
        return averageQueueTimeSecond;
    }

    public void setAverageQueueTimeSecond(String averageQueueTimeSecond) {
        this.averageQueueTimeSecond = averageQueueTimeSecond;
    }

    /**
     * Returns a string resource id from this module's R rather than text, so the caller resolves
     * it through a Context. Its test is identical to the one in both Fixed getters, so the label
     * and the number switch together.
     */
    public int getAverageQueueTimeUnitRes(){
        if(TextUtils.isEmpty(averageQueueTimeSecond)){
            return R.string.queue_add_average_queue_unit_m;
        }
        return R.string.queue_add_average_queue_unit_s;
    }

    public int getLimitPeopleQty() {
        return limitPeopleQty;
    }

    public void setLimitPeopleQty(int limitPeopleQty) {
        this.limitPeopleQty = limitPeopleQty;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public void setStoreLogo(String storeLogo) {
        this.storeLogo = storeLogo;
    }

    /**
     * Applies the same fallback as getQueueLogoSmall to storeLogoSmall and storeLogo. The result
     * can be null only when both are empty.
     */
    public String getStoreLogoSmall() {
        if(!TextUtils.isEmpty(storeLogoSmall)){
            return storeLogoSmall;
        }
        return storeLogo;
    }

    public void setStoreLogoSmall(String storeLogoSmall) {
        this.storeLogoSmall = storeLogoSmall;
    }

    public String getFlowingStepName() {
        return flowingStepName;
    }

    public void setFlowingStepName(String flowingStepName) {
        this.flowingStepName = flowingStepName;
    }

    public String getFlowingStatusName() {
        return flowingStatusName;
    }

    public void setFlowingStatusName(String flowingStatusName) {
        this.flowingStatusName = flowingStatusName;
    }

    public String getFlowingStatusValue() {
        return flowingStatusValue;
    }

    public void setFlowingStatusValue(String flowingStatusValue) {
        this.flowingStatusValue = flowingStatusValue;
    }

    public String getFlowingStatusReason() {
        return flowingStatusReason;
    }

    public void setFlowingStatusReason(String flowingStatusReason) {
        this.flowingStatusReason = flowingStatusReason;
    }

}
