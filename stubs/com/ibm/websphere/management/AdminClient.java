/*
 * Stand-in for the application server's admin client: the connection of an admin tool to the
 * MBeans of a server process, here over the JDK's JMX RMI connector.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class AdminClient {
    private MBeanServerConnection conn;

    /** Connects to the JMX RMI connector a server process opened on host:port. */
    public AdminClient(String host, String port) throws ConnectorException {
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            conn = JMXConnectorFactory.connect(url).getMBeanServerConnection();
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException {
        try {
            return conn.invoke(name, operation, params, signature);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) throws ConnectorException {
        try {
            return conn.queryNames(name, query);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ConnectorException {
        try {
            conn.addNotificationListener(name, listener, filter, handback);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, ConnectorException {
        try {
            conn.removeNotificationListener(name, listener);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }
}
