/*
 * Pairs a bridge object with its configuration; the bridge is fixed at construction, while
 * setConfig can replace the configuration.
 */
package Quavora.NCache.Management.BridgeManagement;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;

/**
 * A registered bridge and its configuration.
 */
public class BridgeInfo {

    private final Bridge _bridge;
    private BridgeConfiguration _config;

    public BridgeInfo(Bridge bridge, BridgeConfiguration config) {
        _bridge = bridge;
        _config = config;
    }

    public Bridge getBridge() {
        return _bridge;
    }

    public BridgeConfiguration getConfig() {
        return _config;
    }

    public void setConfig(BridgeConfiguration value) {
        _config = value;
    }
}
