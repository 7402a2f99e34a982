/*
 * Determines physical core, logical core and socket counts by running shell commands and parsing
 * their output into static fields: on Linux, three /bin/sh pipelines over /proc/cpuinfo; on
 * Windows, one wmic query, with outputs joined by ';'. Each getter triggers loadInfo lazily, and
 * _loaded becomes true only after output was read and parsed on Linux or Windows. On other
 * systems, or after an IOException, every later getter call tries again. getLicenseCount and
 * GetNumProcessors both return the socket count, which falls back to 2 when it cannot be
 * determined.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.jvcache.runtime.exceptions.LocalVerificationFailedException;
import com.quavora.jvcache.runtime.util.RuntimeUtil;

import java.io.BufferedInputStream;
import java.io.IOException;

public class NCCpuInfo {
    private static final int coresPerLicense = 4;
    private static int _licenseCount = -1;
    /**
     * -1 marks a count not yet read; ParseResult leaves it there when the matching output cannot
     * be parsed.
     */
    private static int _physCPU = -1, _logiCPU = -1, _socketCount = -1;
    private static boolean _loaded = false;
    /**
     * Strips every non-digit from the "cpu cores" lines after uniq, so sockets that all have 4
     * cores print "4"; differing adjacent values stay on separate lines, which Integer.parseInt
     * then rejects.
     */
    private static String _linuxPhysicalCPUCommand = "grep \"cpu cores\" /proc/cpuinfo | uniq | sed -e 's/[^0-9]*//g'";
    private static String _linuxLogicalCPUCommand = "grep \"processor\" /proc/cpuinfo | wc -l";

    /**
     * Counts distinct "physical id" values; with no such lines it prints 0, which ParseResult
     * turns into 2.
     */
    private static String _linuxSocketCountCPUCommand = "grep \"physical id\" /proc/cpuinfo | sort | uniq | wc -l";

    public static int getLicenseCount() {
        return getSocketCount();
    }

    public static int getPhysicalCoreCount() {
        if (!_loaded) {
            loadInfo();
        }
        return _physCPU;
    }

    public static int getLogicalCoreCount() {
        if (!_loaded) {
            loadInfo();
        }
        return _logiCPU;
    }

    public static int getSocketCount() {
        if (!_loaded) {
            loadInfo();
            
            // Covers systems where loadInfo never parses anything and the count stays -1; this
            // branch runs only while _loaded is false.
            if(_socketCount <=0)
            {
                _socketCount = 2;
            }
        }

        return _socketCount;
    }

    /**
     * Returns null on systems other than Linux and Windows; loadInfo calls GetCommandOutput only
     * on those two.
     */
    private static String[][] GetCommands() {
        String[][] commands = null;
        if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Linux) {
            commands = new String[][]{
                new String[]{"/bin/sh", "-c", _linuxPhysicalCPUCommand},
                new String[]{"/bin/sh", "-c", _linuxLogicalCPUCommand},
                new String[]{"/bin/sh", "-c", _linuxSocketCountCPUCommand},
            };
        } else if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Windows) {
            commands = new String[][]{
                new String[]{"wmic", "cpu", "get"},};

        }
        return commands;
    }

    /**
     * Runs the commands in order and appends each one's standard output followed by ';', so on
     * Linux the result looks like "4\n;8\n;1\n;", holding physical, logical and socket counts in
     * that order.
     */
    private static String GetCommandOutput() throws IOException {
        Process p = null;
        String[][] commands = GetCommands();
        StringBuilder commandOutputs = new StringBuilder();

        for (String[] command : commands) {
            try {
                p = Runtime.getRuntime().exec(command);
            } catch (java.io.IOException e) {

                throw new LocalVerificationFailedException("Failed to execute shell command. Contact local server.");
            }

            BufferedInputStream stdin = new BufferedInputStream(p.getInputStream());
            StringBuilder inputString = new StringBuilder();

            int inChar;
            while (true) {
                if (!((inChar = stdin.read()) != -1)) {
                    break;
                }
                // Each byte becomes one char, so the output is treated as single-byte text.
                inputString.append((char) inChar);
            }

            // Empty output is replaced by a single blank so each command still yields a field
            if (inputString.toString().equals("")) {
                commandOutputs.append(" ");
            } else {
                commandOutputs.append(inputString.toString());
            }

            stdin.close();
            // The separator keeps each command at a fixed position in ParseResult's split, even
            // when its output was empty.
            commandOutputs.append(";");

        }

        return commandOutputs.toString();
    }

    /**
     * Get the number of processors on the machine.
     */
    public static int GetNumProcessors() {
        if (!_loaded) {
            loadInfo();
        }
        return getLicenseCount();
    }

    private static void ParseResult(String ComOut) {
        if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Windows) {
            String[] temp = ComOut.split(";");
            String[] lines = temp[0].split("\n");
            if (lines.length >= 2) {

                int phyNumCol = lines[0].indexOf("NumberOfCores");
                int logicCol = lines[0].indexOf("NumberOfLogicalProcessors");
                int SocketCol = lines[0].indexOf("SocketDesignation");

                if (phyNumCol >= 0 && phyNumCol < lines[1].length()) {
                    try {
                        // Reads the single character in the value row that sits under the start of
                        // the header's column name.
                        _physCPU = Character.getNumericValue(lines[1].charAt(phyNumCol));
                    } catch (Exception exc) {

                    }
                }
                if (logicCol >= 0 && logicCol < lines[1].length()) {
                    try {
                        _logiCPU = Character.getNumericValue(lines[1].charAt(logicCol));
                    } catch (Exception exc) {

                    }
                }

                if (SocketCol > 0) {
                    try {
                        // Scans value rows for a socket designation starting with "CPU" in any
                        // case. The number after the first space, or 1 if none parses, is kept
                        // when larger, so "CPU 2" gives 2 and "CPU1" gives 1.
                        for (int i = 1; i < lines.length - 1; i++) {
                            if (SocketCol < lines[i].length()) {
                                String code = lines[i].substring(SocketCol);
                                if (code.substring(0, 3).toUpperCase().equals("CPU") || code.substring(0, 3).toUpperCase().equals("PROC")) {
                                    int CNo = 1;
                                    String[] slots = code.split(" ");
                                    try {
                                        CNo = Integer.parseInt(slots[1]);
                                    } catch (Exception e) {
                                
                                    }

                                    if (_socketCount < CNo) {
                                        _socketCount = CNo;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any exception in the scan, such as a designation shorter than three
                        // characters, resets the count to 2.
                        _socketCount = 2;
                    }
                }

                if (_socketCount < 1) {
                    _socketCount = 2;
                }

            }

        } else if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Linux) {
            String[] s = ComOut.split(";");
            int i = 0;
            try {
                // Positions match the command order: physical cores, logical processors, sockets;
                // a failed parse keeps the earlier value.
                _physCPU = Integer.parseInt(s[i++].trim());
            } catch (Exception exc) {

            }
            try {
                _logiCPU = Integer.parseInt(s[i++].trim());
            } catch (Exception exc) {

            }

            try {
                _socketCount = Integer.parseInt(s[i++].trim());
            } catch (Exception exc) {

            }

            // The logical count stands in for the physical one; if neither parsed, loading fails
            // with a LicensingException rather than leaving -1.
            if (_physCPU == -1) {
                if (_logiCPU != -1) {
                    _physCPU = _logiCPU;
                } else {
                    throw new LicensingException("Invalid Authentication Code: Stage " + "1000");
                }
            }
            if (_socketCount < 1) {
                _socketCount = 2;
            }

        } else {
            _socketCount = 2;
        }
    }

    /**
     * Public, so callers may invoke it directly; it does nothing once _loaded is set.
     */
    public static void loadInfo() {
        boolean success = false;
        if (!_loaded) {
            try {
                if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Linux) {
                    ParseResult(GetCommandOutput());
                    success = true;
                } else if (RuntimeUtil.getCurrentOS() == RuntimeUtil.OS.Windows) {
                    ParseResult(GetCommandOutput());
                    success = true;
                }
            } catch (IOException ex) {

            }
            // A LicensingException from ParseResult passes out of this method uncaught and leaves
            // _loaded false.
            _loaded = success;
        }
    }
}
