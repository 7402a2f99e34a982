package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;

/**
 * What the queue drops when it is full; the queue refuses operations instead.
 */
public class QueueEvictionConfiguration implements Serializable {
}
