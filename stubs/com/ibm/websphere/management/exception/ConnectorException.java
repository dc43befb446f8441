/*
 * Stand-in for the application server's admin connector failure: the connection to the
 * server process could not be made or used.
 */
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {
    public ConnectorException(Throwable cause) {
        super(cause);
    }
}
