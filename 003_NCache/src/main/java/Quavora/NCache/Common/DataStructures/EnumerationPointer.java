package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;

/**
 * Where a client is in its enumeration of a cache: the enumerator's id and the last chunk handed
 * out. A disposable pointer ends the enumeration: the cache sets it on the last chunk, and a
 * client or the socket server sets it to free the enumerator early.
 */
public class EnumerationPointer implements Serializable {

    private String _id;
    private int _chunkId;
    private boolean _isDisposable;
    private boolean _isSocketServerDispose;

    public EnumerationPointer(String id, int chunkId) {
        _id = id;
        _chunkId = chunkId;
    }

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public int getChunkId() {
        return _chunkId;
    }

    public void setChunkId(int value) {
        _chunkId = value;
    }

    public boolean isDisposable() {
        return _isDisposable;
    }

    public void setDisposable(boolean value) {
        _isDisposable = value;
    }

    /**
     * Marks a disposal by the socket server, not the client (its client left); the cache frees the
     * enumerator alike.
     */
    public void setSocketServerDispose(boolean value) {
        _isSocketServerDispose = value;
    }
}
