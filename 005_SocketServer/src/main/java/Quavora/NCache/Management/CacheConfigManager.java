package Quavora.NCache.Management;

import Quavora.NCache.Common.ServicePropValues;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The cache service's settings: config/jvc-server.properties in the home folder. It holds ip,
 * port (cache clients), management-port (the tools; 8250 unless set) and cache.&lt;id&gt;, the
 * property string of each registered cache.
 */
public class CacheConfigManager {

    private static Path getFile() {
        return Path.of(ServicePropValues.getJVCHome(), "config", "jvc-server.properties");
    }

    public static Properties Load() throws IOException {
        Properties config = new Properties();
        if (Files.exists(getFile())) {
            try (InputStream in = new FileInputStream(getFile().toFile())) {
                config.load(in);
            }
        }
        return config;
    }

    public static void Save(Properties config) throws IOException {
        Files.createDirectories(getFile().getParent());
        try (OutputStream out = new FileOutputStream(getFile().toFile())) {
            config.store(out, null);
        }
    }

    public static int getTcpPort() {
        try {
            return Integer.parseInt(Load().getProperty("management-port", "8250"));
        } catch (IOException e) {
            return 8250;
        }
    }

    /**
     * There is no http channel; its port is the tcp channel's.
     */
    public static int getHttpPort() {
        return getTcpPort();
    }
}
