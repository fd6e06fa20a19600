// Stand-in for the platform's transactions: the in-memory database keeps no undo, so a handle only
// records whether it was marked for rollback.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
