// Stand-in for the sibling app's HR permission client: the user's permitted admin orgs from the scenario's user.
package kd.sihc.soebs.business.infrastructure.client;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public interface IHRPersissionWrapperService {
    static IHRPersissionWrapperService getInstance() {
        return new IHRPersissionWrapperService() {
        };
    }

    /** The admin orgs the user may use on the entity's permission item: all, or the listed ones. */
    default AuthorizedOrgResult getAuthorizedAdminOrgs(long userId, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "01", appId, entityNumber, permItemId);
        return new AuthorizedOrgResult(permOrgs.hasAllOrgPerm(), permOrgs.getHasPermOrgs());
    }
}
