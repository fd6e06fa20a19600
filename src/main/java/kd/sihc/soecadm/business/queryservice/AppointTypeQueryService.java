/*
 * Builds the filter that limits appointment types to the group for an appointment category, and
 * runs it against soecadm_appointtype. getAppointType reuses getAppointTypeFilter, so a lookup
 * filter and the direct query always pick the same group.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * 任免类型查询服务
 */
public class AppointTypeQueryService implements ActivityBillCommConstants {

    private static final HRBaseServiceHelper APPOINT_TYPE_HELPER = new HRBaseServiceHelper("soecadm_appointtype");

    /**
     * 任免类型的可选范围：任职（1）取任职分组，免职（2）取免职分组
     *
     * @param appRemType 任免类别：1 任职，2 免职
     * @return 过滤条件
     */
    public QFilter getAppointTypeFilter(String appRemType) {
        // Only the exact string "1" selects the appointment group. Null, "0", "2" or any other
        // value falls to the removal group.
        return new QFilter("group.id", "=", "1".equals(appRemType) ? TYPE_ID_APPOINT : TYPE_ID_REMOVE);
    }

    /**
     * 任免类别下的任免类型
     *
     * @param appRemType 任免类别：1 任职，2 免职
     * @return 任免类型
     */
    public DynamicObject[] getAppointType(String appRemType) {
        return APPOINT_TYPE_HELPER.query("id,name,group", new QFilter[] {getAppointTypeFilter(appRemType)});
    }
}
