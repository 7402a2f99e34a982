/*
 * Hosts the bridges of one node behind a remote management interface. The shared state is a static
 * map from lower-cased bridge id to BridgeInfo, which pairs a Bridge with its BridgeConfiguration,
 * and every method reads or changes it under the instance's reader-writer lock. Configuration
 * comes in from BridgeConfigurationManager through LoadBridgeConfiguration, which several query
 * and start methods run first so the map reflects stored configuration. It goes back out through
 * SaveConfiguration after RegisterBridge and UnRegisterBridge change the map. Start and stop calls
 * go to the Bridge held in each entry, callers receive cloned configurations, and encrypted
 * credential bytes are decrypted before they reach a bridge or the node security provider.
 */
package Quavora.NCache.Management.BridgeManagement;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Bridging.Configuration.BridgeLogConfiguration;
import Quavora.NCache.Bridging.Configuration.PerfCounterConfiguration;
import Quavora.NCache.Bridging.Configuration.QueueConfiguration;
import Quavora.NCache.Bridging.Configuration.QueueEvictionConfiguration;
import Quavora.NCache.Bridging.Configuration.TargetCacheCofiguration;
import Quavora.NCache.Bridging.IBridgeCacheFactory;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Enum.EventType;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.Exceptions.TimeoutException;
import Quavora.NCache.Common.Logger.EventLogger;
import Quavora.NCache.Common.RPCFramework.TargetMethodAttribute;
import Quavora.NCache.Common.RPCFramework.TargetMethodParameter;
import Quavora.NCache.Common.Util.ReaderWriterLock;

import com.quavora.jvcache.runtime.exceptions.ArgumentNullException;
import com.quavora.ncache.security.NodeSecurityProvider;
import com.quavora.ncache.serialization.core.io.surrogates.NCacheArgumentException;
import com.quavora.ncache.serialization.standard.FormatterServices;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BridgeServer implements IBridgeServer {

    // Bridges keyed by lower-cased bridge id
    private static HashMap s_bridges = new HashMap();
    /**
     * Set only through setInstance; the constructor does not set it, so getInstance returns null
     * until something calls setInstance.
     */
    private static BridgeServer _BridgeServer = null;
    /**
     * Guards s_bridges: methods that reload or change the map take the writer side, and pure
     * lookups take the reader side.
     */
    private ReaderWriterLock _rwLock = new ReaderWriterLock();
    /**
     * Kept here and also handed to Bridge by setBridgeCacheFactory.
     */
    private static IBridgeCacheFactory _bridgeCacheFactory;
    /**
     * Returned unchanged by both port getters; it stays zero until setBridgeServerPort is called.
     */
    private static int _bridgeServerPort;

    /**
     * Fills the map from stored configuration, then registers the serialized types. A failure is
     * logged as a warning and printed, not thrown, so the object is still created, possibly with
     * an empty map. If loading throws, registerCompactTypes is skipped as well, because both calls
     * sit in the same try.
     */
    public BridgeServer() {

        try {


            LoadBridgeConfiguration();
            registerCompactTypes();
        } catch (Exception e) {
            String msg = "BridgeServer failed to load configuration information, Error {0}" + e.getMessage();
            EventLogger.LogEvent(msg, EventType.WARNING);
            System.err.println(msg);


        }

    }

    public static BridgeServer getInstance() {
        return _BridgeServer;
    }

    public static void setInstance(BridgeServer _BridgeServer) {
        BridgeServer._BridgeServer = _BridgeServer;
    }

    /**
     * Registers each configuration and status type with the default formatter under its own fixed
     * short id. An NCacheArgumentException stops the remaining registrations and is only logged.
     */
    public static void registerCompactTypes() {
        try {
            FormatterServices.getDefault().registerKnownTypes(TargetMethodParameter.class, (short) 165);
            FormatterServices.getDefault().registerKnownTypes(BridgeConfiguration.class, (short) 166);
            FormatterServices.getDefault().registerKnownTypes(BridgeLogConfiguration.class, (short) 167);
            FormatterServices.getDefault().registerKnownTypes(QueueConfiguration.class, (short) 168);
            FormatterServices.getDefault().registerKnownTypes(PerfCounterConfiguration.class, (short) 169);
            FormatterServices.getDefault().registerKnownTypes(QueueEvictionConfiguration.class, (short) 170);
            FormatterServices.getDefault().registerKnownTypes(TargetCacheCofiguration.class, (short) 174);
            FormatterServices.getDefault().registerKnownTypes(BridgeStatus.class, (short) 175);
        } catch (NCacheArgumentException ex) {
            Logger.getLogger(BridgeServer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static IBridgeCacheFactory getBridgeCacheFactory() {
        return _bridgeCacheFactory;
    }

    /**
     * Sets the factory both here and on Bridge, so the two copies stay the same.
     */
    public static void setBridgeCacheFactory(IBridgeCacheFactory _bridgeCacheFactory) {
        BridgeServer._bridgeCacheFactory = _bridgeCacheFactory;
        Bridge.setBridgeCacheFactory(_bridgeCacheFactory);
    }

    /**
     * Reloads stored configuration under the writer lock before checking, so a bridge added to
     * stored configuration since the last load is reported as registered. The id is matched
     * case-insensitively. A ManagementException passes through unchanged, and other failures are
     * wrapped in one.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "IsBridgeRegistered", privateOverload = 1)
    public boolean IsBridgeRegistered(String bridgeId) throws ManagementException, ArgumentNullException {
        if (bridgeId == null) {
            throw new ArgumentNullException("bridgeId");
        }
        _rwLock.AcquireWriterLock();
        try {
            try {
                LoadBridgeConfiguration();
                if (s_bridges.containsKey(bridgeId.toLowerCase()) == false) {
                    return false;
                } else {
                    return true;
                }
            } catch (ManagementException m) {
                throw m;
            } catch (Exception e) {
                throw new ManagementException(e.getMessage(), e);
            }
        } finally {
            _rwLock.ReleaseWriterLock();
        }
    }

    /**
     * Merges stored configuration into the map. An id not yet present gets a new Bridge; an id
     * already present keeps its Bridge object and only has its configuration replaced. Entries
     * missing from the stored list are not removed, and a null array leaves the map unchanged.
     * Example: stored ids "A" and "b" with a map holding only "a" give an updated "a" entry and a
     * new "b" entry.
     */
    private void LoadBridgeConfiguration() throws ManagementException {

        try {

            _rwLock.AcquireWriterLock();
            BridgeConfiguration[] bridges = BridgeConfigurationManager.GetConfiguredBridges();

            if (bridges != null) {
                for (int i = 0; i < bridges.length; i++) {

                    if (!s_bridges.containsKey(bridges[i].getID().toLowerCase())) {
                        s_bridges.put(bridges[i].getID().toLowerCase(), new BridgeInfo(new Bridge(), bridges[i]));
                    } else {
                        BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bridges[i].getID().toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bridges[i].getID().toLowerCase()) : null);
                        bInfo.setConfig(bridges[i]);
                    }
                }
            }
        } catch (ManagementException m) {
            throw m;
        } catch (Exception e) {
            String msg = "BridgeServer failed to load configuration information, Error {0}"
                    + e.getMessage();
            EventLogger.LogEvent("JvCacheBridgeServer", msg, EventType.WARNING, (short) 2, 1019);
            System.err.println(msg);
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();

        }

    }

    /**
     * Returns the canonical class name as the object URI.
     */
    static String getObjectUri() {
        return BridgeServer.class.getCanonicalName();
    }

    /**
     * Builds a new map from lower-cased id to a clone of the configuration for each entry whose
     * Bridge reports running, so changes to the result do not touch the stored objects. It does
     * not reload stored configuration and takes only the reader lock. Any exception is logged, and
     * the entries collected up to that point are returned.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "GetRunningBridges", privateOverload = 1)
    public HashMap GetRunningBridges() {
        HashMap runningBridges = new HashMap();
        try {
            _rwLock.AcquireReaderLock();
            Iterator ide = s_bridges.entrySet().iterator();
            while (ide.hasNext()) {
                Map.Entry pair = (Map.Entry) ide.next();
                BridgeInfo bInfo = (BridgeInfo) ((pair.getValue() instanceof BridgeInfo) ? pair.getValue() : null);
                if (bInfo.getBridge().getIsRunning()) {
                    runningBridges.put(bInfo.getConfig().getID().toLowerCase(), bInfo.getConfig().clone());
                }
            }
        } catch (Exception e) {
            String msg = "BridgeServer failed to load configuration information, Error {0}" + e.getMessage();
            EventLogger.LogEvent("JvCacheBridgeServer", msg, EventType.WARNING, (short) 2, 1019);
            System.err.println(msg);

        } finally {
            _rwLock.ReleaseReaderLock();
        }

        return runningBridges;
    }

    /**
     * Returns the live Bridge held in the map, not a copy, or null for an unknown id. Nothing is
     * reloaded first, so only bridges already in the map are found.
     */
    @TargetMethodAttribute(privateMethod = "GetBridgeInstance", privateOverload = 1)
    public Bridge GetBridgeInstance(String bridgeId) throws ArgumentNullException, ManagementException {
        Bridge bridge = null;

        if (bridgeId == null) {
            throw new ArgumentNullException("bridgeId");
        }
        _rwLock.AcquireReaderLock();
        try {

            BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bridgeId.toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bridgeId.toLowerCase()) : null);
            if (bInfo != null) {
                bridge = bInfo.getBridge();
            }
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseReaderLock();
        }

        return bridge;
    }

    /**
     * Writes the configuration of every entry in the map, in map iteration order, through
     * BridgeConfigurationManager. RegisterBridge and UnRegisterBridge call it while they hold the
     * writer lock, so the saved set matches the map after their change. The array has one slot per
     * map entry.
     */
    private void SaveConfiguration() throws ManagementException {

        try {
            _rwLock.AcquireReaderLock();
            BridgeConfiguration[] brigeConfiugrations = new BridgeConfiguration[s_bridges.size()];
            int i = 0;
            Iterator ide = s_bridges.entrySet().iterator();
            while (ide.hasNext()) {
                Map.Entry pair = (Map.Entry) ide.next();
                BridgeInfo bInfo = (BridgeInfo) ((pair.getValue() instanceof BridgeInfo) ? pair.getValue() : null);
                brigeConfiugrations[i] = bInfo.getConfig();
                i++;
            }

            BridgeConfigurationManager.SaveConfiguration(brigeConfiugrations);

        } catch (Exception e) {
            String msg = "BridgeServer failed to load configuration information, Error {0}" + e.getMessage();
            EventLogger.LogEvent("JvCacheBridgeServer", msg, EventType.WARNING, (short) 2, 1019);
            System.err.println(msg);
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseReaderLock();
        }
    }

    public Object InitializeLifetimeService() {
        return null;
    }

    /**
     * Validates the configuration and its id. It then either replaces the configuration of an
     * existing entry, only when allowOverWrite is true, or adds a new entry with a new Bridge, and
     * finally saves the whole map. Replacing a configuration does not stop or restart the existing
     * Bridge. The duplicate-id error is thrown inside the try, so it reaches the caller wrapped in
     * a second ManagementException.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "RegisterBridge", privateOverload = 1)
    public void RegisterBridge(BridgeConfiguration bConfig, boolean allowOverWrite, boolean hotApply) throws ManagementException {

        if (bConfig == null) {
            throw new ManagementException("Bridge config can not be null");

        }

        if (bConfig.getID() == null
                || (bConfig.getID() != null && bConfig.getID().length() == 0)) {
            throw new ManagementException("Bridge id can not be null or an empty String");
        }


        _rwLock.AcquireWriterLock();
        try {
            BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bConfig.getID().toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bConfig.getID().toLowerCase()) : null);
            if (bInfo != null) {

                // Example: with an entry "Main" already registered, a new configuration "MAIN"
                // with allowOverWrite false is rejected, because both ids lower-case to "main".
                if (!allowOverWrite) {
                    throw new ManagementException("Anohter bridge with the same id already exists");
                }
                bInfo.setConfig(bConfig);
            } else {
                bInfo = new BridgeInfo(new Bridge(), bConfig);
                s_bridges.put(bConfig.getID().toLowerCase(), bInfo);
            }

            SaveConfiguration();
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }

    }

    /**
     * Stops the bridge if it is running, removes the entry and saves the remaining configurations.
     * Stopping must come before removal, because StopBridge looks the id up in the map and would
     * report it unregistered. An unknown id fails before anything is stopped or saved.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "UnRegisterBridge", privateOverload = 1)
    public void UnRegisterBridge(String bridgeID) throws ManagementException {
        _rwLock.AcquireWriterLock();
        try {
            if (s_bridges.containsKey(bridgeID.toLowerCase()) == false) {
                throw new ManagementException("Bridge is not yet Register.");
            }
            StopBridge(bridgeID);

            s_bridges.remove(bridgeID.toLowerCase());
            SaveConfiguration();
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }
    }

    /**
     * Reloads stored configuration, then starts the bridge with its configuration and the
     * decrypted credentials. A bridge that is already running is left alone, and the call returns
     * without error. An id that is still absent after the reload is reported as not registered.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "StartBridge", privateOverload = 1)
    public void StartBridge(String bridgeId, byte[] userId, byte[] password) throws ArgumentNullException, ManagementException {

        if (bridgeId == null) {
            throw new ArgumentNullException("bridgeId");
        }
        _rwLock.AcquireWriterLock();
        try {
            LoadBridgeConfiguration();
            BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bridgeId.toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bridgeId.toLowerCase()) : null);
            if (bInfo == null) {
                throw new ManagementException(bridgeId + " is not registered");
            }

            if (bInfo.getBridge().getIsRunning()) {
                return;
            }

            // Start receives a clone, not the configuration object held in the map.
            Object clonedConfig = bInfo.getConfig().clone();
            BridgeConfiguration bridgeConf = (BridgeConfiguration) ((clonedConfig instanceof BridgeConfiguration) ? clonedConfig : null);
            bInfo.getBridge().Start(bridgeConf, Decrypt(userId), Decrypt(password));
        } catch (ManagementException m) {
            throw m;
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }

    }

    /**
     * Nothing is reloaded here, so only ids already in the map are found. Stopping a bridge that
     * is not running does nothing, and the entry stays in the map so the bridge can be started
     * again.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "StopBridge", privateOverload = 1)
    public void StopBridge(String bridgeId) throws ArgumentNullException, ManagementException {
        if (bridgeId == null) {
            throw new ArgumentNullException("bridgeId");
        }
        _rwLock.AcquireWriterLock();
        try {

            BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bridgeId.toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bridgeId.toLowerCase()) : null);
            if (bInfo == null) {
                throw new ManagementException(bridgeId + " is not registered");
            }
            if (bInfo.getBridge().getIsRunning()) {
                bInfo.getBridge().Stop();
            }
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }
    }

    /**
     * Reloads first, then returns a clone of the stored configuration. An unknown id gives null
     * rather than an error.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "GetBridgeConfiguration", privateOverload = 1)
    public BridgeConfiguration GetBridgeConfiguration(String bridgeId) throws ArgumentNullException, ManagementException {
        if (bridgeId == null) {
            throw new ArgumentNullException("bridgeId");
        }

        BridgeConfiguration bConfig = null;

        _rwLock.AcquireWriterLock();
        try {
            LoadBridgeConfiguration();
            BridgeInfo bInfo = (BridgeInfo) ((s_bridges.get(bridgeId.toLowerCase()) instanceof BridgeInfo) ? s_bridges.get(bridgeId.toLowerCase()) : null);
            if (bInfo != null) {
                Object clonedConfig = bInfo.getConfig().clone();
                bConfig = (BridgeConfiguration) ((clonedConfig instanceof BridgeConfiguration) ? clonedConfig : null);
            }
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }

        return bConfig;
    }

    /**
     * Reloads, then returns one clone per entry in map iteration order. An empty map gives a
     * zero-length array, not null.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "GetAllBridgesConfiguration", privateOverload = 1)
    public BridgeConfiguration[] GetAllBridgesConfiguration() throws ManagementException {
        BridgeConfiguration[] bConfigs = null;
        _rwLock.AcquireWriterLock();
        try {
            LoadBridgeConfiguration();
            bConfigs = new BridgeConfiguration[s_bridges.size()];
            int i = 0;
            Iterator ide = s_bridges.entrySet().iterator();
            while (ide.hasNext()) {
                Map.Entry pair = (Map.Entry) ide.next();
                BridgeInfo bInfo = (BridgeInfo) ((pair.getValue() instanceof BridgeInfo) ? pair.getValue() : null);
                Object clonedConfig = bInfo.getConfig().clone();
                bConfigs[i] = (BridgeConfiguration) ((clonedConfig instanceof BridgeConfiguration) ? clonedConfig : null);
                i++;
            }
        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseWriterLock();
        }

        return bConfigs;
    }

    /**
     * Chooses a BridgeStatus code in one of three ways: one code for an id not in the map, one for
     * a bridge that reports running, and one for a bridge in the map that is not running. A null
     * bridgeId throws from toLowerCase and comes back wrapped in a ManagementException.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "GetBridgeStatus", privateOverload = 1)
    public BridgeStatus GetBridgeStatus(String bridgeId) throws ManagementException {

        BridgeStatus status = null;
        _rwLock.AcquireReaderLock();
        try {

            Object bridgeObj = s_bridges.get(bridgeId.toLowerCase());
            BridgeInfo bInfo = (BridgeInfo) ((bridgeObj instanceof BridgeInfo) ? bridgeObj : null);
            if (bInfo == null) {
                status = new BridgeStatus((byte) 0);
            } else {
                status = bInfo.getBridge().getIsRunning() ? new BridgeStatus((byte) 5) : new BridgeStatus((byte) 3);
            }

        } catch (Exception e) {
            throw new ManagementException(e.getMessage(), e);
        } finally {
            _rwLock.ReleaseReaderLock();
        }

        return status;
    }

    /**
     * Returns what the bridge reports about this node being active. Any exception, including the
     * NullPointerException an unknown id causes, is swallowed and false is returned.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "IsActiveNode", privateOverload = 1)
    public boolean IsActiveNode(String bridgeID) {
        _rwLock.AcquireReaderLock();
        boolean isActive = false;
        try {

            Object bridgeObj = s_bridges.get(bridgeID.toLowerCase());
            BridgeInfo bInfo = (BridgeInfo) ((bridgeObj instanceof BridgeInfo) ? bridgeObj : null);
            isActive = bInfo.getBridge().getIsActiveNode();

        } catch (Exception e) {
        } finally {
            _rwLock.ReleaseReaderLock();
        }

        return isActive;
    }

    /**
     * Stops every running bridge under the writer lock. A failure stopping one bridge is logged
     * with its id, and the loop moves on to the rest. Entries stay in the map and nothing is
     * saved.
     */
    public void Dispose() {
        try {
            _rwLock.AcquireWriterLock();
            try {
                Iterator ide = s_bridges.entrySet().iterator();
                while (ide.hasNext()) {
                    Map.Entry pair = (Map.Entry) ide.next();
                    BridgeInfo bInfo = (BridgeInfo) ((pair.getValue() instanceof BridgeInfo) ? pair.getValue() : null);
                    if (bInfo.getBridge().getIsRunning()) {
                        try {
                            bInfo.getBridge().Stop();
                        } catch (Exception e) {
                            String msg = "BridgeServer failed to stop bridge " + pair.getKey() + ", Error " + e.getMessage();
                            EventLogger.LogEvent("JvCacheBridgeServer", msg, EventType.WARNING, (short) 2, 1017);
                            System.err.println(msg);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            String msg = "BridgeServer failed to stop gracefully., Error " + e.getMessage();
            EventLogger.LogEvent("JvCacheBridgeServer", msg, EventType.WARNING, (short) 2, 1017);
            System.err.println(msg);

        } finally {
            _rwLock.ReleaseWriterLock();
        }

    }

    /**
     * Decrypts both byte arrays and passes them to the node security provider with a null third
     * argument, then returns its answer.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "Authorize", privateOverload = 1)
    public boolean Authorize(byte[] userId, byte[] password) {
        if (!NodeSecurityProvider.getNodeSecurity().Authorize(Decrypt(userId), Decrypt(password), null)) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to EncryptionUtil; StartBridge and Authorize use it to decrypt credentials before
     * passing them on.
     */
    String Decrypt(byte[] cypherText) {
        return EncryptionUtil.Decrypt(cypherText);
    }

    public static int getBridgeServerPort() {
        return _bridgeServerPort;
    }

    public static void setBridgeServerPort(int _bridgeServerPort) {
        BridgeServer._bridgeServerPort = _bridgeServerPort;
    }
    
    /**
     * Both remote port getters return the static port set through setBridgeServerPort, with no
     * further lookup.
     */
    @Override
    @TargetMethodAttribute(privateMethod = "GetRemoteBridgeServerPort", privateOverload = 1)
    public int getRemoteBridgeServerPort() throws ManagementException,
            TimeoutException, UnsupportedEncodingException, InterruptedException {
        return _bridgeServerPort;
    }
    
    @Override
    @TargetMethodAttribute(privateMethod = "GetBridgeServerPort", privateOverload = 1)
    public int GetBridgeServerPort() throws ManagementException,
            TimeoutException, UnsupportedEncodingException, InterruptedException {
        return _bridgeServerPort;
    }
    
}
