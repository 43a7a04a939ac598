/*
 * Shares one executor for background jobs. With no core threads, no practical maximum and a
 * SynchronousQueue, each job goes to an idle thread or starts a new one. Idle threads end after
 * the keep-alive time, 60 seconds unless setWorkThreadIdleTimeout changes it.
 */
package cs.jdbc.driver;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The driver's work threads (the connections' readers): daemon threads of high priority that end
 * after the idle timeout.
 */
class ThreadPool {

    private static final ThreadPool instance = new ThreadPool();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(), new ThreadFactory() {
            private int count = 0;
            // Synchronized so the counter gives each thread a distinct number; daemon threads do
            // not keep the JVM alive.
            public synchronized Thread newThread(Runnable job) {
                Thread t = new Thread(job, "telrator-jdbc-worker-" + (++count));
                t.setDaemon(true);
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        });

    static ThreadPool getInstance() {
        return instance;
    }

    static void runHighPriorityJob(Runnable job) {
        instance.executor.execute(job);
    }

    static void setWorkThreadIdleTimeout(int seconds) {
        instance.executor.setKeepAliveTime(seconds, TimeUnit.SECONDS);
    }

    void shutdown() {
        // Interrupts running jobs; afterwards the executor rejects new ones.
        executor.shutdownNow();
    }
}
