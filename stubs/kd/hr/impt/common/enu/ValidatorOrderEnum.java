// Stand-in for the HR import framework's validator roles: before or after the reference matching.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
