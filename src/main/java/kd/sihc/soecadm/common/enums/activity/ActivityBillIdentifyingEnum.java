/*
 * Pairs four fixed process activity ids with their activity bill entity codes and looks either
 * side up from the other by linear scan. Both fields are set in the constructor and never change.
 */
package kd.sihc.soecadm.common.enums.activity;

/**
 * 流程活动与活动单据的对应：活动ID、活动单据实体编码
 */
public enum ActivityBillIdentifyingEnum {

    /**
     * 民主测评
     */
    SOECADM_DEMEVALPER(1010L, "soecadm_demevalper"),

    /**
     * 讨论决定
     */
    SOECADM_DISCDECI(1020L, "soecadm_discdeci"),

    /**
     * 任前公示
     */
    SOECADM_PUBPER(1030L, "soecadm_pubper"),

    /**
     * 待派遣
     */
    SOECADM_WAITDISP(1040L, "soecadm_waitdisp");

    private final Long id;

    private final String code;

    ActivityBillIdentifyingEnum(Long id, String code) {
        this.id = id;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按活动ID取活动单据实体编码
     *
     * @param id 活动ID
     * @return 实体编码，非固定活动时为null
     */
    public static String getCodeById(Long id) {
        for (ActivityBillIdentifyingEnum value : values()) {
            // Long.equals compares by value, so any boxed 1020L yields soecadm_discdeci.
            if (value.id.equals(id)) {
                return value.code;
            }
        }
        // Ids outside the four entries, and null, give null.
        return null;
    }

    /**
     * 按活动单据实体编码取活动ID
     *
     * @param code 实体编码
     * @return 活动ID，非固定活动时为null
     */
    public static Long getIdByCode(String code) {
        for (ActivityBillIdentifyingEnum value : values()) {
            // Exact, case-sensitive match on the entity code.
            if (value.code.equals(code)) {
                return value.id;
            }
        }
        // Codes outside the four entries, and null, give null.
        return null;
    }
}
