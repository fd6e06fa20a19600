// Stand-in for the sibling app's mapping-relation numbers: which bill-to-bill field mapping to apply.
package kd.sihc.soebs.common.enums.maprel;

public enum MapNumEnum {
    REM_MAP("soecadm_appremreg_rem"), APPT_MAP("soecadm_appremreg_appt"), REM_MOT_APPREM_MAP("soecadm_motionpre_appremreg");

    private final String code;

    MapNumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
