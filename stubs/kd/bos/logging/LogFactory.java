// Stand-in for the platform's log factory.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
            }

            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println(owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable t) {
                System.err.println(owner.getSimpleName() + ": " + t);
            }
        };
    }

    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }
}
