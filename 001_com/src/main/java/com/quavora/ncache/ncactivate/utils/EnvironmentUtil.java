/*
 * Collects the host facts used in activation checks: host name, processor count and MAC addresses.
 * The addresses are normalised to lower-case hex without separators so they can be compared with
 * the values inside keys. It also offers a GUID string helper.
 */
package com.quavora.ncache.ncactivate.utils;

import com.quavora.jvcache.runtime.util.RuntimeUtil;
import com.quavora.ncache.ncactivate.license.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class EnvironmentUtil {

    /**
     * Returns an empty string when the local host cannot be resolved, so a later comparison with a
     * key's machine name fails.
     */
    public static String GetCompName() {
        String HostName = "";
        try {
            HostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            HostName = "";
        }
        return HostName;
    }

    public static int GetProcessorsCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Splits each address on '-' on Windows and ':' elsewhere, and rebuilds it from the first six
     * parts. Parts whose value is below 10 keep their original text; the rest are reprinted as hex
     * without a leading zero, so "05" stays "05" but "0A" becomes "a". Parts that are missing or
     * fail to parse are skipped. Entries are replaced in place in the list that NetworkInfo
     * returns.
     */
    public static ArrayList GetAdaptersInfo() throws IOException {

        ArrayList macInfo = null;

        try {
            String separator = "-";
            if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Windows) {
                separator = "-";
            } else {
                separator = ":";
            }

            macInfo = NetworkInfo.getMacAddress();
            for (int i = 0; i < macInfo.size(); i++) {
                String m = (String) macInfo.get(i);
                String[] temp = m.split(separator);
                String macId = new String();
                for (int j = 0; j < 6; j++) {
                    try {
                        int tempj = Integer.parseInt(temp[j], 16);
                        if (tempj < 10) {
                            macId += temp[j];
                        } else {
                            macId += Integer.toHexString(tempj);
                        }
                    } catch (Exception ex) {
                    }
                }
                macInfo.set(i, macId.toLowerCase());
            }


        } catch (IOException ex) {
            throw ex;
        }

        return macInfo;
    }

    public static String NewGUID() {
        GUID guid = new GUID();
        return guid.toString();
    }

    /**
     * Case-insensitive linear search that returns the first matching index, or -1.
     */
    public static int GetAdapter(ArrayList devices, String adapter)
    {
        for (int i = 0; i < devices.size(); i++)
        {
            if(((String)devices.get(i)).compareToIgnoreCase(adapter)==0)
            {
                return i;
            }
        }
        return -1;
    }
}
