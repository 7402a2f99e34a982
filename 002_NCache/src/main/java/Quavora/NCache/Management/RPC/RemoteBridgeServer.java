/*
 * Acts for a bridge server in another process by passing each management call, as a method name
 * and its arguments, to the ServiceBase given at construction. Call rethrows a ManagementException
 * from the service unchanged and wraps any other exception in one. CallUnchecked turns that
 * ManagementException into an IllegalStateException for the overrides that declare no checked
 * exception: GetRunningBridges, GetBridgeStatus, IsActiveNode and Authorize. Replies come back as
 * Object and are cast, so a reply of the wrong type fails with ClassCastException, and a null
 * reply to a boolean or int method fails on unboxing.
 */
package Quavora.NCache.Management.RPC;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;
import Quavora.NCache.Management.BridgeManagement.BridgeStatus;
import Quavora.NCache.ServiceControl.ServiceBase;

import java.util.HashMap;

/**
 * A bridge server in another process: each call goes over the service's RPC.
 */
public class RemoteBridgeServer extends BridgeServer {

    private final ServiceBase _service;

    /**
     * No null check: with a null service the first Call throws NullPointerException, which the
     * catch wraps into a ManagementException.
     */
    public RemoteBridgeServer(ServiceBase service) {
        _service = service;
    }

    private Object Call(String method, Object... args) throws ManagementException {
        try {
            return _service.Invoke(method, args);
        } catch (ManagementException e) {
            throw e;
        } catch (Exception e) {
            // The message may be null; the cause keeps the original exception.
            throw new ManagementException(e.getMessage(), e);
        }
    }

    private Object CallUnchecked(String method, Object... args) {
        try {
            return Call(method, args);
        } catch (ManagementException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean IsBridgeRegistered(String bridgeId) throws ManagementException {
        return (Boolean) Call("IsBridgeRegistered", bridgeId);
    }

    @Override
    public HashMap GetRunningBridges() {
        return (HashMap) CallUnchecked("GetRunningBridges");
    }

    /**
     * A bridge runs in its own service only.
     */
    @Override
    public Bridge GetBridgeInstance(String bridgeId) {
        // Makes no remote call and always returns null.
        return null;
    }

    @Override
    public void RegisterBridge(BridgeConfiguration config, boolean allowOverWrite, boolean hotApply) throws ManagementException {
        // Arguments go over in parameter order, so the order is part of the call.
        Call("RegisterBridge", config, allowOverWrite, hotApply);
    }

    @Override
    public void UnRegisterBridge(String bridgeId) throws ManagementException {
        Call("UnRegisterBridge", bridgeId);
    }

    @Override
    public void StartBridge(String bridgeId, byte[] userId, byte[] password) throws ManagementException {
        Call("StartBridge", bridgeId, userId, password);
    }

    @Override
    public void StopBridge(String bridgeId) throws ManagementException {
        Call("StopBridge", bridgeId);
    }

    @Override
    public BridgeConfiguration GetBridgeConfiguration(String bridgeId) throws ManagementException {
        return (BridgeConfiguration) Call("GetBridgeConfiguration", bridgeId);
    }

    @Override
    public BridgeConfiguration[] GetAllBridgesConfiguration() throws ManagementException {
        return (BridgeConfiguration[]) Call("GetAllBridgesConfiguration");
    }

    @Override
    public BridgeStatus GetBridgeStatus(String bridgeId) {
        return (BridgeStatus) CallUnchecked("GetBridgeStatus", bridgeId);
    }

    @Override
    public boolean IsActiveNode(String bridgeId) {
        return (Boolean) CallUnchecked("IsActiveNode", bridgeId);
    }

    @Override
    public boolean Authorize(byte[] userId, byte[] password) {
        return (Boolean) CallUnchecked("Authorize", userId, password);
    }

    @Override
    public int getRemoteBridgeServerPort() throws ManagementException {
        // The method name sent is capitalized, unlike this Java method, and must be the name the
        // service answers to.
        return (Integer) Call("GetRemoteBridgeServerPort");
    }

    @Override
    public int GetBridgeServerPort() throws ManagementException {
        return (Integer) Call("GetBridgeServerPort");
    }
}
