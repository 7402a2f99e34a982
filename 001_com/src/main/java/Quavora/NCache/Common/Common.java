package Quavora.NCache.Common;

import java.io.File;

public class Common {

    public static String combinePath(String dir, String[] parts) {
        File path = new File(dir);
        for (String part : parts) {
            path = new File(path, part);
        }
        return path.getPath();
    }
}
