/*
 * Stand-in for the admin service's exception for an unknown or expired session.
 */
package com.ibm.websphere.management.exception;

public class SessionTimeoutException extends Exception {
    public SessionTimeoutException(String message) {
        super(message);
    }
}
