/*
 * Stand-in for the web services engine's fault: a SOAP fault (code, text, actor, details) raised
 * by handlers.
 */
package com.ibm.ws.webservices.engine;

import org.w3c.dom.Element;

public class WebServicesFault extends Exception {
    public WebServicesFault(String message) {
        super(message);
    }

    public WebServicesFault(String message, Throwable cause) {
        super(message, cause);
    }

    /** Only the fault string is kept; nothing here reads code, actor or details. */
    public WebServicesFault(String faultCode, String faultString, String faultActor, Element[] details) {
        super(faultString);
    }

    /** The exception itself when it is a fault, else a fault that wraps it. */
    public static WebServicesFault makeFault(Exception e) {
        return e instanceof WebServicesFault ? (WebServicesFault) e : new WebServicesFault(e.toString(), e);
    }
}
