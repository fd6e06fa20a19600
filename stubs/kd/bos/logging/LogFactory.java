// Stand-in for the platform's log factory.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    /**
     * Unlike the platform's log, info messages are dropped here.
     */
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println(owner.getSimpleName() + ": " + message);
            }
        };
    }
}
