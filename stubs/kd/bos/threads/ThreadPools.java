// Stand-in for the platform's thread pools: a task runs at once in the calling thread.
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
