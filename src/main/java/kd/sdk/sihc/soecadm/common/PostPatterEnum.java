/*
 * Maps the two post patterns to their stored codes, "1" and "2", which getNumber returns.
 */
package kd.sdk.sihc.soecadm.common;

/**
 * 岗位模式：1 岗位，2 职位
 */
public enum PostPatterEnum {

    POSITION("1"),

    JOB("2");

    private final String number;

    PostPatterEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
