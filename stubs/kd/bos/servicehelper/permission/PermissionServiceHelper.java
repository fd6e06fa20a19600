// Stand-in for the platform's permission service: function permissions from the scenario's grants.
package kd.bos.servicehelper.permission;

import standin.Session;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityId, String permItemId) {
        return Session.granted(entityId, permItemId);
    }
}
