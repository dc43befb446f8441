/*
 * Stand-in for the web services message trace: with -Dmessagetrace=true each logged message
 * (kind, content type, bytes) goes to stderr.
 */
package com.ibm.ws.webservices.trace;

import java.nio.charset.StandardCharsets;

public class MessageTrace {
    public static final String OUTBOUND_JMS_REQUEST = "outbound JMS request";

    public static boolean isTraceEnabled() {
        return Boolean.getBoolean("messagetrace");
    }

    public static void log(String kind, String contentType, byte[] bytes) {
        System.err.println("[message trace] " + kind + ", " + contentType + ":\n" + new String(bytes, StandardCharsets.UTF_8));
    }
}
