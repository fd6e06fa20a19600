// Stand-in for the platform's user service: the scenario's current user.
package kd.bos.servicehelper.user;

import standin.Session;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Session.userId();
    }
}
