/*
 * Stand-in for the application server's message lookup: the string for a key from the
 * named ResourceBundle in the given locale.
 */
package com.ibm.ejs.ras;

import java.util.Locale;
import java.util.ResourceBundle;

public class TraceNLS {
    public static String getStringFromBundle(String bundleName, String key, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale).getString(key);
    }
}
