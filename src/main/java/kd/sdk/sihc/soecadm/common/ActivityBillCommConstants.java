package kd.sdk.sihc.soecadm.common;

/**
 * 活动单据通用常量
 */
public interface ActivityBillCommConstants {

    /**
     * 任免类型分组：任职
     */
    Long TYPE_ID_APPOINT = 1010L;

    /**
     * 任免类型分组：免职
     */
    Long TYPE_ID_REMOVE = 1020L;
}
