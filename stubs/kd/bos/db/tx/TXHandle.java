// Stand-in for the platform's transaction handle.
package kd.bos.db.tx;

import standin.Transcript;

public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    public TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
        Transcript.add("transaction " + name + " marked for rollback");
    }

    /**
     * Ends no transaction, unlike the platform's close.
     */
    @Override
    public void close() {
    }
}
