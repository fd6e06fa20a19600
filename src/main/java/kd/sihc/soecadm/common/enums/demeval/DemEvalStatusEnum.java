/*
 * Holds the single evaluation task status, the draft state, stored as key "1".
 */
package kd.sihc.soecadm.common.enums.demeval;

/**
 * 民主测评任务状态
 */
public enum DemEvalStatusEnum {

    /**
     * 暂存
     */
    DEMEVAL_WAIT("1");

    private final String key;

    DemEvalStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
