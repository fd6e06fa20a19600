/*
 * Maps the three appointment-removal statuses to the single-letter keys B, C and D stored for
 * them.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 任免状态
 */
public enum AppRemStatusEnum {

    /**
     * 任免中
     */
    APPREM_ONGOING("B"),

    /**
     * 任免完成
     */
    APPREM_DONE("C"),

    /**
     * 任免终止
     */
    APPREM_STOP("D");

    private final String key;

    AppRemStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
