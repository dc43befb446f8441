/*
 * Stand-in for the application server's first-failure data capture: reports the exception
 * and the place (source id and probe id) where it was caught on stderr.
 */
package com.ibm.ws.ffdc;

public class FFDCFilter {
    public static void processException(Throwable th, String sourceId, String probeId) {
        processException(th, sourceId, probeId, null);
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
        System.err.println("[FFDC] " + sourceId + " probe " + probeId + ": " + th);
    }
}
