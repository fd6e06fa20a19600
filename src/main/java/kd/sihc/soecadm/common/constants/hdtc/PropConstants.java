/*
 * Holds the logic entity code of the appointment-removal collaboration records.
 */
package kd.sihc.soecadm.common.constants.hdtc;

/**
 * 扩展属性常量
 */
public final class PropConstants {

    /**
     * 任免协作单的逻辑实体
     */
    public static final String LOGICENTITYID_APPREMCOLL = "soecadm_appremcoll";

    private PropConstants() {
    }
}
