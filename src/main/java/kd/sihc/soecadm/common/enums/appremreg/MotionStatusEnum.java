/*
 * Maps the three motion statuses to the single-letter keys A, B and C stored for them.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 动议状态
 */
public enum MotionStatusEnum {

    /**
     * 暂存
     */
    MOTION_SAVE("A"),

    /**
     * 动议中
     */
    MOTION_ONGOING("B"),

    /**
     * 动议完成
     */
    MOTION_DONE("C");

    private final String key;

    MotionStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
