/* Stand-in for the security runtime's exception for token bytes that cannot be read or checked. */
package com.ibm.websphere.security.auth;

public class InvalidTokenException extends Exception {
    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
