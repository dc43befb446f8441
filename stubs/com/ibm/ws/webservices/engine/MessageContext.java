/*
 * Stand-in for the web services engine's message context: the state of one call that the engine
 * hands to each handler (target address, operation, request and response messages, credentials,
 * timeout, SOAPAction and named properties). Credentials and SOAPAction are read from the
 * standard JAX-RPC call properties.
 */
package com.ibm.ws.webservices.engine;

import com.ibm.ws.webservices.engine.description.OperationDesc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;

import javax.xml.soap.SOAPConstants;

public class MessageContext {
    // The JDK has no handler for jms: URLs; this one only lets them be parsed.
    private static final URLStreamHandler NO_CONNECTION = new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("no connection for " + u);
        }
    };

    private String targetEndpointAddress;
    private HashMap properties = new HashMap();
    private OperationDesc operation;
    private Message requestMessage;
    private Message responseMessage;
    private int timeout;

    public void setTargetEndpointAddress(String address) {
        targetEndpointAddress = address;
    }

    public URL getTargetEndpointAddressAsURL() throws MalformedURLException {
        return targetEndpointAddress == null ? null : new URL(null, targetEndpointAddress, NO_CONNECTION);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public OperationDesc getOperation() {
        return operation;
    }

    public void setOperation(OperationDesc operation) {
        this.operation = operation;
    }

    public Message getRequestMessage() {
        return requestMessage;
    }

    public void setRequestMessage(Message message) {
        requestMessage = message;
    }

    public Message getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(Message message) {
        responseMessage = message;
    }

    public String getUsername() {
        return (String) getProperty("javax.xml.rpc.security.auth.username");
    }

    public String getPassword() {
        return (String) getProperty("javax.xml.rpc.security.auth.password");
    }

    /** Milliseconds to wait for a reply; 0 waits without limit. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getSOAPActionURI() {
        return (String) getProperty("javax.xml.rpc.soap.http.soapaction.uri");
    }

    public boolean useSOAPAction() {
        return Boolean.TRUE.equals(getProperty("javax.xml.rpc.soap.http.soapaction.use"));
    }

    /** The SOAP protocol of the call (javax.xml.soap.SOAPConstants names); here always SOAP 1.1. */
    public String getSOAPConstants() {
        return SOAPConstants.SOAP_1_1_PROTOCOL;
    }
}
