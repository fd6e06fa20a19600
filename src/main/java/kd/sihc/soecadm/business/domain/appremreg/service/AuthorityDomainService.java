/*
 * Static helpers that turn the current user's administrative-organization permissions into data.
 * One passes a permission query straight to the external authority service. The others build a
 * QFilter over soecadm_appremreg in the soecadm app, for F7 lists to apply.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;

/**
 * 任免登记的权限领域服务：行政组织管理范围
 */
public final class AuthorityDomainService {

    private AuthorityDomainService() {
    }

    /**
     * 用户在单据权限项上有权限的行政组织
     *
     * @param userId 用户
     * @param appId 应用
     * @param entityNumber 单据实体
     * @param permItemId 权限项
     * @return 有权限的行政组织
     */
    public static AuthorizedOrgResult getUserAdminOrg(long userId, String appId, String entityNumber, String permItemId) {
        // Delegates unchanged, so the result is whatever the external service returns.
        return AuthorityExternalService.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId);
    }

    /**
     * 当前用户在任免登记上有权限的行政组织的过滤条件
     *
     * @param orgField 行政组织字段
     * @return 有全部组织权限时不限制
     */
    public static QFilter getAdminOrgFilter(String orgField) {
        QFilter filter = new HrcsBizDataPermissionService().getUserAdminOrgF7Filter("soecadm_appremreg", orgField, orgField, "soecadm");
        // A null filter from the permission service is replaced by 1 = 1, which matches every row,
        // so this method never returns null.
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    /**
     * 职务按行政组织任职范围控制：只能选有权限的行政组织适用的职务
     *
     * @param beforeF7SelectEvent 职务 F7 事件
     */
    public static void setOrgDesignRange(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Passes adminorg as the field, so the F7 list is filtered on its adminorg property.
        beforeF7SelectEvent.addCustomQFilter(getAdminOrgFilter("adminorg"));
    }
}
