package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.CacheFactory;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.NCacheLogger;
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
 * ip:management-port, until stopped. It holds the socket server's log and its settings: error
 * logs on, detailed logs off unless the system properties jvc.logs.errors / jvc.logs.detailed say
 * otherwise.
 */
public class SocketServer {

    public static class Logs {

        private final ILogger _ncacheLog = new NCacheLogger("SocketServer");
        private final boolean _isErrorLogsEnabled = Boolean.parseBoolean(System.getProperty("jvc.logs.errors", "true"));
        private final boolean _isDetailedLogsEnabled = Boolean.getBoolean("jvc.logs.detailed");

        public ILogger getNCacheLog() {
            return _ncacheLog;
        }

        public boolean getIsErrorLogsEnabled() {
            return _isErrorLogsEnabled;
        }

        public boolean getIsDetailedLogsEnabled() {
            return _isDetailedLogsEnabled;
        }
    }

    private static final Logs _logger = new Logs();

    public static Logs getLogger() {
        return _logger;
    }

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
