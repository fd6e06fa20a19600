/*
 * Translates a composite dropdown key to the value stored in the batch entry field. The same
 * stored value recurs across groups, so only the key tells groups apart.
 */
package kd.sihc.soecadm.common.enums.appremreg;

/**
 * 批量任免分录的下拉项：键的首位为分组（无首位为拟任/拟免，1 任免方式，2 岗位/职位任免，3 是否主任职），取值为分录字段存的值
 */
public enum AppRemTypeEnum {

    /** 拟任/拟免：任职 */
    APPOINT("1", "1"),

    /** 拟任/拟免：免职 */
    REMOVE("2", "2"),

    /** 任免方式：基于干部类别任免 */
    METHOD_CADRE_CATEGORY("10", "0"),

    /** 任免方式：基于岗职位任免 */
    METHOD_POST("11", "1"),

    /** 岗位/职位任免：岗位 */
    POST_PATTERN_POSITION("21", "1"),

    /** 岗位/职位任免：职位 */
    POST_PATTERN_JOB("22", "2"),

    /** 是否主任职：否 */
    MAIN_POST_NO("30", "0"),

    /** 是否主任职：是 */
    MAIN_POST_YES("31", "1");

    private final String key;

    private final String value;

    AppRemTypeEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 按键取分录字段的值
     *
     * @param key 键
     * @return 值，未知的键为null
     */
    public static String getEnum(String key) {
        for (AppRemTypeEnum item : values()) {
            // Lookup is by key only; "21" yields "1", just as "1" and "11" do.
            if (item.key.equals(key)) {
                return item.value;
            }
        }
        // Unknown keys, and null, give null.
        return null;
    }
}
