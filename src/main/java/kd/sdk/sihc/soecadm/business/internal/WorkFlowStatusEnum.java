/*
 * Maps workflow node states to the status strings stored on nodes; getStatus returns that string
 * for comparison, as with "terminate" for ended nodes.
 */
package kd.sdk.sihc.soecadm.business.internal;

/**
 * 流程节点状态
 */
public enum WorkFlowStatusEnum {

    /**
     * 待处理
     */
    WAIT("wait"),

    /**
     * 即将运行
     */
    WILL_RUNNING("willRunning"),

    /**
     * 已终止
     */
    TERMINATE("terminate");

    private final String status;

    WorkFlowStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
