/*
 * Checks a machine-bound license against this computer. The authorization code is a
 * colon-separated string: field 0 is the scheme, 1 the host name, 2 and 3 the processor or core
 * limits, 5 the allowed machine names and 6 to 9 adapter addresses. Each IsValid variant compares
 * those fields with the local host name, CPU counts and network adapters, and sets the public
 * static LicScheme along the way. The isActivated methods read stub data through NCMisc and reject
 * an install whose status is Deactivated. Failures come out as LicensingException, with the reason
 * added as a prefix to the message.
 */
package com.quavora.ncache.licensing;

import Quavora.NCache.Common.WinRegistry;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.jvcache.runtime.util.RuntimeUtil;
import com.quavora.ncache.ncactivate.license.ActivationStatus;
import com.quavora.ncache.ncactivate.license.ByteRef;
import com.quavora.ncache.ncactivate.license.NCCpuInfo;
import com.quavora.ncache.ncactivate.license.NCCrypto;
import com.quavora.ncache.ncactivate.license.NCFileUtil;
import com.quavora.ncache.ncactivate.license.NCMisc;
import com.quavora.ncache.ncactivate.license.SystemTime;
import com.quavora.ncache.ncactivate.utils.EnvironmentUtil;
import com.quavora.ncache.ncactivate.utils.StringRef;
import com.quavora.ncache.util.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class License {

    public enum Type
    {

      PerNode    , PerProcessor   , PerCore

    }

    public static Type LicScheme;
    private static final String winStub = "vcstub.dll";
    private static final String linuxStub = ".vcstub.so";

    /**
     * On Windows the candidates are the java.library.path entries that contain "system32", each
     * with "\vcstub.dll" appended; a path of "C:\Windows\system32;C:\bin" gives one candidate.
     * Other systems get two fixed locations.
     */
    public static String[] getStubPaths() {
        String[] stubLoc = null;
        String word = null;
        if (RuntimeUtil.getCurrentOS().equals(RuntimeUtil.OS.Windows)) {
            word = "system32";
            String userHome = System.getProperty("user.home");
            stubLoc = getWinSystemDir(word, System.getProperty("java.library.path"));
            for (int i = 0; i < stubLoc.length; i++) {
                stubLoc[i] += "\\" + winStub;
            }
        } else {
            stubLoc = new String[]{"//usr//lib//" + linuxStub, "//usr//bin//" + linuxStub};
        }
        return stubLoc;
    }

    public static boolean isFree(int ed) {
        return ed == 32 || ed == 19 || ed == 20 || ed == 29 || ed == 31;
    }

    /**
     * Reads the stub data from NCMisc.getStubPath and fails with Stage 009 when the decoded status
     * marks the install as deactivated.
     */
    public static void isActivated(int date) {
        SystemTime data = new SystemTime();
        ByteRef stubData = null;
        RuntimeUtil.OS os = RuntimeUtil.getCurrentOS();
        String[] path = null;

        try {
            path = NCMisc.getStubPath();
        } catch (SecurityException se) {
            throw se;
        } catch (Exception ex) {
            // Any lookup failure other than SecurityException is reported only as Stage 006; the
            // cause is dropped.
            throw new LicensingException("Invalid Authentication Code: Stage 006");
        }

            stubData = NCMisc.ReadEvaluationData(path);
            NCMisc.GetInstallTime(stubData.data, date, data);
            if (data.wSecond == ActivationStatus.Deactivated.getOrdinal(ActivationStatus.Deactivated)) {
                throw new LicensingException("Invalid Authentication Code: Stage 009");
            }
        
            // For the two client editions on Windows, a second check runs on the first path for
            // which a sibling file exists. The existence test uses the name with vcstub.dll
            // replaced by ncstub.dll, while the bytes read come from path[i]. The loop stops after
            // that first match.
            if (os == RuntimeUtil.OS.Windows) {
             if (LicenseManager.getEdition().equals(LicenseManager.Edition.enterpriseClient) || LicenseManager.getEdition().equals(LicenseManager.Edition.profClient)) {
                for (int i = 0; i < path.length; i++) {
                    if (NCFileUtil.FileExists(path[i].replace(winStub, "ncstub.dll"))) {
                        stubData = NCFileUtil.ReadFile(path[i]);
                        if (stubData == null) {
                            throw new LicensingException("Invalid Authentication Code: Stage 007");

                        }
                        if (stubData.data == null) {
                            throw new LicensingException("Invalid Authentication Code: Stage 008");

                        }
                        NCMisc.GetInstallTime(stubData.data, date, data);
                        if (data.wSecond == ActivationStatus.Deactivated.getOrdinal(ActivationStatus.Deactivated)) {
                            throw new LicensingException("Invalid Authentication Code: Stage 009");
                        }
                        break;
                    }

                }
            }
            }
    }

    /**
     * Runs the same deactivation test on bytes supplied by the caller, with no file lookup.
     */
    public static void isActivated(int date, byte[] stubData) {
        SystemTime data = new SystemTime();
        NCMisc.GetInstallTime(stubData, date, data);
        if (data.wSecond == ActivationStatus.Deactivated.getOrdinal(ActivationStatus.Deactivated)) {
            throw new LicensingException("Invalid Authentication Code: Stage 009");
        }
    }

    /**
     * Collects the adapter list and CPU counts from this machine and passes them to the private
     * IsValid; an IOException while collecting them becomes a LicensingException.
     */
    public static void IsValid(String machineName) {
        try {
            ArrayList<String> arrAddress = EnvironmentUtil.GetAdaptersInfo();
            for (String item : arrAddress) {
            }

            int processors = NCCpuInfo.GetNumProcessors();
            int cores = NCCpuInfo.getPhysicalCoreCount();
            int logipCores = NCCpuInfo.getLogicalCoreCount();
            int sockets = NCCpuInfo.getSocketCount();

            IsValid(machineName, processors, arrAddress, cores, logipCores, sockets);
        } catch (SecurityException se) {
            throw se;
        } catch (IOException e) {
            if (Trace.isOn()) {
                Trace.out.println("License: isValid() " + e.toString());
            }
            throw new LicensingException("License not verified due to following reason: " + e.toString());
        }
    }

    /**
     * The bytes pass through NCCrypto.EncryptDecryptBytes, and the result is read as UTF-8 and
     * parsed by Integer.decode, which takes decimal, "0x" or "#" hex and leading-zero octal: "12"
     * gives 12, "010" gives 8, and text that is not a number throws NumberFormatException.
     */
    private static Integer Decode(byte[] value) {
        Integer retVal;
        ByteRef encryptVal = new ByteRef();
        encryptVal.data = value;
        NCCrypto.EncryptDecryptBytes(encryptVal, value.length, 0);
        retVal = Integer.decode(new String(encryptVal.data, Charset.forName("utf-8")));
        return retVal;
    }

    /**
     * Takes the limits as encoded byte arrays but reads the adapter list live. A
     * NumberFormatException from Decode is not caught here, so it reaches the caller without being
     * wrapped.
     */
    public static void IsValid(String machineName, byte[] core, byte[] nodes, byte[] physicalCore, byte[] logicalCore, byte[] socket) {
        int processors = Decode(core);
        String strGuids = "" + Decode(nodes);
        ArrayList arrGuids = null;
        if (strGuids != null) {
            String[] delimitedStr = strGuids.split(";");
            arrGuids = new ArrayList();
            for (int i = 0; i < delimitedStr.length; i++) {
                arrGuids.add(delimitedStr[i]);
            }
        }
        try {
            ArrayList arrAddress = EnvironmentUtil.GetAdaptersInfo();

            int cores = Decode(physicalCore);
            int logipCores = Decode(logicalCore);
            int sockets = Decode(socket);
            IsValid(machineName, processors, arrAddress, cores, logipCores, sockets);
        } catch (SecurityException se) {
            throw se;
        } catch (IOException e) {
            if (Trace.isOn()) {
                Trace.out.println("License: isValid() " + e.toString());
            }
            throw new LicensingException("License not verified due to following reason: " + e.toString());
        }
    }

    /**
     * When NCMisc finds no activation code, the two client editions on Windows fall back to the
     * "AuthCode" registry value. Otherwise authCode stays "", which splits to a single empty field
     * and fails at Stage 001.
     */
    private static void IsValid(String machineName, int processors, ArrayList arrAddress, int cores, int logipCores, int sockets) {
        try {
            StringRef ref = new StringRef();
            String authCode = "";
            NCMisc.ReadActivationCode(ref);
            if (ref.strData.trim().equals("")) {
                if (RuntimeUtil.getCurrentOS().equals(RuntimeUtil.OS.Windows) && (LicenseManager.getEdition().equals(LicenseManager.Edition.enterpriseClient) || LicenseManager.getEdition().equals(LicenseManager.Edition.profClient))) {
                    try {
                        authCode = WinRegistry.readString(-2147483646, "SOFTWARE\\Quavora\\NCache", "AuthCode");
                    } catch (Exception ee) {
                        throw new LicensingException(ee.getMessage());
                    }
                }
            } else {
                authCode = ref.strData;
            }
            
            String[] machConfig = authCode.split(":");
            String licenseType = machConfig[0].toLowerCase();
            // The scheme comparison ignores case: "CPU:host:4:..." selects PerProcessor.
            if (licenseType.compareTo("cpu") == 0) {
                LicScheme = Type.PerProcessor;
            } else if (licenseType.compareTo("node") == 0) {
                LicScheme = Type.PerNode;
            }else if (licenseType.compareTo("core") == 0) {
                LicScheme = Type.PerCore;
            }else {
                throw new LicensingException(" Invalid Authentication Code: Stage 001 ");
            }

            InetAddress localMachine = InetAddress.getLocalHost();
            // The host name comparison ignores case, so "Host1" matches "host1".
            if (localMachine.getHostName().toLowerCase().compareTo(machConfig[1].toLowerCase()) != 0) {
                throw new LicensingException(" Invalid Authentication Code: Stage 002 ");
            }
            // PerProcessor checks the processor count against field 2, and PerCore checks physical
            // cores against field 2 and logical cores against field 3. Any other scheme, PerNode
            // included, gets Stage 003.
            if (LicScheme.equals(Type.PerProcessor)) {
                if (processors > Integer.parseInt(machConfig[2])) {
                    throw new LicensingException(" Invalid Authentication Code: Stage 003");
                }
            }else if(LicScheme.equals(Type.PerCore))
            {
                if (cores > Integer.parseInt(machConfig[2]) || logipCores > Integer.parseInt(machConfig[3])) {
                    throw new LicensingException(" Invalid Authentication Code: Stage 003");
                }
            }else {
                throw new LicensingException(" Invalid Authentication Code: Stage 003");
            }

            // contains is a substring test, so the name "web" passes against a field of
            // "web01;web02".
            if (!machConfig[5].contains(machineName)) {
                throw new LicensingException(" Invalid Authentication Code: Stage 004");
            }

            // At least one of fields 6 to 9, lowercased, must appear in the adapter list exactly
            // as listed. A code with fewer than ten fields throws ArrayIndexOutOfBoundsException,
            // which the generic catch wraps.
            boolean P1 = arrAddress.contains(machConfig[6].toLowerCase());
            boolean P2 = arrAddress.contains(machConfig[7].toLowerCase());
            boolean P3 = arrAddress.contains(machConfig[8].toLowerCase());
            boolean P4 = arrAddress.contains(machConfig[9].toLowerCase());
            if (!P1 && !P2 && !P3 && !P4) {
                throw new LicensingException("Invalid Authentication Code: Stage 005");
            }

        } catch (LicensingException le) {
            // The LicensingException is wrapped again, so the caller sees the reason prefix
            // followed by the original text; SecurityException is the only exception rethrown as
            // it is.
            throw new LicensingException("License not verified due to following reason: " + le.toString());
        } catch (MissingResourceException e) {
            throw new LicensingException("License not verified due to following reason: " + e.toString());
        } catch (SecurityException se) {
            throw se;
        } catch (java.lang.Exception ex) {
            if (Trace.isOn()) {
                Trace.out.println("License: isValid() " + ex.toString());
            }
            throw new LicensingException("License not verified due to following reason: " + ex.toString());
        }

    }

    /**
     * The tokenizer starts with the default whitespace delimiters, but nextToken(";") switches to
     * ";" before the first read. Entries are kept in their first-seen order, duplicates are
     * dropped, and the "system32" match is case-sensitive.
     */
    private static String[] getWinSystemDir(String word, String dirList) {
        StringTokenizer allDirs = new StringTokenizer(dirList);
        Vector foundDirs = new Vector();
        String dirPicked = "";

        while (allDirs.hasMoreTokens()) {

            String dir = allDirs.nextToken(";");
            if (dir.indexOf(word) != -1 && !foundDirs.contains(dir)) {
                foundDirs.add(dir);

            }
        }
        String[] systemDirs = (String[]) foundDirs.toArray(new String[0]);
        return systemDirs;
    }

    /**
     * A variant with no arguments: it has no registry fallback, no core scheme and no machine-name
     * check on field 5, and it reads the processor count directly for any scheme other than node.
     */
    public static void IsValid() {
        try {
            StringRef ref = new StringRef();

            NCMisc.ReadActivationCode(ref);
            String authCode = ref.strData;

            String[] machConfig = ref.strData.split(":");
            String licenseType = machConfig[0].toLowerCase();
            if (licenseType.compareTo("cpu") == 0) {
                LicScheme = Type.PerProcessor;
            } else if (licenseType.compareTo("node") == 0) {
                LicScheme = Type.PerNode;
            } else {
                throw new LicensingException(" Invalid Authentication Code: Stage 001 ");
            }

            InetAddress localMachine = InetAddress.getLocalHost();
            if (localMachine.getHostName().toLowerCase().compareTo(machConfig[1].toLowerCase()) != 0) {
                throw new LicensingException(" Invalid Authentication Code: Stage 002 ");
            }
            // Only the node scheme skips the processor limit, so a "cpu" code must carry a numeric
            // field 2.
            if (LicScheme != Type.PerNode) {
                if (NCCpuInfo.GetNumProcessors() > Integer.parseInt(machConfig[2])) {
                    throw new LicensingException(" Invalid Authentication Code: Stage 003");
                }
            }

            ArrayList arrAddress = EnvironmentUtil.GetAdaptersInfo();
            boolean P1 = arrAddress.contains(machConfig[6].toLowerCase());
            boolean P2 = arrAddress.contains(machConfig[7].toLowerCase());
            boolean P3 = arrAddress.contains(machConfig[8].toLowerCase());
            boolean P4 = arrAddress.contains(machConfig[9].toLowerCase());
            if (!P1 && !P2 && !P3 && !P4) {
                throw new LicensingException("Invalid Authentication Code: Stage 005");
            }
        } catch (LicensingException le) {
            throw new LicensingException("License not verified due to following reason: " + le.toString());
        } catch (MissingResourceException e) {
            throw new LicensingException("License not verified due to following reason: " + e.toString());
        } catch (java.lang.Exception ex) {
            // Unlike the other variants, this catch also wraps a SecurityException into a
            // LicensingException.
            if (Trace.isOn()) {
                Trace.out.println("License: isValid() " + ex.toString());
            }
            throw new LicensingException("License not verified due to following reason: " + ex.toString());
        }
    }
}
