/*
 * Stand-in for the application server's base of runtime MBeans: activateMBean registers the
 * collaborator with the operations of its interface, and the notifications it sends carry its
 * ObjectName as their source, so they can travel to remote listeners.
 */
package com.ibm.websphere.management;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

public class RuntimeCollaborator extends NotificationBroadcasterSupport {
    private ObjectName objectName;

    public void activateMBean(MBeanServer server, Class mbeanInterface, ObjectName name) throws JMException {
        server.registerMBean(new StandardEmitterMBean(this, mbeanInterface, this), name);
        objectName = name;
    }

    public void sendNotification(Notification notification) {
        notification.setSource(objectName);
        super.sendNotification(notification);
    }
}
