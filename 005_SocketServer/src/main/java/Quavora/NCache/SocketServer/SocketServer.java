package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.CacheFactory;
import Quavora.NCache.Common.ServicePropValues;

import com.quavora.ncache.licensing.LicenseManager;
import com.quavora.ncache.ncactivate.utils.AppUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The cache service. It checks the licence, starts the caches that
 * config/jvc-server.properties in the home folder names (cache.&lt;id&gt;=&lt;property string&gt;),
 * and serves their clients on ip:port (port=9800 and all addresses unless set) until stopped.
 */
public class SocketServer extends SocketServer_2 {

    public static void main(String[] args) throws Exception {
        Start();
        new CountDownLatch(1).await();
    }

    public static Properties Start() throws Exception {
        LicenseManager.LicenseMode(AppUtil.getEditionID(), InetAddress.getLocalHost().getHostName());
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(Path.of(ServicePropValues.getJVCHome(), "config", "jvc-server.properties").toFile())) {
            config.load(in);
        } catch (IOException e) {
            getLogger().getNCacheLog().Error("SocketServer.Start", "No caches configured: " + e.getMessage());
        }
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith("cache.")) {
                CacheProvider.getProvider().AddCache(name.substring(6), CacheFactory.CreateFromPropertyString(config.getProperty(name), null, null));
            }
        }
        String ip = config.getProperty("ip");
        ConnectionManager.Start(ip == null ? null : InetAddress.getByName(ip), Integer.parseInt(config.getProperty("port", "9800")));
        return config;
    }
}
