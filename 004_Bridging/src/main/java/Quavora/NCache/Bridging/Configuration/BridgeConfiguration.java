/*
 * Holds one bridge's settings as plain fields behind getters and setters. Two getters work out
 * their values from the comma-separated node string on each call instead of storing them. Clone
 * gives the copy its own target-cache list but shares the queue, counter, log and eviction
 * settings objects with the original.
 */
package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bridge: its id, topology (active-active, active-passive, star, hub-spoke), its nodes
 * (comma-separated, the first active unless bridgeActive says), its queue and its target caches.
 * A bean, so that the bridge store can be written as XML.
 */
public class BridgeConfiguration implements Serializable, Cloneable {

    private String _id;
    private String _topology;
    private String _bridgeNodes;
    private int _bridgePort;
    /**
     * Null means no explicit active node, so getBridgeActive falls back to the first entry of
     * _bridgeNodes.
     */
    private String _bridgeActive;
    private int _operationTimeout = 5000;
    /**
     * Each nested settings object starts as a fresh default instance, so these getters return
     * non-null unless a setter is passed null.
     */
    private QueueConfiguration _queueConfig = new QueueConfiguration();
    private PerfCounterConfiguration _perfCounterConfig = new PerfCounterConfiguration();
    private BridgeLogConfiguration _bridgeLogConfig = new BridgeLogConfiguration();
    private QueueEvictionConfiguration _queueEvictionConfig = new QueueEvictionConfiguration();
    private ArrayList<TargetCacheCofiguration> _targetCacheConfigList = new ArrayList<>();

    public String getID() {
        return _id;
    }

    public void setID(String value) {
        _id = value;
    }

    public String getTopology() {
        return _topology;
    }

    public void setTopology(String value) {
        _topology = value;
    }

    public String getBridgeNodes() {
        return _bridgeNodes;
    }

    public void setBridgeNodes(String value) {
        _bridgeNodes = value;
    }

    public int getNumberOfBridgeNodes() {
        // Counts the comma-separated entries: "n1,n2" gives 2 and null gives 0, but an empty
        // string gives 1 because split returns one empty element.
        return _bridgeNodes == null ? 0 : _bridgeNodes.split(",").length;
    }

    public int getBridgePort() {
        return _bridgePort;
    }

    public void setBridgePort(int value) {
        _bridgePort = value;
    }

    public String getBridgeActive() {
        // An explicitly set value wins; otherwise the first listed node is used, so "n1,n2" gives
        // "n1". The result is null only when both fields are null.
        return _bridgeActive != null || _bridgeNodes == null ? _bridgeActive : _bridgeNodes.split(",")[0];
    }

    public void setBridgeActive(String value) {
        _bridgeActive = value;
    }

    public int getOperationTimeout() {
        return _operationTimeout;
    }

    public void setOperationTimeout(int value) {
        _operationTimeout = value;
    }

    public QueueConfiguration getQueueConfig() {
        return _queueConfig;
    }

    public void setQueueConfig(QueueConfiguration value) {
        _queueConfig = value;
    }

    public PerfCounterConfiguration getPerfCounterConfig() {
        return _perfCounterConfig;
    }

    public void setPerfCounterConfig(PerfCounterConfiguration value) {
        _perfCounterConfig = value;
    }

    public BridgeLogConfiguration getBridgeLogConfig() {
        return _bridgeLogConfig;
    }

    public void setBridgeLogConfig(BridgeLogConfiguration value) {
        _bridgeLogConfig = value;
    }

    public QueueEvictionConfiguration getQueueEvictionConfig() {
        return _queueEvictionConfig;
    }

    public void setQueueEvictionConfig(QueueEvictionConfiguration value) {
        _queueEvictionConfig = value;
    }

    public ArrayList<TargetCacheCofiguration> getTargetCacheConfigList() {
        // Returns the live list, so a caller that adds to it changes this configuration.
        return _targetCacheConfigList;
    }

    public void setTargetCacheConfigList(ArrayList<TargetCacheCofiguration> value) {
        _targetCacheConfigList = value;
    }

    @Override
    public Object clone() {
        try {
            BridgeConfiguration copy = (BridgeConfiguration) super.clone();
            // super.clone copies references only; the new list keeps additions and removals on the
            // copy away from the original, though the TargetCacheCofiguration elements stay
            // shared.
            copy._targetCacheConfigList = new ArrayList<>(_targetCacheConfigList);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable, so it is rethrown as an
            // unchecked error.
            throw new AssertionError(e);
        }
    }
}
