/*
 * One entry of a JMSConnectionCache: a pooled queue or topic connection.
 */
package com.ibm.ws.webservices.engine.transport.jms;

import javax.jms.Connection;

public class JMSCacheData {
    private Connection connection;

    JMSCacheData(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
