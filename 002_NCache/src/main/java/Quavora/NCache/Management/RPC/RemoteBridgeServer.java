package Quavora.NCache.Management.RPC;

/**
 * Has no members, so instances carry neither state nor behaviour.
 */
public class RemoteBridgeServer {
}
