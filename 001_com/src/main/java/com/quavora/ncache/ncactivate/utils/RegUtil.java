/*
 * Stores license settings in a properties file and exposes them under lower-cased keys. Loading
 * looks in the working directory first, then in the config directory under the install home, and
 * stops retrying after the first successful load. setKey changes only the in-memory properties
 * until StoreRegistry writes them to the config directory. The install home and an optional config
 * override are held in statics.
 */
package com.quavora.ncache.ncactivate.utils;

import Quavora.NCache.Common.Common;
import Quavora.NCache.Common.ServicePropValues;

import com.quavora.jvcache.runtime.util.RuntimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;

public class RegUtil {

    private static String _configPath = null;
    public static String regFile = "jvc-license.properties";
    /**
     * Default value GetKey returns for absent keys.
     */
    public static String notFound = "";
    public static Properties javaReg = new Properties();
    private static String _installDir;
    private static boolean loaded;

    /**
     * If neither file exists or reading fails, loaded stays false, so each later GetKey retries. A
     * successful load replaces javaReg entirely, so values set with setKey before that point are
     * discarded.
     */
    public static void LoadRegistry() {
        try {
            if (loaded) {
                return;
            }

            String install = getWorkingDirectory();
            File i = new File(install);
            File f = new File(i, regFile);

            if (f != null && f.exists() == false) {
                install = getJvCacheConfigDirectory();
                i = new File(install);
                f = new File(i, regFile);
            }

            if (f.exists() == false) {
                return;
            }

            Properties tmp = new Properties();
            tmp.load(new FileInputStream(f));

            javaReg = tmp;

            loaded = true;
        } catch (IOException ex) {
        } catch (MissingResourceException ex) {
            throw ex;
        }
    }

    /**
     * Creates the config directory if needed, then overwrites the file with every current
     * property. IO errors are ignored, so a failed save produces no signal.
     */
    public static void StoreRegistry() {
        try {
            new File(getJvCacheConfigDirectory()).mkdirs();
            String regpath = Common.combinePath(getJvCacheConfigDirectory(), new String[]
            {
                regFile
            });
            javaReg.store(new FileOutputStream(regpath), null);
        } catch (IOException e) {
        }

    }

    /**
     * Keys are lower-cased on both read and write, so "AuthCode" and "authcode" name the same
     * entry.
     */
    public static String GetKey(String key) {
        LoadRegistry();
        key = key.toLowerCase();
        String temp = javaReg.getProperty(key, notFound);
        return temp;
    }

    public static void setKey(String key, String value) {
        key = key.toLowerCase();
        javaReg.setProperty(key, value);
    }
    
    public static void setKey(String key, int value) {
        key = key.toLowerCase();
        String temp = String.valueOf(value);
        javaReg.setProperty(key, temp);
    }

    /**
     * Fills the in-memory properties with fixed sample values but does not save them.
     */
    public static void StoreSample() {

        RegUtil.setKey("InstallCode", "p2exJ2fWcYDAAcDwp/LSchKWUnPTN5dWxw==");
        RegUtil.setKey("AuthCode", "dVQ00JemN9dg8EDgpyfGN+dXZ2fn58f3R/fXwha2hpY=");
        RegUtil.setKey("licenseKey", "8I7T599f-441985-328T95L1");
        RegUtil.setKey("firstName", "aa");
        RegUtil.setKey("lastName", "aa");
        RegUtil.setKey("email", "aa@mail.example");
        RegUtil.setKey("company", "Sample Company");
        RegUtil.setKey("address", "");
        RegUtil.setKey("city", "");
        RegUtil.setKey("state", "");
        RegUtil.setKey("zip", "");
        RegUtil.setKey("country", "");
        RegUtil.setKey("phone", "");

    }

    public static String getInstallCode() {
        LoadRegistry();
        String installcode = GetKey("installcode");

        if (installcode != null) {
            installcode = installcode.trim();
        }
        return installcode;

    }

    /**
     * Uses user.dir and falls back to the canonical path of ".". The result ends with the file
     * separator so a file name can be appended, or is null when both lookups fail.
     */
    public static String getWorkingDirectory() {
        String installDir = System.getProperty("user.dir");
        if (installDir == null || installDir.isEmpty()) {
            File f = new File(".");
            try {
                installDir = f.getCanonicalPath();
            } catch (Exception ex) {
                installDir = null;
            }
        }

        if (installDir != null && !installDir.endsWith(File.pathSeparator)) {
            installDir.replaceFirst(";", "");

            if (!installDir.endsWith(File.separator)) {
                installDir = installDir.concat(File.separator);
            }
        }
        return installDir;
    }

    public static final String winStub = "vcstub.dll";
    public static final String linuxStub = ".vcstub.so";

    /**
     * Returns the path from setConfigPath when one is set. Otherwise it appends "config" and a
     * separator to the install home: "/opt/app" becomes "/opt/app/config/", and a null home gives
     * null.
     */
    public static String getJvCacheConfigDirectory() {
        if (_configPath != null) {
            return _configPath;
        }
        String separator = File.separator;
        String installDir = "";
        String configDir = "config" + separator;

        RuntimeUtil.OS curOS = RuntimeUtil.getCurrentOS();

        installDir = getInstallDir();

        if (installDir != null) {
            if (!installDir.endsWith(separator)) {
                installDir = installDir.concat(separator);
            }
            installDir.replaceFirst(";", "");
            installDir = installDir.concat(configDir);
        }
        return installDir;
    }

    /**
     * Queries the install home only until it returns a non-null value, then reuses it.
     */
    private static String getInstallDir() {
        if (_installDir == null) {
            _installDir = ServicePropValues.getJVCHome();
        }
        return _installDir;
    }

    public static void setConfigPath(String path) {
        _configPath = path;
    }

    /**
     * Treats a security refusal the same as a missing file.
     */
    private static boolean fileExists(String file) {
        File f = new File(file);
        try {
            return f.exists();
        } catch (SecurityException ex) {
            return false;
        }
    }
}
