/*
 * All tasks share one thread, so a slow task delays the others. Each task first runs one interval
 * after AddTask, and then one interval after its previous run ends.
 */
package Quavora.NCache.Common.Threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks again and again at their intervals, on one daemon thread.
 */
public class TimeScheduler {

    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "TimeScheduler");
        // Daemon thread, so the scheduler never keeps the JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    public void AddTask(Runnable task, long intervalMillis) {
        _executor.scheduleWithFixedDelay(task, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public void Stop() {
        // Interrupts a running task; AddTask is rejected afterwards.
        _executor.shutdownNow();
    }
}
