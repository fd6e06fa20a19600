// Stand-in for the sibling app's template management queries: the templates an app may use, by the
// admin orgs the user is permitted for under that app.
package kd.sihc.soebs.business.queryservice;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TempManageQueryService {
    /** Templates whose admin org the user is permitted for under the app; null when permitted for all. */
    public QFilter queryTplByAppAdminOrg(String appId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "01", appId,
                "soebs_tplmanage", "47150e89000000ac");
        return permOrgs.hasAllOrgPerm() ? null : new QFilter("adminorg", "in", permOrgs.getHasPermOrgs());
    }
}
