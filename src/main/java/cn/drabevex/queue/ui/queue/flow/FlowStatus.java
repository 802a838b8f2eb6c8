/*
 * Serializable data bean for one step of a queue receive's flow and its current status.
 * FlowStatusManageFragment gets lists of these from the flowStatusList request and reads them to
 * render each row. It also sends the step id and name back when posting a status update. Every
 * field is a plain value with a getter and setter, and no field is validated or parsed here.
 */
package cn.drabevex.queue.ui.queue.flow;

import java.io.Serializable;

public class FlowStatus implements Serializable {
    private String queueId;
    private String receiveId;
    private String flowStepId;
    private String flowStepName;
    /**
     * Status code. The fragment only compares it with "approved", and its update dialog writes one
     * of "pending", "processing", "approved" or "rejected".
     */
    private String flowStatusValue;
    /**
     * Display text for the status. The fragment shows it as is, followed by the reason when one
     * exists.
     */
    private String flowStatusName;
    /**
     * Optional reason. When it is non-empty it is appended after the status name with a full-width
     * colon, so "rejected" plus "late" renders as the name, then "：late".
     */
    private String flowStatusReason;
    /**
     * Times stay raw strings and are never parsed in this package. The update request always sends
     * both times empty.
     */
    private String flowStatusStartTime;
    private String flowStatusEndTime;
    /**
     * Set to 1 for the step currently in progress; any other value counts as not current. A
     * primitive int defaults to 0, so a step the response leaves without this field is treated as
     * not current.
     */
    private int flowStatusCurrent;

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public String getFlowStepId() {
        return flowStepId;
    }

    public void setFlowStepId(String flowStepId) {
        this.flowStepId = flowStepId;
    }

    public String getFlowStepName() {
        return flowStepName;
    }

    public void setFlowStepName(String flowStepName) {
        this.flowStepName = flowStepName;
    }

    public String getFlowStatusValue() {
        return flowStatusValue;
    }

    public void setFlowStatusValue(String flowStatusValue) {
        this.flowStatusValue = flowStatusValue;
    }

    public String getFlowStatusName() {
        return flowStatusName;
    }

    public void setFlowStatusName(String flowStatusName) {
        this.flowStatusName = flowStatusName;
    }

    public String getFlowStatusReason() {
        return flowStatusReason;
    }

    public void setFlowStatusReason(String flowStatusReason) {
        this.flowStatusReason = flowStatusReason;
    }

    public String getFlowStatusStartTime() {
        return flowStatusStartTime;
    }

    public void setFlowStatusStartTime(String flowStatusStartTime) {
        this.flowStatusStartTime = flowStatusStartTime;
    }

    public String getFlowStatusEndTime() {
        return flowStatusEndTime;
    }

    public void setFlowStatusEndTime(String flowStatusEndTime) {
        this.flowStatusEndTime = flowStatusEndTime;
    }

    public int getFlowStatusCurrent() {
        return flowStatusCurrent;
    }

    public void setFlowStatusCurrent(int flowStatusCurrent) {
        this.flowStatusCurrent = flowStatusCurrent;
    }
}
