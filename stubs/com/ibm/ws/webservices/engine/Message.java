/*
 * Stand-in for the web services engine's SOAP message: the envelope bytes and their content
 * type (no attachments).
 */
package com.ibm.ws.webservices.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;

public class Message {
    private byte[] bytes;
    private String contentType;

    public Message(InputStream in, String contentType, String contentLocation) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        this.bytes = out.toByteArray();
        this.contentType = contentType;
    }

    public Message(String envelope, String contentType, String contentLocation) {
        this.bytes = envelope.getBytes(StandardCharsets.UTF_8);
        this.contentType = contentType;
    }

    /** The message's own content type, else SOAP 1.1's (the only protocol MessageContext reports). */
    public String getContentType(String soapProtocol) {
        return contentType != null ? contentType : SOAPConstants.SOAP_1_1_CONTENT_TYPE + "; charset=utf-8";
    }

    /** Writes the envelope; the content type would matter only for attachments. */
    public void writeTo(OutputStream out, String contentType) throws IOException, SOAPException {
        out.write(bytes);
    }

    /** Nothing to do: this message holds no attachments. */
    public void removeAllAttachments() {
    }
}
