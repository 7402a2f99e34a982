/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package tangible;

public final class DotNetToJavaStringHelper {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
