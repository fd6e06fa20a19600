// Stand-in for the platform's permission service: function permissions from the scenario's grants.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Db;
import standin.Session;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityId, String permItemId) {
        return Session.granted(entityId, permItemId);
    }

    /** The user's data rule on a permission item of an entity (the scenario's dataRules), or null for none. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        com.alibaba.fastjson.JSONObject rule = Session.dataRule(entityNum);
        return rule == null ? null : ruleFilter(rule);
    }

    /** A rule {property, cp, value} with its nested rules under "and" and "or". */
    private static QFilter ruleFilter(com.alibaba.fastjson.JSONObject rule) {
        QFilter filter = new QFilter(rule.getString("property"), rule.getString("cp"), Db.value(null, null, rule.get("value")));
        for (String op : new String[] {"and", "or"}) {
            if (rule.getJSONArray(op) != null) {
                for (Object nest : rule.getJSONArray(op)) {
                    QFilter nested = ruleFilter((com.alibaba.fastjson.JSONObject) nest);
                    filter = "and".equals(op) ? filter.and(nested) : filter.or(nested);
                }
            }
        }
        return filter;
    }

    /** The organisations the user is permitted for: all when the scenario lists none. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        return new HasPermOrgResult(Session.permOrgs() == null, Session.permOrgs());
    }

    /** The organisations the user may use a permission item of an entity for. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityId, String permItemId) {
        return getUserHasPermOrgs(userId, false);
    }
}
