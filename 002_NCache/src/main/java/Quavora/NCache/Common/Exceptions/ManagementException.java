/*
 * Checked exception for management failures, carrying a message and optionally a cause.
 */
package Quavora.NCache.Common.Exceptions;

public class ManagementException extends Exception {

    public ManagementException(String message) {
        super(message);
    }

    public ManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
