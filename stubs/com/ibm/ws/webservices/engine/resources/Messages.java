/*
 * Stand-in for the web services engine's message catalogue: the text for a key from
 * engineMessages.properties beside this file, with {0} filled in.
 */
package com.ibm.ws.webservices.engine.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ws.webservices.engine.resources.engineMessages");

    public static String getMessage(String key) {
        return bundle.getString(key);
    }

    public static String getMessage(String key, String arg) {
        return MessageFormat.format(bundle.getString(key), new Object[] {arg});
    }
}
