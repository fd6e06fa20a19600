/*
 * Lists the control and operation codes of the publicity batch form; bar_ codes name toolbar items
 * and btn_ codes name buttons, with save and preview present in both.
 */
package kd.sihc.soecadm.common.enums.publication;

/**
 * 公示批次表单的按钮与操作标识
 */
public enum PubOperateEnum {

    /**
     * 推送公示（工具栏）
     */
    BAR_PUSHPUB("bar_pushpub"),

    /**
     * 录入并推送（按钮）
     */
    BTN_ENTERANDPUSH("btn_enterandpush"),

    /**
     * 保存（工具栏）
     */
    BAR_SAVE("bar_save"),

    /**
     * 保存（按钮）
     */
    BTN_SAVE("btn_save"),

    /**
     * 录入（工具栏）
     */
    BAR_ENTERSAVE("bar_entersave"),

    /**
     * 预览（按钮）
     */
    BTN_PREVIEW("btn_preview"),

    /**
     * 预览（工具栏）
     */
    BAR_PREVIEW("bar_preview");

    private final String code;

    PubOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
