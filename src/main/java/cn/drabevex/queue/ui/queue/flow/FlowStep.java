/*
 * Serializable data bean pairing a flow step's id and name with the queue it belongs to. It has
 * only getters and setters, no logic. FlowStatus repeats the same step id and name for each status
 * entry.
 */
package cn.drabevex.queue.ui.queue.flow;

import java.io.Serializable;

public class FlowStep implements Serializable {
    private String flowStepId;
    private String flowStepName;
    private String queueId;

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

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }
}
