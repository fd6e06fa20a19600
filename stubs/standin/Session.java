// Stand-in host: the scenario's current user, org, granted permission items and data rules.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public final class Session {
    private static long userId = 1L;
    private static long orgId = 1L;
    private static final Set<String> GRANTS = new HashSet<>();
    private static JSONObject dataRules = new JSONObject();
    private static List<Long> permOrgs;
    private static JSONObject refusals = new JSONObject();

    private Session() {
    }

    public static void load(JSONObject scenario) {
        JSONObject user = scenario.getJSONObject("user");
        userId = user == null || user.getLong("id") == null ? 1L : user.getLong("id");
        orgId = user == null || user.getLong("org") == null ? 1L : user.getLong("org");
        GRANTS.clear();
        if (scenario.getJSONArray("grants") != null) {
            GRANTS.addAll(scenario.getJSONArray("grants").toJavaList(String.class));
        }
        permOrgs = user == null || user.getJSONArray("orgs") == null ? null : user.getJSONArray("orgs").toJavaList(Long.class);
        dataRules = scenario.getJSONObject("dataRules") == null ? new JSONObject() : scenario.getJSONObject("dataRules");
        refusals = scenario.getJSONObject("refuse") == null ? new JSONObject() : scenario.getJSONObject("refuse");
    }

    public static long userId() {
        return userId;
    }

    /** The organisations the user is permitted for (the scenario's user.orgs), or null for all. */
    public static List<Long> permOrgs() {
        return permOrgs;
    }

    /** Whether the user holds a permission item (entity/item or the item alone). */
    public static boolean granted(String entity, String item) {
        return GRANTS.contains(item) || GRANTS.contains(entity + "/" + item);
    }

    /** The scenario's data rule for an entity: {"property", "cp", "value"}, or null for none. */
    public static JSONObject dataRule(String entity) {
        return dataRules.getJSONObject(entity);
    }

    /** The message with which the operation's validators refuse it on an entity (scenario's refuse), or null. */
    public static String refusal(String entity, String operateKey) {
        return refusals.getString(entity + "/" + operateKey);
    }
}
