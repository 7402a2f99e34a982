package Quavora.NCache.Common.Util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant lock for many readers or one writer; the writer may also take the read lock.
 */
public class ReaderWriterLock {

    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    public void AcquireReaderLock() {
        _lock.readLock().lock();
    }

    public void ReleaseReaderLock() {
        _lock.readLock().unlock();
    }

    public void AcquireWriterLock() {
        _lock.writeLock().lock();
    }

    public void ReleaseWriterLock() {
        _lock.writeLock().unlock();
    }
}
