// Stand-in for the platform's tracer: spans that trace nothing.
package kd.bos.dataentity.trace;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
