package kd.sihc.soecadm.common.constants;

/**
 * 任免登记常量
 */
public interface AppRemRegConstants {

    /** 任职类型：全职 */
    Long INT_ONETHOONE = AppRemAffairsConstants.POSTYPE_FULLTIME_ID;

    /** 任职类型：兼职 */
    Long INT_ONETHOTWE = AppRemAffairsConstants.POSTYPE_PARTTIME_ID;

    /** 查询权限项 */
    String PERM_ITEM_QUERY = "47150e89000000ac";

    /** 管理员用户（预置数据的创建人、修改人） */
    Long CREATOR_ADMIN = 1L;
}
