/*
 * Stand-in for the security runtime's Base64 coder, handing on to java.util.Base64. Decoded
 * bytes come back as a String of one char per byte (see StringUtil).
 */
package com.ibm.ws.security.util;

import java.util.Base64;

public class Base64Coder {
    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static String base64Decode(String data) {
        return StringUtil.toString(Base64.getDecoder().decode(data));
    }
}
