/*
 * The connections one JMSSender pools when connection management is on, one per key (factory,
 * user and JNDI parameters). The sender synchronizes its own use; closeConnections closes them all.
 */
package com.ibm.ws.webservices.engine.transport.jms;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.webservices.engine.WebServicesFault;
import com.ibm.ws.webservices.engine.resources.Messages;

import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.JMSException;

public class JMSConnectionCache {
    private static final TraceComponent _tc = Tr.register(JMSConnectionCache.class, "WebServices", "com.ibm.ws.webservices.engine.resources.engineMessages");

    private Hashtable connections = new Hashtable();

    public static JMSConnectionCache newInstance() {
        return new JMSConnectionCache();
    }

    /** The entry for the key, or null. */
    public JMSCacheData get(String key) {
        return (JMSCacheData) connections.get(key);
    }

    /** Stores the connection under the key, replacing an earlier (stale) one. */
    public void put(String key, Connection connection) {
        connections.put(key, new JMSCacheData(connection));
    }

    /** Closes every pooled connection and empties the cache; the first failure becomes a fault. */
    public void closeConnections() throws WebServicesFault {
        if (_tc.isEntryEnabled()) Tr.entry(_tc, "closeConnections", Integer.valueOf(connections.size()));
        JMSException failure = null;
        synchronized (connections) {
            for (Iterator iter = connections.values().iterator(); iter.hasNext();) {
                try {
                    ((JMSCacheData) iter.next()).getConnection().close();
                } catch (JMSException jmse) {
                    FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSConnectionCache.closeConnections", "50", this);
                    if (failure == null)
                        failure = jmse;
                }
            }
            connections.clear();
        }
        if (_tc.isEntryEnabled()) Tr.exit(_tc, "closeConnections");
        if (failure != null)
            throw new WebServicesFault("JMS", Messages.getMessage("JMS.JMSError01", failure.toString()), null, null);
    }
}
