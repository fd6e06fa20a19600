package kd.sihc.soecadm.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 权限外部服务：业务单元权限和数据规则
 */
public class AuthorityExternalService {

    /**
     * 当前用户是否有单据所属业务单元（org）的权限
     *
     * @param bills 单据
     * @return 全部单据的业务单元都有权限时为true
     */
    public static boolean checkOrgPermission(DynamicObject[] bills) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), false);
        if (permOrgs.hasAllOrgPerm()) {
            return true;
        }
        for (DynamicObject bill : bills) {
            if (!permOrgs.getHasPermOrgs().contains(bill.getLong("org.id"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 当前用户在实体权限项上的数据规则
     *
     * @param entityNumber 实体编码
     * @param permItemId 权限项
     * @param appId 应用
     * @param dataEntity 单据
     * @param operateKey 操作
     * @return 数据规则过滤条件，无规则时为null
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, String appId, DynamicObject dataEntity,
        String operateKey) {
        return PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    /**
     * 用户在应用、实体的权限项上有权限的行政组织
     *
     * @param userId 用户
     * @param appId 应用
     * @param entityNumber 实体编码
     * @param permItemId 权限项
     * @return 有全部组织权限，或有权限的组织
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(long userId, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "01", appId, entityNumber, permItemId);
        return new AuthorizedOrgResult(permOrgs.hasAllOrgPerm(), permOrgs.getHasPermOrgs());
    }
}
