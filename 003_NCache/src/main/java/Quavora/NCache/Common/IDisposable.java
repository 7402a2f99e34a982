/*
 * Lets an owner release what an object holds through one call.
 */
package Quavora.NCache.Common;

public interface IDisposable {

    void dispose();
}
