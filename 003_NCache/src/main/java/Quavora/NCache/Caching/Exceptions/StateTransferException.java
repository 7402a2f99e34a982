/*
 * A checked exception that carries only a message.
 */
package Quavora.NCache.Caching.Exceptions;

public class StateTransferException extends Exception {

    public StateTransferException(String message) {
        super(message);
    }
}
