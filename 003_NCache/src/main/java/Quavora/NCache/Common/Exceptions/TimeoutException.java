/*
 * A checked exception carrying only a message; not java.util.concurrent.TimeoutException.
 */
package Quavora.NCache.Common.Exceptions;

public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
