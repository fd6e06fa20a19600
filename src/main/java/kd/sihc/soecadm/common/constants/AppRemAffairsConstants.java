package kd.sihc.soecadm.common.constants;

/**
 * 任免事务常量
 */
public interface AppRemAffairsConstants {

    /** 任职类型：全职 */
    Long POSTYPE_FULLTIME_ID = 1010L;

    /** 任职类型：兼职 */
    Long POSTYPE_PARTTIME_ID = 1020L;
}
