/*
 * Everything JMSSender parses, looks up and opens for one call: the URL settings, the JNDI
 * context, and the queue or topic factory, destination, connection and session.
 */
package com.ibm.ws.webservices.engine.transport.jms;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

public class JMSConnectionData {
    // 1 queue, 2 topic (JMSURLParser.getDestinationType)
    int messageMode;
    String connectionFactoryName;
    String destinationName;
    String targetService;

    // The send options start at the JMS defaults; the URL and the message context may replace them.
    Integer deliveryMode = Integer.valueOf(Message.DEFAULT_DELIVERY_MODE);
    Integer priority = Integer.valueOf(Message.DEFAULT_PRIORITY);
    Integer timeToLive = Integer.valueOf((int) Message.DEFAULT_TIME_TO_LIVE);

    String initialContextFactory;
    String jndiProviderURL;
    String permanentReplyToQueueJNDI;
    boolean enableTranOneWay = false;

    InitialContext jndiContext;

    QueueConnectionFactory queueConnectionFactory;
    Queue queue;
    QueueConnection queueConnection;
    QueueSession queueSession;

    TopicConnectionFactory topicConnectionFactory;
    Topic topic;
    TopicConnection topicConnection;
    TopicSession topicSession;
}
