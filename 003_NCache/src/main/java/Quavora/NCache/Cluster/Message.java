package Quavora.NCache.Cluster;

/**
 * A message between cluster nodes.
 */
public class Message {
}
