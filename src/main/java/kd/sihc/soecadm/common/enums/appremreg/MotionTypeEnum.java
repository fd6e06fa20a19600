/*
 * Links each motion object type key stored on a card to the card field holding that object;
 * FieldMontageUtils reads the prefixed field whose key matches the card's motiontypemode.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 动议对象类型（动议卡片的类型 motiontypemode）
 */
public enum MotionTypeEnum {

    /**
     * 干部类别
     */
    MOTION_TYPE_CADRECATEGORY("0", "cadrecategory"),

    /**
     * 岗位
     */
    MOTION_TYPE_POSITION("1", "position"),

    /**
     * 职务
     */
    MOTION_TYPE_JOB("2", "job"),

    /**
     * 标准岗位
     */
    MOTION_TYPE_STPOSITION("3", "stposition");

    /**
     * Compared with the value read from the card's motiontypemode field.
     */
    private final String key;

    /**
     * 卡片上存放动议对象的字段
     */
    private final String field;

    MotionTypeEnum(String key, String field) {
        this.key = key;
        this.field = field;
    }

    public String getKey() {
        return key;
    }

    public String getField() {
        return field;
    }
}
