/*
 * Reads appointment/removal records from soecadm_apprem through one shared static helper, either
 * several ids at once for dispatch or a single id for its appointment type.
 */
package kd.sihc.soecadm.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任免查询服务
 */
public class AppremQureyService {

    private static final HRBaseServiceHelper APPREM_HELPER = new HRBaseServiceHelper("soecadm_apprem");

    /**
     * 派遣用的任免信息：任职类型、任免人员（含人员来源）、是否主任职、任免类型（含分组）、任职经历
     *
     * @param appRemIds 任免主键
     * @return 任免
     */
    public DynamicObject[] getAppremInfo4Disp(List<Long> appRemIds) {
        // All requested ids are fetched in one query with an in filter, not with one call per id.
        return APPREM_HELPER.query("id,postype,appremper,ismainpost,appointtype,depemp",
                new QFilter[]{new QFilter("id", "in", appRemIds)});
    }

    /**
     * 任免的任免类型
     *
     * @param appRemId 任免主键
     * @return 任免（含 appointtype），不存在时为 null
     */
    public DynamicObject getAppointtypeByAppremId(long appRemId) {
        // Only id and appointtype are selected here, so other fields need a separate query.
        return APPREM_HELPER.queryOne("id,appointtype", appRemId);
    }
}
