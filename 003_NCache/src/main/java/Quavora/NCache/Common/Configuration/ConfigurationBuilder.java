/*
 * Converts one configuration text to a boxed value of the requested wrapper type, using a default
 * text when the value is missing.
 */
package Quavora.NCache.Common.Configuration;

import java.math.BigDecimal;

/**
 * Turns configuration text into values of primitive types.
 */
public class ConfigurationBuilder {

    /**
     * The text as a value of the type; the default text stands in for missing text.
     */
    public Object ConvertToPrimitive(Class type, String value, String defaultValue) {
        // Only null takes the default; if both texts are null, every branch but String and Boolean
        // throws on it.
        String text = value == null ? defaultValue : value;
        if (type == String.class) {
            return text;
        } else if (type == Boolean.class) {
            // True only for the text true, in any letter case; any other text, including null,
            // gives false.
            return Boolean.valueOf(text);
        } else if (type == Character.class) {
            return text.charAt(0);
        } else if (type == Byte.class) {
            return Byte.valueOf(text);
        } else if (type == Short.class) {
            return Short.valueOf(text);
        } else if (type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == Long.class) {
            return Long.valueOf(text);
        } else if (type == Float.class) {
            return Float.valueOf(text);
        } else if (type == Double.class) {
            return Double.valueOf(text);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        // Only the wrapper classes and String and BigDecimal match: int.class and the other
        // primitive class objects end up here.
        throw new IllegalArgumentException("Not a primitive type: " + type.getName());
    }
}
