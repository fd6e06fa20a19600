/*
 * Queries motion preparations from soecadm_motionpre by caller-supplied filters. It also resolves
 * which administrative organizations a position covers by querying hbpm_positionhr. The two
 * helpers are independent static instances, and none of the methods keeps state between calls.
 */
package kd.sihc.soecadm.business.queryservice.apprempre;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动议准备查询服务
 */
public class MotionPreQueryService {

    private static final HRBaseServiceHelper MOTIONPRE_HELPER = new HRBaseServiceHelper("soecadm_motionpre");

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    /**
     * 按条件加载一张动议准备（含分录）
     *
     * @param filter 过滤条件
     * @return 动议准备，没有时为null
     */
    public DynamicObject queryDynamicObjectByFilter(QFilter filter) {
        return MOTIONPRE_HELPER.loadDynamicObject(filter);
    }

    /**
     * 按条件查询动议准备（含分录）
     *
     * @param selectProperties 查询字段
     * @param filters 过滤条件
     * @return 动议准备
     */
    public DynamicObject[] queryDynamicObjectsWithPropertiesByFilters(String selectProperties, QFilter[] filters) {
        return MOTIONPRE_HELPER.query(selectProperties, filters);
    }

    /**
     * 岗位所在的行政组织：岗位本身，以及引用它为标准岗位的岗位
     *
     * @param positionId 岗位（标准岗位）id
     * @return 行政组织id
     */
    public Set<Long> queryAdminOrgBySPIdnew(long positionId) {
        QFilter filter = new QFilter("id", "=", positionId);
        // OR-ing the two conditions returns the position itself and every position whose standard
        // position is it. For example, id 10 matches position 10 and positions A and B that both
        // have stposition 10.
        filter.or(new QFilter("stposition.id", "=", positionId));
        // A LinkedHashSet drops repeated organizations and keeps them in the order the query
        // returns them. If positions 10, A and B sit in orgs 5, 5 and 7, the result is {5, 7}.
        Set<Long> adminOrgIds = new LinkedHashSet<>();
        for (DynamicObject position : POSITION_HELPER.query("id,adminorg", new QFilter[]{filter})) {
            long adminOrgId = position.getLong("adminorg.id");
            // A position with no administrative organization reads as 0 and is left out.
            if (adminOrgId != 0L) {
                adminOrgIds.add(adminOrgId);
            }
        }
        return adminOrgIds;
    }
}
