package Quavora.NCache.Common.Enum;

/**
 * How a stream is opened: a reader shares the stream with other readers, a writer holds it alone,
 * and a reader without lock neither waits for nor blocks anyone.
 */
public enum StreamModes {

    Read,
    ReadWithoutLock,
    Write;

    public static StreamModes forValue(int value) {
        return values()[value];
    }
}
