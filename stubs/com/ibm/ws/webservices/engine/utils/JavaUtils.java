/*
 * Stand-in for the web services engine's utilities: truth of settings and non-empty strings.
 */
package com.ibm.ws.webservices.engine.utils;

public class JavaUtils {
    /** A Boolean's value, or a String that isTrueExplicitly. */
    public static boolean isTrue(Object value) {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        return value instanceof String && isTrueExplicitly((String) value, false);
    }

    /** "true", "yes", "on" or "1" (any case) is true; null gives the default; else false. */
    public static boolean isTrueExplicitly(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
            || value.equalsIgnoreCase("on") || value.equals("1");
    }

    public static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }
}
