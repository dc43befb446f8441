/*
 * Stand-in for the security runtime's token interface, which the LTPA, LTPA2 and
 * authorization-propagation tokens implement.
 */
package com.ibm.wsspi.security.ltpa;

import com.ibm.websphere.security.auth.InvalidTokenException;
import com.ibm.websphere.security.auth.TokenExpiredException;

import java.util.Enumeration;

public interface Token {
    boolean isValid() throws InvalidTokenException, TokenExpiredException;

    byte[] getBytes() throws InvalidTokenException, TokenExpiredException;

    long getExpiration();

    String[] addAttribute(String name, String value);

    String[] getAttributes(String name);

    Enumeration getAttributeNames();

    Object clone();
}
