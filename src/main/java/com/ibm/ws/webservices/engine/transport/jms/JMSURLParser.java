/*
 * Reads a jms endpoint URL for JMSSender. The path names the destination type and the query holds
 * the properties, for example
 * jms:/queue?destination=jms/Q&connectionFactory=jms/QCF&targetService=Echo&priority=7
 * Property names and values are URL-decoded, so a JNDI provider URL with its own '?' and '=' fits
 * when it is encoded. An absent property comes back as null.
 */
package com.ibm.ws.webservices.engine.transport.jms;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;

public class JMSURLParser {
    private static final TraceComponent _tc = Tr.register(JMSURLParser.class, "WebServices", "com.ibm.ws.webservices.engine.resources.engineMessages");

    // Destination types returned by getDestinationType; 0 for any other path.
    private static final int QUEUE = 1;
    private static final int TOPIC = 2;

    private int destinationType = 0;
    private HashMap properties = new HashMap();

    public JMSURLParser(URL url) {
        if (_tc.isEntryEnabled()) Tr.entry(_tc, "JMSURLParser", url);
        String path = url.getPath();
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.equals("queue"))
            destinationType = QUEUE;
        else if (path.equals("topic"))
            destinationType = TOPIC;

        if (url.getQuery() != null) {
            for (StringTokenizer st = new StringTokenizer(url.getQuery(), "&"); st.hasMoreTokens();) {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                properties.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        if (_tc.isEntryEnabled()) Tr.exit(_tc, "JMSURLParser", properties);
    }

    /** 1 for a queue, 2 for a topic, 0 otherwise. */
    public int getDestinationType() {
        return destinationType;
    }

    public String getProperty(String name, String defaultValue) {
        String value = (String) properties.get(name);
        return value != null ? value : defaultValue;
    }

    public String getConnectionFactory() {
        return getProperty("connectionFactory", null);
    }

    public String getDestination() {
        return getProperty("destination", null);
    }

    public String getTargetService() {
        return getProperty("targetService", null);
    }

    public String getDeliveryMode() {
        return getProperty("deliveryMode", null);
    }

    public String getPriority() {
        return getProperty("priority", null);
    }

    public String getTimeToLive() {
        return getProperty("timeToLive", null);
    }

    public String getInitialContextFactory() {
        return getProperty("initialContextFactory", null);
    }

    public String getJndiProviderURL() {
        return getProperty("jndiProviderURL", null);
    }
}
