/*
 * Translates type names between Java and .NET in both directions. One table of pairs fills two
 * maps when the class initializes, and a name not in the table comes back unchanged.
 */
package Quavora.NCache.Common.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the same primitive types on Java and .NET clients.
 */
public class JavaClrTypeMapping {

    /**
     * Each row is {Java name, .NET name}, and names must be unique across rows or the map keeps
     * only the last row; java.lang.Byte pairs with System.SByte because both are signed 8-bit.
     */
    private static final String[][] TYPES = {
        {"java.lang.String", "System.String"},
        {"java.lang.Boolean", "System.Boolean"},
        {"java.lang.Character", "System.Char"},
        {"java.lang.Byte", "System.SByte"},
        {"java.lang.Short", "System.Int16"},
        {"java.lang.Integer", "System.Int32"},
        {"java.lang.Long", "System.Int64"},
        {"java.lang.Float", "System.Single"},
        {"java.lang.Double", "System.Double"},
        {"java.math.BigDecimal", "System.Decimal"},
        {"java.util.Date", "System.DateTime"}
    };
    private static final Map<String, String> JAVA_TO_CLR = new HashMap<>();
    private static final Map<String, String> CLR_TO_JAVA = new HashMap<>();

    static {
        for (String[] type : TYPES) {
            JAVA_TO_CLR.put(type[0], type[1]);
            CLR_TO_JAVA.put(type[1], type[0]);
        }
    }

    public static String JavaToClr(String javaType) {
        // Example: java.lang.Integer gives System.Int32, while java.lang.Object comes back as is.
        return JAVA_TO_CLR.getOrDefault(javaType, javaType);
    }

    public static String ClrToJava(String clrType) {
        return CLR_TO_JAVA.getOrDefault(clrType, clrType);
    }
}
