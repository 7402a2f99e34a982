package Quavora.NCache.Common.Threading;

/**
 * A status held as bit flags; threads wait until any of the bits they name is set.
 */
public class Latch {

    private byte _status;

    public Latch(byte initialStatus) {
        _status = initialStatus;
    }

    /**
     * Sets the bits of set and clears those of clear, then wakes the waiting threads.
     */
    public synchronized void SetStatusBit(byte set, byte clear) {
        _status = (byte) ((_status & ~clear) | set);
        notifyAll();
    }

    public synchronized boolean IsAnyBitsSet(byte bits) {
        return (_status & bits) != 0;
    }

    /**
     * Blocks until any of the bits is set; an interrupt ends the wait and stays set on the thread.
     */
    public synchronized void WaitForAny(byte bits) {
        try {
            while ((_status & bits) == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
