/*
 * Loads the organization-process rows recorded against one person on one bill from
 * soecadm_billorgprocess; the class is a static utility that is never instantiated.
 */
package kd.sdk.sihc.soecadm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 单据上记录的组织流程数据
 */
public final class SOECADMOrgProcessServiceHelper {

    private static final HRBaseServiceHelper BILL_ORG_PROCESS_HELPER = new HRBaseServiceHelper("soecadm_billorgprocess");

    private SOECADMOrgProcessServiceHelper() {
    }

    /**
     * 单据中人员的组织流程数据
     *
     * @param entityNumber 单据实体
     * @param billId 单据主键
     * @param employeeId 员工
     * @return 组织流程数据
     */
    public static DynamicObject[] getOrgProcessData(String entityNumber, Long billId, Long employeeId) {
        // All three conditions are ANDed into one filter, so only rows matching the entity, the
        // bill and the employee together are returned.
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and(new QFilter("billid", "=", billId));
        filter.and(new QFilter("employee", "=", employeeId));
        return BILL_ORG_PROCESS_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
