/*
 * Stand-in for the web services engine's operation description: here only whether the
 * operation is one-way.
 */
package com.ibm.ws.webservices.engine.description;

public class OperationDesc {
    private boolean oneway;

    public OperationDesc(boolean oneway) {
        this.oneway = oneway;
    }

    public boolean isOneway() {
        return oneway;
    }
}
