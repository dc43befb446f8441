/*
 * Stand-in for the security runtime's string helper: bytes to a String and back, one char per
 * byte (ISO-8859-1), so that binary data such as signatures survives the round trip.
 */
package com.ibm.ws.security.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static String toString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
