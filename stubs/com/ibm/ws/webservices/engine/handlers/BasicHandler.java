/*
 * Stand-in for the web services engine's handler base class: a handler in a request chain, set
 * up with _init(), called with invoke() for each message and released with _destroy(). The
 * engine's chain is not here; the start program drives a handler by hand.
 */
package com.ibm.ws.webservices.engine.handlers;

import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.WebServicesFault;

public abstract class BasicHandler {
    public void _init() {
    }

    public void _destroy() {
    }

    public abstract void invoke(MessageContext msgContext) throws WebServicesFault;
}
