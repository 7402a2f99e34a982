/*
 * Declares the operations a caller uses to manage bridges: checking and listing them, registering
 * and removing their configuration, starting and stopping them, reading configuration and status,
 * checking credentials and reading ports. Every method declares ManagementException,
 * TimeoutException, UnsupportedEncodingException and InterruptedException, so a caller must handle
 * a blocking or remote implementation. ArgumentNullException is declared only by
 * IsBridgeRegistered, StartBridge, StopBridge and GetBridgeConfiguration.
 */
package Quavora.NCache.Management.BridgeManagement;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.Exceptions.TimeoutException;

import com.quavora.jvcache.runtime.exceptions.ArgumentNullException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public interface IBridgeServer
{

    boolean IsBridgeRegistered(String bridge) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException, ArgumentNullException;

    /**
     * Returns a raw HashMap, so this contract fixes no key or value type and callers must cast
     * what they read.
     */
    HashMap GetRunningBridges() throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    void RegisterBridge(BridgeConfiguration config, boolean overWrite, boolean createRemapFile) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    void UnRegisterBridge(String bridgeName) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    /**
     * Takes the same userId and password pair that Authorize takes.
     */
    void StartBridge(String bridgeName, byte[] userId, byte[] password) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException, ArgumentNullException;

    void StopBridge(String bridgeName) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException, ArgumentNullException;

    BridgeConfiguration GetBridgeConfiguration(String bridgeName) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException, ArgumentNullException;

    BridgeConfiguration[] GetAllBridgesConfiguration() throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    BridgeStatus GetBridgeStatus(String bridgeName) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    /**
     * Takes a bridge id where most methods here take a bridge name.
     */
    boolean IsActiveNode(String bridgeId) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    /**
     * Credentials are byte arrays, not strings.
     */
    boolean Authorize(byte[] userId, byte[] password) throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    int GetBridgeServerPort() throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;

    /**
     * The lowercase name differs from GetBridgeServerPort, so implementers must match this exact
     * spelling to override it.
     */
    int getRemoteBridgeServerPort() throws ManagementException, TimeoutException, UnsupportedEncodingException, InterruptedException;
}
