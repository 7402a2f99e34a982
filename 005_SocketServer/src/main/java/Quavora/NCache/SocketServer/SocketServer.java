package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.CacheFactory;
import Quavora.NCache.Common.RPCFramework.DotNetRPC.TargetObject;
import Quavora.NCache.Common.RPCFramework.RPCService;
import Quavora.NCache.Management.CacheConfigManager;
import Quavora.NCache.Management.CacheServer;

import com.quavora.ncache.licensing.LicenseManager;
import com.quavora.ncache.ncactivate.utils.AppUtil;

import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The cache service. It checks the licence, starts the caches that CacheConfigManager names,
 * serves their clients on ip:port (port 9800 and all addresses unless set) and the tools on
 * ip:management-port, until stopped.
 */
public class SocketServer extends SocketServer_2 {

    public static void main(String[] args) throws Exception {
        Start();
        new CountDownLatch(1).await();
    }

    public static Properties Start() throws Exception {
        LicenseManager.LicenseMode(AppUtil.getEditionID(), InetAddress.getLocalHost().getHostName());
        Properties config = CacheConfigManager.Load();
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith("cache.")) {
                CacheProvider.getProvider().AddCache(name.substring(6), CacheFactory.CreateFromPropertyString(config.getProperty(name), null, null));
            }
        }
        InetAddress ip = config.getProperty("ip") == null ? null : InetAddress.getByName(config.getProperty("ip"));
        ConnectionManager.Start(ip, Integer.parseInt(config.getProperty("port", "9800")));
        new RPCService<>(new TargetObject<>(new CacheServer())).Start(ip, CacheConfigManager.getTcpPort());
        return config;
    }
}
