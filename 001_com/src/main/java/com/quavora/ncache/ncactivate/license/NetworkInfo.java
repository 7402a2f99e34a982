/*
 * Collects the MAC addresses of the host's network adapters by running the platform's network
 * configuration command and scanning its text output. getMacAddress picks the path from
 * RuntimeUtil.getCurrentOS. On Windows it runs ipconfig /all and keeps the value after each line's
 * first colon when that value is 17 characters long, stopping at four. On Linux it runs ifconfig
 * through a grep that prints one MAC-shaped match per line and keeps each 17-character line. Parse
 * failures reach callers as IOException, and any other operating system also gets an IOException.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.jvcache.runtime.util.RuntimeUtil;
import com.quavora.jvcache.runtime.util.RuntimeUtil.OS;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * retrieves network information (MAC address, etc.)
 */
public final class NetworkInfo {

    /**
     * retrieves MAC address (or addresses) for all installed network devices.
     * @throws IOException
     */
    public static final ArrayList getMacAddress() throws IOException {
        // The OS is read once; only the Windows and Linux values have a branch, so any other value
        // falls through to the exception at the end.
        OS currentOS = RuntimeUtil.getCurrentOS();
        try {
            if (currentOS == OS.Windows) {
                String output
                        = windowsRunIpConfigCommand();

                return windowsParseMacAddress(
                        output);
            }
            if (currentOS == OS.Linux) {
                String output
                        = linuxRunIfConfigCommand();
                return linuxParseMacAddress(
                        output);
            }
        } catch (ParseException ex) {
            // The ParseException text, which carries the whole command output, is folded into the
            // IOException message so callers handle only one exception type.
            throw new IOException(
                    "Unable to retrieve MAC address:"
                    + ex.getMessage());
        }
        throw new IOException(
                "unknown operating system: ");
    }

    //--------------------------------------------------------------------------
    // implementation
    /**
     * extracts MAC address from "Windows ipconfig" output.
     * @throws ParseException
     */
    private static final ArrayList windowsParseMacAddress(
            String windowsConfigurationAllDump)
            throws ParseException {

        // The capacity of 4 matches the cap of four devices applied below.
        ArrayList macAddressList
                = new ArrayList(4);
        // Splitting on newline alone leaves a trailing carriage return on each ipconfig line; the
        // trim below removes it.
        StringTokenizer tokenizer
                = new StringTokenizer(windowsConfigurationAllDump,
                        "\n");
        StringBuilder lastMacAddress
                = null;
        int devCount = 0;
        while (tokenizer.hasMoreTokens()) {
            String line
                    = tokenizer.nextToken().trim();
            /*
             * see if line contains MAC Address
             */
            int macAddressPosition
                    = line.indexOf(":");
            // Only the first colon counts, so in a line such as "Physical Address. . . :
            // 00-A0-C9-13-C9-89" the candidate is "00-A0-C9-13-C9-89"; a line that starts with a
            // colon (position 0) is skipped.
            if (macAddressPosition > 0) {
                String macAddressCandidate
                        = line.substring(macAddressPosition + 1).trim();
                // Any 17-character value after the colon is accepted, whatever its characters are.
                if (windowsIsMacAddress(macAddressCandidate)) {
                    String macAddress
                            = macAddressCandidate;
                    macAddressList.add(
                            macAddressCandidate);
                    /*
                     * host configured with several network devices
                     */
                    if (++devCount > 3) {
                        // Reached once the fourth address has just been added (devCount goes 1, 2,
                        // 3, 4 and 4 > 3), so at most four addresses are returned.
                        break;
                        /*
                         * stop after four network devices
                         */
                    }
                }
            }
        }
        /*
         * were we able to retrieve MAC address?
         */
        if (devCount > 0) {
            return macAddressList;
        }

        // No accepted line means failure; the full dump goes into the message, and the error
        // offset is always 0.
        throw new ParseException(
                "cannot read MAC address from ["
                + windowsConfigurationAllDump + "]",
                0);
    }

    /**
     * is candidateString formatted as MAC address?
     */
    private static final boolean windowsIsMacAddress(String macAddressCandidate) {
        /**
         * a sample MAC address: 00-A0-C9-13-C9-89.
         */
        if (macAddressCandidate.length()
                != 17) {
            // Only the length is checked: six two-digit groups with five separators give 17
            // characters, as in the sample, and the characters themselves are not examined.
            return false;
        }
        return true;
    }

    /**
     * runs network configuration command on a "Windows" operating system.
     * @return the entire ipconfig output as a String
     * @throws IOException
     */
    private static final String
            windowsRunIpConfigCommand()
            throws IOException {
        // The command runs through Runtime.exec with no shell, and only its standard output is
        // read.
        Process p
                = Runtime.getRuntime().exec("ipconfig /all");
        InputStream stdoutStream
                = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer
                = new StringBuffer();
        // Reads one byte at a time until end of stream, which comes when the process closes its
        // output; each byte is widened to a char, so bytes above 127 become the matching Latin-1
        // characters instead of being decoded with the console code page.
        for (;;) {
            int c
                    = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText
                = buffer.toString();
        stdoutStream.close();
        return outputText;
    }
    /* ---------------------------------------------- */
    /*					LINUX						  */
    /* ---------------------------------------------- */

    private static final ArrayList linuxParseMacAddress(
            String linuxConfigOutput)
            throws ParseException {

        ArrayList macAddressList
                = new ArrayList(4);
        String ip = null;
        StringBuilder addr
                = null;
        try {
            // The local host address is resolved only to name it in the failure message, yet a
            // lookup failure aborts the parse with a ParseException even when the output holds
            // addresses.
            ip
                    = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // The UnknownHostException message becomes the ParseException text, which
            // getMacAddress then wraps in an IOException.
            throw new ParseException(e.getMessage(),
                    0);
        }
        StringTokenizer tokenizer
                = new StringTokenizer(linuxConfigOutput,
                        "\n");
        String currentLine = null;
        int noOfIPs = 0;
        // grep -o prints each match on its own line, so each trimmed line is one candidate; empty
        // output yields no lines and leads to the exception below.
        while (tokenizer.hasMoreTokens()) {
            currentLine = tokenizer.nextToken().trim();
            /*
             * see if line contains MAC Address
             */
            if (linuxIsMacAddress(currentLine)) {
                String macAddress
                        = currentLine;
                // An address that ifconfig prints twice is added twice, and unlike the Windows
                // path there is no limit on the count.
                macAddressList.add(
                        currentLine);
                noOfIPs++;
            }
        }
        if (noOfIPs > 0) {
            return macAddressList;
        }
        throw new ParseException(
                "cannot read MAC address for " + ip + " from ["
                + linuxConfigOutput + "]",
                0);
    }

    /**
     * is candidateString formatted as MAC address?
     */
    private static final boolean linuxIsMacAddress(String macAddressCandidate) {
        /**
         * a sample MAC address:00:50:04:01:44:94.
         */
        if (macAddressCandidate.length()
                != 17) {
            // The grep pattern allows one-digit groups, so a match such as "0:50:4:1:44:94" is 14
            // characters long and is rejected here; only addresses with all groups two digits
            // long, 17 characters in all, pass.
            return false;
        }
        return true;
    }

    /**
     * runs network configuration command on a "Linux" operating system.
     * @return the MAC addresses found in the ifconfig output as a String
     * @throws IOException
     */
    private static final String
            linuxRunIfConfigCommand()
            throws IOException {
        // /bin/sh -c is needed because the pipe into grep is shell syntax that Runtime.exec does
        // not interpret by itself.
        final String command
                = "/bin/sh";
        String[] cmd
                = null;
        cmd
                = new String[]{
                    command,
                    "-c",
                    "ifconfig | grep -o -E '([[:xdigit:]]{1,2}:){5}[[:xdigit:]]{1,2}'",};

        Process p
                = Runtime.getRuntime().exec(cmd);
        InputStream stdoutStream
                = new BufferedInputStream(p.getInputStream());

        StringBuffer buffer
                = new StringBuffer();
        // Same byte-by-byte read as the Windows path; the result is grep's matches separated by
        // newlines, not the raw ifconfig text.
        for (;;) {
            int c
                    = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText
                = buffer.toString();
        stdoutStream.close();
        return outputText;
    }
}
