/*
 * An enum of operation codes; only Clear exists.
 */
package Quavora.NCache.Caching;

public enum OpCode {

    Clear
}
