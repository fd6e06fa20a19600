// Stand-in for the sibling app's data-permission service: the user's data rule on an entity.
package kd.sihc.soebs.business.application.external;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SihcHRCSDataPermissionService {
    /** args: user id, app id, entity number, permission item, extra parameters; null when no rule. */
    public QFilter getPermissionQFilter(Object[] args) {
        return PermissionServiceHelper.getDataRule((Long) args[0], (String) args[1], (String) args[2], (String) args[3]);
    }
}
