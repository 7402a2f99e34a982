/*
 * Keeps the caches this process serves and an ApiSecurityProvider for each, both keyed by the
 * lower-cased cache id. AddCache fills both maps together, and security is built from the matching
 * cache element of the API security configuration file. GetCacheInstanceIgnoreReplica looks a
 * cache up and authorizes the decrypted user id and password against that cache's provider. Every
 * method that touches the maps is synchronized on the one shared instance.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Common.EncryptionUtil;

import com.quavora.jvcache.runtime.exceptions.SecurityException;
import com.quavora.ncache.security.ApiSecurityProvider;
import com.quavora.ncache.security.SecurityConfiguration;

import java.io.File;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The caches this service runs, by cache id, as the socket server hands them to clients. Who
 * may use a cache comes from its cache element in jvc-cache.conf:
 * &lt;cache id="orders" enabled="true" domain-controller="host" port="389"&gt;&lt;user&gt;cn-Mary,dc-example,dc-com&lt;/user&gt;&lt;/cache&gt;.
 */
public class CacheProvider {

    /**
     * One process-wide instance, reached through getProvider; all callers share its two maps.
     */
    private static final CacheProvider _provider = new CacheProvider();
    private final HashMap<String, Cache> _caches = new HashMap<>();
    private final HashMap<String, ApiSecurityProvider> _security = new HashMap<>();

    public static CacheProvider getProvider() {
        return _provider;
    }

    /**
     * Ids are lower-cased, so "Orders" and "orders" name the same cache, and adding an id again
     * replaces both its cache and its security provider.
     */
    public synchronized void AddCache(String cacheId, Cache cache) {
        _caches.put(cacheId.toLowerCase(), cache);
        ApiSecurityProvider security = new ApiSecurityProvider();
        security.Initialize(LoadSecurity(cacheId));
        _security.put(cacheId.toLowerCase(), security);
    }

    /**
     * Builds the property map for ApiSecurityProvider.Initialize. It holds every attribute of the
     * matching cache element plus "user", a map whose keys are the trimmed user names and whose
     * values are all null. If the file is missing or fails to parse, the exception is logged and
     * whatever was collected so far is returned, which may be an empty map.
     */
    private static HashMap LoadSecurity(String cacheId) {
        HashMap properties = new HashMap();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, a configuration file that has a DOCTYPE declaration fails to
            // parse and ends in the catch below. A parser that lacks the feature also throws into
            // that catch.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList caches = factory.newDocumentBuilder().parse(new File(SecurityConfiguration.getConfigurationPathAPI())).getElementsByTagName("cache");
            for (int i = 0; i < caches.getLength(); i++) {
                Element cache = (Element) caches.item(i);
                // The id match ignores case, in line with the lower-cased map keys. If several
                // elements match, the later ones overwrite the same keys.
                if (cache.getAttribute("id").equalsIgnoreCase(cacheId)) {
                    NamedNodeMap attributes = cache.getAttributes();
                    for (int a = 0; a < attributes.getLength(); a++) {
                        properties.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                    }
                    HashMap users = new HashMap();
                    NodeList userList = cache.getElementsByTagName("user");
                    for (int u = 0; u < userList.getLength(); u++) {
                        users.put(userList.item(u).getTextContent().trim(), null);
                    }
                    // The user map is put after the attributes, so it replaces any attribute that
                    // happens to be named "user".
                    properties.put("user", users);
                }
            }
        } catch (Exception e) {
            // The failure is logged at Info level and not rethrown, so AddCache still registers
            // the cache with whatever security properties were read.
            SocketServer.getLogger().getNCacheLog().Info("CacheProvider", "No security for " + cacheId + ": " + e.getMessage());
        }
        return properties;
    }

    public synchronized Cache GetCache(String cacheId) {
        return _caches.get(cacheId.toLowerCase());
    }

    /**
     * The cache with the id, or null when this service has none. The user id and password come
     * encrypted by EncryptionUtil; a cache with security lets in only its users.
     */
    public synchronized Cache GetCacheInstanceIgnoreReplica(String cacheId, byte[] userId, byte[] password) throws SecurityException {
        Cache cache = _caches.get(cacheId.toLowerCase());
        // A security provider exists whenever the cache does, because AddCache fills both maps
        // under the same key. A refused login throws, while an unknown id skips authorization and
        // returns null.
        if (cache != null && !_security.get(cacheId.toLowerCase()).Authorize(EncryptionUtil.Decrypt(userId), EncryptionUtil.Decrypt(password), cacheId)) {
            throw new SecurityException("You do not have permissions to perform the operation on cache " + cacheId);
        }
        return cache;
    }
}
