/*
 * Callback receiving one node Address and returning nothing.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Common.Net.Address;

public interface MemberJoinedCallback {
    void invoke(Address node);
}
