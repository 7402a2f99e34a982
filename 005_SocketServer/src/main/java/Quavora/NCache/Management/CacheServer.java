/*
 * Answers management calls against this node. Each method is marked with TargetMethodAttribute
 * under its own name. Calls that touch registrations read the whole properties file on each call,
 * and writes save it back whole.
 */
package Quavora.NCache.Management;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.RPCFramework.TargetMethodAttribute;
import Quavora.NCache.SocketServer.CacheProvider;

import com.quavora.ncache.security.NodeSecurityProvider;

import java.io.IOException;
import java.util.Properties;

/**
 * What the tools may do on a cache service, over its management port.
 */
public class CacheServer {

    @TargetMethodAttribute(privateMethod = "IsRunning")
    public boolean IsRunning() {
        // Always true: if this call is answered at all, the service is up.
        return true;
    }

    /**
     * Whether the user (encrypted by EncryptionUtil, like the password) may manage this node.
     */
    @TargetMethodAttribute(privateMethod = "Authorize")
    public boolean Authorize(byte[] userId, byte[] password) {
        // Both arguments are decrypted before the node security provider checks them, and null is
        // passed as its third argument.
        return NodeSecurityProvider.getNodeSecurity().Authorize(EncryptionUtil.Decrypt(userId), EncryptionUtil.Decrypt(password), null);
    }

    @TargetMethodAttribute(privateMethod = "ClearCache")
    public void ClearCache(String cacheId) throws ManagementException {
        Cache cache = CacheProvider.getProvider().GetCache(cacheId);
        // A cache the provider does not know and a cache that is stopped both give the same error.
        if (cache == null || !cache.getIsRunning()) {
            throw new ManagementException(cacheId + " is not running on this server");
        }
        cache.Clear(new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
    }

    /**
     * The property string the cache is registered with, or null.
     */
    @TargetMethodAttribute(privateMethod = "GetCacheConfiguration")
    public String GetCacheConfiguration(String cacheId) throws IOException {
        // Reloads the file on every call, so it sees registrations saved by RegisterCache without
        // a restart; an unknown id gives null.
        return CacheConfigManager.Load().getProperty("cache." + cacheId);
    }

    @TargetMethodAttribute(privateMethod = "RegisterCache")
    public void RegisterCache(String cacheId, String propertyString, boolean overwrite) throws IOException, ManagementException {
        // Locking the manager class makes load, check and save one step among callers that take
        // the same lock, so two registrations cannot overwrite each other's file changes.
        synchronized (CacheConfigManager.class) {
            Properties config = CacheConfigManager.Load();
            // With overwrite false an existing id is an error; with overwrite true its property
            // string is replaced.
            if (config.containsKey("cache." + cacheId) && !overwrite) {
                throw new ManagementException(cacheId + " is already registered on this server");
            }
            config.setProperty("cache." + cacheId, propertyString);
            // Save rewrites the whole file, and every other entry loaded above is kept.
            CacheConfigManager.Save(config);
        }
    }
}
