/*
 * Gives the stored numbers for appointment, "1", and removal, "2"; MotionPushDownTask writes the
 * same "2" for removal.
 */
package kd.sihc.soecadm.common.enums.personnelaffairs;

/**
 * 任免类型：任职、免职（与任免登记的任免类型取值一致）
 */
public enum AppRemTypeEnum {

    /**
     * 任职
     */
    APPOINT("1"),

    /**
     * 免职
     */
    REMOVE("2");

    private final String number;

    AppRemTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
