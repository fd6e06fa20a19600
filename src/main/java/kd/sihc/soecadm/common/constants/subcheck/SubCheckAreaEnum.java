/*
 * Lists three check areas, each pairing a key, a display name and its check bill entity code, and
 * maps an entity code back to its area.
 */
package kd.sihc.soecadm.common.constants.subcheck;

/**
 * 核查领域：领域标识（也是列表录入核查结果的操作标识）、领域名称、核查单据实体编码
 */
public enum SubCheckAreaEnum {

    /**
     * 档案审核
     */
    ARCVER("arcver", "档案审核", "soecadm_reviewfile"),

    /**
     * 信访举报核查
     */
    COMVER("comver", "信访举报核查", "soecadm_complaintrep"),

    /**
     * 征求意见
     */
    SOLVER("solver", "征求意见", "soecadm_solicitsup");

    /**
     * The key also serves as the list operation code for entering check results.
     */
    private final String areaKey;

    private final String areaName;

    private final String entityNum;

    SubCheckAreaEnum(String areaKey, String areaName, String entityNum) {
        this.areaKey = areaKey;
        this.areaName = areaName;
        this.entityNum = entityNum;
    }

    public String getAreaKey() {
        return areaKey;
    }

    public String getAreaName() {
        return areaName;
    }

    /**
     * 按核查单据实体编码取领域
     *
     * @param entityNum 实体编码
     * @return 领域，不是核查单据时为null
     */
    public static SubCheckAreaEnum getEnumByEntityNum(String entityNum) {
        for (SubCheckAreaEnum value : values()) {
            // The stored code is compared with the argument, so a null argument matches nothing.
            if (value.entityNum.equals(entityNum)) {
                return value;
            }
        }
        // Codes outside the three areas, for example soecadm_appremreg, give null.
        return null;
    }
}
