/*
 * Builds query filters that limit what the current user sees. One uses the administrative
 * organizations authorized on an entity's query permission item; the other uses the business units
 * the user holds. Both return null when the user has permission on all organizations, so callers
 * must read null as no restriction, not as an empty result.
 */
package kd.sihc.soecadm.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 业务数据权限服务：选择数据时的行政组织管理范围与业务单元授权
 */
public class HrcsBizDataPermissionService {

    /**
     * 当前用户在实体上的行政组织管理范围，供 F7 选择数据时过滤
     *
     * @param entityNumber 实体编码
     * @param adminOrgField 实体上受管理范围控制的行政组织字段
     * @param filterField 过滤所用的字段路径
     * @param appId 应用
     * @return 过滤条件：行政组织在管理范围内；有全部行政组织权限时为null
     */
    public QFilter getUserAdminOrgF7Filter(String entityNumber, String adminOrgField, String filterField, String appId) {
        // The permission item is always the query item from AppRemRegConstants, whatever the
        // caller, and the resulting filter is applied to filterField.
        AuthorizedOrgResult authorizedOrgs = AuthorityExternalService.getAuthorizedAdminOrgs(
                RequestContext.get().getCurrUserId(), appId, entityNumber, AppRemRegConstants.PERM_ITEM_QUERY);
        if (authorizedOrgs.isHasAllOrgPerm()) {
            return null;
        }
        return new QFilter(filterField, "in", authorizedOrgs.getHasPermOrgs());
    }

    /**
     * 当前用户有权限的业务单元
     *
     * @param orgField 业务单元字段
     * @return 过滤条件：业务单元在授权范围内；有全部业务单元权限时为null
     */
    public QFilter getUserOrgFilter(String orgField) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), false);
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter(orgField, "in", permOrgs.getHasPermOrgs());
    }
}
