/*
 * Stand-in for the server's privileged-action helper: runs the action and wraps a checked
 * exception it throws in a PrivilegedActionException (the JDK no longer has a security manager
 * whose checks the action would be lifted over).
 */
package com.ibm.ws.security.util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class AccessController {
    public static Object doPrivileged(PrivilegedExceptionAction action) throws PrivilegedActionException {
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }
}
