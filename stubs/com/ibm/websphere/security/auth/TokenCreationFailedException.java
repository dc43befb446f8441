/* Stand-in for the security runtime's exception for a token that cannot be created. */
package com.ibm.websphere.security.auth;

public class TokenCreationFailedException extends Exception {
}
