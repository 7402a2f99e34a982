/*
 * Runs tasks in enqueue order on one daemon thread. Enqueue appends to the shared list and wakes
 * the worker, which takes tasks from the front one at a time. Start creates the worker only when
 * none is set, and Stop interrupts it and clears the field. Tasks enqueued before Start wait in
 * the list.
 */
package Quavora.NCache.Common.Threading;

import java.util.LinkedList;

/**
 * Runs queued tasks on its own thread, one after another.
 */
public class AsyncProcessor implements Runnable {

    public interface IAsyncTask {

        void Process();
    }

    private final LinkedList<IAsyncTask> _tasks = new LinkedList<>();
    private Thread _worker;

    public synchronized void Start() {
        if (_worker == null) {
            _worker = new Thread(this, "AsyncProcessor");
            // A daemon thread, so a running worker does not keep the JVM alive.
            _worker.setDaemon(true);
            _worker.start();
        }
    }

    public synchronized void Stop() {
        if (_worker != null) {
            _worker.interrupt();
            _worker = null;
        }
    }

    public void Enqueue(IAsyncTask task) {
        synchronized (_tasks) {
            _tasks.add(task);
            _tasks.notify();
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                IAsyncTask task;
                synchronized (_tasks) {
                    while (_tasks.isEmpty()) {
                        _tasks.wait();
                    }
                    task = _tasks.removeFirst();
                }
                try {
                    // A task's runtime failure is swallowed so that one bad task does not end the
                    // worker.
                    task.Process();
                } catch (RuntimeException e) {
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
