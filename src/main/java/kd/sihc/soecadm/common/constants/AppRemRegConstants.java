package kd.sihc.soecadm.common.constants;

/**
 * 任免登记常量
 */
public interface AppRemRegConstants {

    /** 任职类型：全职 */
    Long INT_ONETHOONE = 1010L;

    /** 任职类型：兼职 */
    Long INT_ONETHOTWE = 1020L;

    /** 管理员用户（预置数据的创建人、修改人） */
    Long CREATOR_ADMIN = 1L;
}
