/*
 * Reads, creates and deletes activity-group instance rows in soecadm_activitygroupins for
 * appointment/removal bills. Reads match on billid. Generation stores the bill key, the scheme,
 * the source activity and the bill's appremregid. Deletion removes every row sharing one
 * appremregid, so generation must copy the registration key for a later delete to reach the row.
 */
package kd.sdk.sihc.soecadm.business.internal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动组实例：任免按流程方案生成的活动组
 */
public class ActivityGroupInsSupport {

    private static final HRBaseServiceHelper GROUP_INS_HELPER = new HRBaseServiceHelper("soecadm_activitygroupins");

    /**
     * 任免的活动组实例
     *
     * @param billId 任免主键
     * @return 活动组实例，没有时为null
     */
    public DynamicObject queryActivityGroupInsById(long billId) {
        return GROUP_INS_HELPER.loadDynamicObject(new QFilter("billid", "=", billId));
    }

    /**
     * 按流程方案生成任免的活动组实例
     *
     * @param billId 任免主键
     * @param schemeId 流程方案
     * @param bill 任免
     * @param souActivityId 来源活动，没有时为null
     */
    public void generateActivityGroupIns(long billId, long schemeId, DynamicObject bill, Long souActivityId) {
        DynamicObject groupIns = GROUP_INS_HELPER.generateEmptyDynamicObject();
        groupIns.set("billid", billId);
        // The registration key comes from the bill itself rather than from a parameter;
        // deleteActivityGroupInsById depends on this value.
        groupIns.set("appremregid", bill.getLong("appremregid"));
        groupIns.set("scheme", schemeId);
        groupIns.set("souactivity", souActivityId);
        GROUP_INS_HELPER.saveOne(groupIns);
    }

    /**
     * 删除任免登记下各任免的活动组实例
     *
     * @param appRemRegId 任免登记主键
     */
    public void deleteActivityGroupInsById(Long appRemRegId) {
        GROUP_INS_HELPER.deleteByFilter(new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
    }
}
