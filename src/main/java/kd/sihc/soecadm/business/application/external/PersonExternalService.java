/*
 * Decides whether an employee counts as a cadre. The plain check looks for valid
 * appointment/removal relations. The cadre-file check looks for a current, valid cadre file and
 * also reports whether the current user's data rule on that file reaches it.
 */
package kd.sihc.soecadm.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 人员外部服务
 */
public final class PersonExternalService {

    private static final HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    private PersonExternalService() {
    }

    /**
     * 是否干部：存在业务状态有效的任免经历
     *
     * @param employeeId 员工id
     * @return 是否干部
     */
    public static boolean isCadre(Long employeeId) {
        return AppRemHRPIService.existsValidBusinessStatusAppRemRel(employeeId);
    }

    /**
     * 启用干部档案时是否干部：左为有当前版本、业务状态有效的干部档案，右为该档案在当前用户的干部管理范围（档案的数据规则）内
     *
     * @param employeeId 员工id
     * @return 是否干部、是否在干部管理范围内
     */
    public static Pair<Boolean, Boolean> isCadreWithCadreFile(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        // Without a matching file both flags are false, so the scope check runs only for cadres.
        if (!CADREFILE_HELPER.isExists(filter)) {
            return Pair.of(Boolean.FALSE, Boolean.FALSE);
        }
        QFilter scope = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "soecadm", "soebs_cadrefile",
                AppRemRegConstants.PERM_ITEM_QUERY);
        // A null data rule means no restriction, so the right flag is true. Otherwise the same
        // file filter is checked again with the rule added; a file outside the user's scope gives
        // (true, false).
        return Pair.of(Boolean.TRUE, scope == null || CADREFILE_HELPER.isExists(new QFilter[]{filter, scope}));
    }
}
