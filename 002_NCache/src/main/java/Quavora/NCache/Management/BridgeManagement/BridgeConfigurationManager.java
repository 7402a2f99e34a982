/*
 * Reads and writes files under the home folder's config directory; getFile resolves that directory
 * anew on each call from ServicePropValues.getJVCHome. The bridge list is stored whole:
 * SaveConfiguration overwrites the XML file with the full array, and GetConfiguredBridges reads it
 * back as one object. Both methods are synchronized on the class, so within this JVM a read cannot
 * overlap a write.
 */
package Quavora.NCache.Management.BridgeManagement;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.ServicePropValues;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The bridge service's settings and its registered bridges, in config/ of the home folder:
 * jvc-bridge.properties (ip, port for source caches (9900), management-port (8260)) and
 * jvc-bridges.xml, the bridges' configurations as java.beans XML.
 */
public class BridgeConfigurationManager {

    private static Path getFile(String name) {
        return Path.of(ServicePropValues.getJVCHome(), "config", name);
    }

    public static synchronized BridgeConfiguration[] GetConfiguredBridges() throws ManagementException {
        if (!Files.exists(getFile("jvc-bridges.xml"))) {
            // A missing file means there are no bridges, not an error.
            return new BridgeConfiguration[0];
        }
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(getFile("jvc-bridges.xml").toFile()))) {
            // The file's first object must be a BridgeConfiguration array; anything else fails the
            // cast with a ClassCastException, which is reported as a ManagementException.
            return (BridgeConfiguration[]) decoder.readObject();
        } catch (IOException | RuntimeException e) {
            throw new ManagementException("The bridge configuration cannot be read: " + e.getMessage(), e);
        }
    }

    public static synchronized void SaveConfiguration(BridgeConfiguration[] bridges) throws IOException {
        // Creates config/ first so that the first save in a new home does not fail.
        Files.createDirectories(getFile("jvc-bridges.xml").getParent());
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(getFile("jvc-bridges.xml").toFile()))) {
            encoder.writeObject(bridges);
        }
    }

    public static Properties getSettings() throws IOException {
        Properties settings = new Properties();
        // Without the file the settings are empty, so every lookup falls back to its default.
        if (Files.exists(getFile("jvc-bridge.properties"))) {
            try (InputStream in = new FileInputStream(getFile("jvc-bridge.properties").toFile())) {
                settings.load(in);
            }
        }
        return settings;
    }

    public static int getS_tcpPort() {
        try {
            // Defaults to 8260 when the key is absent; a value that is not a number throws
            // NumberFormatException, which is not caught here.
            return Integer.parseInt(getSettings().getProperty("management-port", "8260"));
        } catch (IOException e) {
            // A file that cannot be read also gives the default 8260.
            return 8260;
        }
    }

    /**
     * There is no http channel; its port is the tcp channel's.
     */
    public static int getS_httpPort() {
        return getS_tcpPort();
    }
}
