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

    /**
     * The value if it is of the type, else null.
     */
    public static Object readAs(Object value, Class type) {
        return type.isInstance(value) ? value : null;
    }
}
