/*
 * Maps each record-view layout page code to the activity bill entity it shows, and resolves a
 * layout code to that entity code.
 */
package kd.sihc.soecadm.common.enums;

/**
 * 任免记录中展示活动单据的布局页面与其活动单据实体的对应
 */
public enum ActivityLayoutEnum {

    /**
     * 档案审核
     */
    REC_REVIEWFILE("soecadm_rec_reviewfile", "soecadm_reviewfile"),

    /**
     * 信访举报核查
     */
    REC_COMPLAINTREP("soecadm_rec_complaintrep", "soecadm_complaintrep"),

    /**
     * 征求意见
     */
    REC_SOLICITSUP("soecadm_rec_solicitsup", "soecadm_solicitsup");

    private final String layoutKey;

    private final String activityKey;

    ActivityLayoutEnum(String layoutKey, String activityKey) {
        this.layoutKey = layoutKey;
        this.activityKey = activityKey;
    }

    /**
     * 布局页面对应的活动单据实体
     *
     * @param layoutKey 布局页面编码
     * @return 活动单据实体编码，不是布局页面时原样返回
     */
    public static String getActivityKey(String layoutKey) {
        // Linear scan over the three entries; the first matching layout code wins.
        for (ActivityLayoutEnum value : values()) {
            if (value.layoutKey.equals(layoutKey)) {
                return value.activityKey;
            }
        }
        // Unknown codes pass through unchanged, so soecadm_reviewfile maps to itself and null
        // returns null.
        return layoutKey;
    }
}
