/*
 * Stand-in for the web services engine's transaction suspender, which suspends the caller's
 * transaction around a send and resumes it afterwards. There is no transaction service here, so
 * there is nothing to suspend; isTxnServiceEnabled() reports one only when the system property
 * txn.service is "true", so that senders also take their transacted-session path.
 */
package com.ibm.ws.webservices.engine.transport;

public class TransactionSuspender {
    public static boolean isTxnServiceEnabled() {
        return Boolean.getBoolean("txn.service");
    }

    public void suspendTransaction() {
    }

    public void resumeTransaction() {
    }
}
