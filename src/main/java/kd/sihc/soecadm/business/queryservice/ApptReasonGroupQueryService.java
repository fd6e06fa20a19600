/*
 * Builds the filter that limits appointment reason groups to the type group of an appointment
 * category, and queries soecadm_apptreasongroup with it. Like the appointment type lookup, the
 * query reuses the filter method, so both always agree on the group.
 */
package kd.sihc.soecadm.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * 任免原因组（幅度）查询服务
 */
public class ApptReasonGroupQueryService implements ActivityBillCommConstants {

    private static final HRBaseServiceHelper APPT_REASON_GROUP_HELPER = new HRBaseServiceHelper("soecadm_apptreasongroup");

    /**
     * 任免原因组的可选范围：属于任免类别对应的任免类型分组
     *
     * @param appRemType 任免类别：1 任职，2 免职
     * @return 过滤条件
     */
    public QFilter getApptReasonGroupFilter(String appRemType) {
        // The match is on the reason group's appointtypegroup, not on its own id. Only "1" gives
        // the appointment group; any other value, null included, gives the removal group.
        return new QFilter("appointtypegroup.id", "=", "1".equals(appRemType) ? TYPE_ID_APPOINT : TYPE_ID_REMOVE);
    }

    /**
     * 任免类别下的任免原因组
     *
     * @param appRemType 任免类别：1 任职，2 免职
     * @return 任免原因组
     */
    public DynamicObject[] getApptReasonGroup(String appRemType) {
        return APPT_REASON_GROUP_HELPER.query("id,name,appointtypegroup", new QFilter[] {getApptReasonGroupFilter(appRemType)});
    }
}
