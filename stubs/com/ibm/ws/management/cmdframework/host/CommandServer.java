/*
 * Start program of the admin command server, standing in for the application server's part: it
 * makes the process's ServerCommandMgr, registers its RemoteCommandMgrImpl in an MBean server
 * under NAME (and the file transfer MBean under FileTransfer.NAME), opens a JMX RMI connector on
 * localhost (port: -Dcmdserver.port, default 9809), prints the service URL and the registered
 * groups and commands, and runs until stopped.
 */
package com.ibm.ws.management.cmdframework.host;

import com.ibm.websphere.management.filetransfer.FileTransfer;
import com.ibm.ws.management.cmdframework.impl.RemoteCommandMgr;
import com.ibm.ws.management.cmdframework.impl.RemoteCommandMgrImpl;
import com.ibm.ws.management.cmdframework.impl.ServerCommandMgr;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class CommandServer {
    public static final String NAME = "cmdframework:type=RemoteCommandMgr";

    /** Starts the server's part and its connector on the port; returns the connector's URL. */
    public static JMXServiceURL start(int port) throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        RemoteCommandMgrImpl mgr = new ServerCommandMgr().getRemoteCommandMgr();
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        mgr.activateMBean(server, RemoteCommandMgr.class, new ObjectName(NAME));
        server.registerMBean(new FileTransfer.Service(), new ObjectName(FileTransfer.NAME));
        RMIServerSocketFactory local = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, local);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        Map env = new HashMap();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, local);
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, server).start();
        return url;
    }

    public static void main(String[] args) throws Exception {
        JMXServiceURL url = start(Integer.getInteger("cmdserver.port", 9809).intValue());
        System.out.println("Admin command server " + NAME + " at " + url);
        RemoteCommandMgrImpl mgr = ((ServerCommandMgr) ServerCommandMgr.getCommandMgr()).getRemoteCommandMgr();
        for (Iterator i = mgr.listCommandGroups().iterator(); i.hasNext();) {
            String group = (String) i.next();
            System.out.println("Group " + group + ": " + mgr.listCommands(group));
        }
        System.out.println("Commands: " + mgr.listAllCommands());
        Thread.currentThread().join();
    }
}
