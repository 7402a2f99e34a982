package Quavora.NCache.Common.Threading;

/**
 * Waits on and wakes an object; the caller holds the object's lock.
 */
public final class Monitor {

    public static void pulse(Object obj) {
        obj.notify();
    }

    public static void wait(Object obj) throws InterruptedException {
        obj.wait();
    }

    public static void wait(Object obj, int timeoutMillis) throws InterruptedException {
        obj.wait(timeoutMillis);
    }
}
