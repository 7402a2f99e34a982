// Stand-in for the Windows registry, which this program reads only on Windows client editions.
// No registry exists on the machines this project is built for, so every read fails.
package Quavora.NCache.Common;

public class WinRegistry {

    public static String readString(int hkey, String key, String valueName) {
        throw new UnsupportedOperationException("The Windows registry is not available: " + key + "\\" + valueName);
    }
}
