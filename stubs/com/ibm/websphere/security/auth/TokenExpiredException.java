/* Stand-in for the security runtime's exception for a token past its expiration. */
package com.ibm.websphere.security.auth;

public class TokenExpiredException extends Exception {
    public TokenExpiredException(String message) {
        super(message);
    }

    public TokenExpiredException(long expiration, String message) {
        super(message);
    }
}
