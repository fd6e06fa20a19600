/*
 * Holds the operation codes for outgoing audit results: one list entry operation, two popup
 * buttons, and four save or complete operations run by the list for one or many people. Only INPUT
 * differs from the talk-result codes.
 */
package kd.sihc.soecadm.common.enums.outaudit;

/**
 * 离任审计的操作标识：列表的录入操作，录入弹窗的按钮操作，以及弹窗交给列表执行的单人、多人操作
 */
public enum OutAuditOperateEnum {

    /**
     * 录入审计结果（列表）
     */
    INPUT("inpoutaudit"),

    /**
     * 保存（录入弹窗按钮）
     */
    BTN_SAVE("btn_save"),

    /**
     * 完成（录入弹窗按钮）
     */
    BTN_COMPL("btn_compl"),

    /**
     * 单人保存（列表）
     */
    SINGLE_SAVE("single_save"),

    /**
     * 单人完成（列表）
     */
    SINGLE_COMPL("single_compl"),

    /**
     * 多人保存（列表）
     */
    MULTI_SAVE("multi_save"),

    /**
     * 多人完成（列表）
     */
    MULTI_COMPL("multi_compl");

    private final String code;

    OutAuditOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
