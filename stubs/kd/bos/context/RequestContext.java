// Stand-in for the platform's request context: the scenario's current user and org.
package kd.bos.context;

import standin.Session;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Session.userId();
    }
}
