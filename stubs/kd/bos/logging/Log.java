// Stand-in for the platform's log: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);
}
