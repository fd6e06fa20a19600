// Stand-in for the platform's trace span: nothing is traced here.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
