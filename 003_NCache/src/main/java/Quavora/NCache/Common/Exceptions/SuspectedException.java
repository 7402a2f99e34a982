/*
 * A checked exception carrying only a message, with no cause.
 */
package Quavora.NCache.Common.Exceptions;

public class SuspectedException extends Exception {

    public SuspectedException(String message) {
        super(message);
    }
}
