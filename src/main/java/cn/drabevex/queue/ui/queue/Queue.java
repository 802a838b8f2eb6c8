/*
 * Serializable model of one queue as the server describes it. It holds identity and logo, working
 * state and hours, number-issuing settings, wait-time figures, big-screen styling, voice, and the
 * lists of taken numbers. Most members are plain getters and setters, but a few getters derive a
 * value. getQueueLogoSmall falls back to the large logo, and getVoice(Context) falls back to the
 * store voice. getAverageQueueTimeUnitRes and getQueuingWaitTimeFixed both turn on whether
 * averageQueueTimeSecond is empty, so the unit label and the wait value shown follow the same
 * switch.
 */
package cn.drabevex.queue.ui.queue;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so the runtime type of every field, including Receive and the two lists, must also
 * be serializable, or writing the object fails.
 */
public class Queue implements Serializable {
    private String queueId;
    private String queueName;
    private String queueLogo;
    /**
     * Optional; when null or empty, getQueueLogoSmall returns queueLogo instead.
     */
    private String queueLogoSmall;
    private String queueDesc;
    private String queueProject;
    private int queueState;

    /**
     * Working-state and hour fields are stored as given; no method here checks, parses or converts
     * them, and ints stay 0 until set.
     */
    private int workingState;
    private String workingTime;
    private int workingTimeMinute;
    private String workingNumber;
    private int flowStepCount;
    private int onlineState;
    private String startHour;
    private String endHour;
    private String locationFence;
    private String useNickName;
    private String usePhone;
    private String resetHour;
    private String receiveMultiple; //取号排队时 是否能多取号
    private String receiveByCustomer;
    private String  smsOnCalling;       //叫号时是否发短信
    private String  smsOnWaiting;       //排队等待时是否发短信

    private String workDay;
    private String userId;

    /**
     * Number settings are kept as strings as received, with no parsing or range check in this
     * class.
     */
    private String numberPrefix;
    private String numberStart;
    private String numberZerofill;
    private String numberReceiveIndex;
    private String numberCallIndex;

    /**
     * Whether averageQueueTimeSecond is empty decides both the unit label from
     * getAverageQueueTimeUnitRes and the value from getQueuingWaitTimeFixed.
     */
    private String averageQueueTime;
    private String averageQueueTimeSecond;

    private int limitPeopleQty;

    private String serialNumber;
    private String createTime;
    private String updateTime;

    /**
     * queuingWaitTime and queuingWaitTimeSecond are both stored; getQueuingWaitTimeFixed picks one
     * of them based on averageQueueTimeSecond, not on which one is set.
     */
    private int queuingQty;
    private String queuingWaitTime;
    private String queuingWaitTimeSecond;
    //当前正在叫号的号码信息
    private Receive callingReceiveInfo;

    //大屏展示的样式
    private String dapingStyle;
    //叫号信息文字颜色
    private String dapingTextColor;
    //大屏背景色
    private String dapingBackgroundColor;

    /**
     * May be null or empty, in which case getVoice(Context) substitutes the store-level voice,
     * while getVoice() returns this raw value.
     */
    private String voice;

    private int selected;

    /**
     * Both lists are held by the reference given to the setter and stay null until set.
     */
    private List<Receive> receiveList;
    private List<Receive> myReceiveList;

    /**
     * Leaves every field at its default: null strings, lists and Receive, and zero ints.
     */
    public Queue() {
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
     * Returns queueLogoSmall unless it is null or empty, and otherwise queueLogo, which may itself
     * be null. The setter stores the raw value, so the fallback applies only on read.
     */
    public String getQueueLogoSmall() {
        if(!TextUtils.isEmpty(queueLogoSmall)) {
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

    public int getQueueState() {
        return queueState;
    }

    public void setQueueState(int queueState) {
        this.queueState = queueState;
    }

    public int getWorkingState() {
        return workingState;
    }

    public void setWorkingState(int workingState) {
        this.workingState = workingState;
    }

    public String getWorkingTime() {
        return workingTime;
    }

    public void setWorkingTime(String workingTime) {
        this.workingTime = workingTime;
    }

    public int getWorkingTimeMinute() {
        return workingTimeMinute;
    }

    public void setWorkingTimeMinute(int workingTimeMinute) {
        this.workingTimeMinute = workingTimeMinute;
    }

    public String getWorkingNumber() {
        return workingNumber;
    }

    public void setWorkingNumber(String workingNumber) {
        this.workingNumber = workingNumber;
    }

    public int getFlowStepCount() {
        return flowStepCount;
    }

    public void setFlowStepCount(int flowStepCount) {
        this.flowStepCount = flowStepCount;
    }

    public int getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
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

    public String getLocationFence() {
        return locationFence;
    }

    public void setLocationFence(String locationFence) {
        this.locationFence = locationFence;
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

    public String getResetHour() {
        return resetHour;
    }

    public void setResetHour(String resetHour) {
        this.resetHour = resetHour;
    }

    public String getReceiveMultiple() {
        return receiveMultiple;
    }

    public void setReceiveMultiple(String receiveMultiple) {
        this.receiveMultiple = receiveMultiple;
    }

    public String getReceiveByCustomer() {
        return receiveByCustomer;
    }

    public void setReceiveByCustomer(String receiveByCustomer) {
        this.receiveByCustomer = receiveByCustomer;
    }

    public String getSmsOnCalling() {
        return smsOnCalling;
    }

    public void setSmsOnCalling(String smsOnCalling) {
        this.smsOnCalling = smsOnCalling;
    }

    public String getSmsOnWaiting() {
        return smsOnWaiting;
    }

    public void setSmsOnWaiting(String smsOnWaiting) {
        this.smsOnWaiting = smsOnWaiting;
    }

    public String getWorkDay() {
        return workDay;
    }

    public void setWorkDay(String workDay) {
        this.workDay = workDay;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNumberPrefix() {
        return numberPrefix;
    }

    public void setNumberPrefix(String numberPrefix) {
        this.numberPrefix = numberPrefix;
    }

    public String getNumberStart() {
        return numberStart;
    }

    public void setNumberStart(String numberStart) {
        this.numberStart = numberStart;
    }

    public String getNumberZerofill() {
        return numberZerofill;
    }

    public void setNumberZerofill(String numberZerofill) {
        this.numberZerofill = numberZerofill;
    }

    public String getNumberReceiveIndex() {
        return numberReceiveIndex;
    }

    public void setNumberReceiveIndex(String numberReceiveIndex) {
        this.numberReceiveIndex = numberReceiveIndex;
    }

    public String getNumberCallIndex() {
        return numberCallIndex;
    }

    public void setNumberCallIndex(String numberCallIndex) {
        this.numberCallIndex = numberCallIndex;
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
     * Picks the unit label from averageQueueTimeSecond alone: null or "" gives the minute string,
     * and any other value, even "0", gives the seconds string.
     */
    public int getAverageQueueTimeUnitRes() {
        if(TextUtils.isEmpty(averageQueueTimeSecond)) {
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

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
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

    public int getQueuingQty() {
        return queuingQty;
    }

    public void setQueuingQty(int queuingQty) {
        this.queuingQty = queuingQty;
    }

    public String getQueuingWaitTime() {
        return queuingWaitTime;
    }

    public void setQueuingWaitTime(String queuingWaitTime) {
        this.queuingWaitTime = queuingWaitTime;
    }

    public String getQueuingWaitTimeSecond() {
        return queuingWaitTimeSecond;
    }

    public void setQueuingWaitTimeSecond(String queuingWaitTimeSecond) {
        this.queuingWaitTimeSecond = queuingWaitTimeSecond;
    }

    /**
     * Chooses by averageQueueTimeSecond, not by the wait fields themselves. When the average
     * seconds field is empty it returns queuingWaitTime; otherwise it returns
     * queuingWaitTimeSecond, even if that is null. Because the test is the same as in
     * getAverageQueueTimeUnitRes, the returned value and the unit label agree.
     */
    public String getQueuingWaitTimeFixed() {
        if(TextUtils.isEmpty(getAverageQueueTimeSecond())) {
            return getQueuingWaitTime();
        } else {
            return getQueuingWaitTimeSecond();
        }
    }

    public Receive getCallingReceiveInfo() {
        return callingReceiveInfo;
    }

    public void setCallingReceiveInfo(Receive callingReceiveInfo) {
        this.callingReceiveInfo = callingReceiveInfo;
    }

    public String getDapingTextColor() {
        return dapingTextColor;
    }

    public void setDapingTextColor(String dapingTextColor) {
        this.dapingTextColor = dapingTextColor;
    }

    public String getDapingBackgroundColor() {
        return dapingBackgroundColor;
    }

    public void setDapingBackgroundColor(String dapingBackgroundColor) {
        this.dapingBackgroundColor = dapingBackgroundColor;
    }

    public String getDapingStyle() {
        return dapingStyle;
    }

    public void setDapingStyle(String dapingStyle) {
        this.dapingStyle = dapingStyle;
    }

    /**
     * Returns this queue's voice, or the store voice from StoreUtils when the field is null or
     * empty; the result can still be empty if the store has none.
     */
    public String getVoice(Context context) {
        if(TextUtils.isEmpty(voice)) {
            return StoreUtils.getVoice(context);
        }
        return voice;
    }

    /**
     * Raw field with no fallback, so callers can tell that the queue has no voice of its own.
     */
    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Returns the held list, not a copy, so changes made through it show up in this object.
     */
    public List<Receive> getReceiveList() {
        return receiveList;
    }

    public void setReceiveList(List<Receive> receiveList) {
        this.receiveList = receiveList;
    }

    /**
     * Same reference rule as getReceiveList: the returned list is the one stored by the setter, or
     * null.
     */
    public List<Receive> getMyReceiveList() {
        return myReceiveList;
    }

    public void setMyReceiveList(List<Receive> myReceiveList) {
        this.myReceiveList = myReceiveList;
    }
}
