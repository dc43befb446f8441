/*
 * Start program for SOAP over JMS: does the engine's and the service's part around JMSSender.
 * Starts an embedded, non-persistent broker reached only in-process (vm://localhost), and a
 * service-side responder that answers each request on the queue SoapRequests at its JMSReplyTo,
 * echoing the envelope with the request's properties, its contentType and the request's message
 * id as correlation id. Then builds a MessageContext for the given envelope, calls JMSSender's
 * _init(), invoke() and _destroy(), and prints the response envelope and transport properties.
 * With -topic the call is one-way to the topic SoapEvents, where a subscriber prints what arrived.
 *
 * Usage: JMSSenderMain [-topic] <envelope file | envelope text starting with '<'>
 */
package com.ibm.ws.webservices.engine;

import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.transport.jms.JMSSender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class JMSSenderMain {
    static final String JNDI = "&initialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory"
        + "&jndiProviderURL=vm%3A%2F%2Flocalhost%3Fcreate%3Dfalse";

    public static void main(String[] args) throws Exception {
        boolean topic = args.length == 2 && args[0].equals("-topic");
        if (args.length != (topic ? 2 : 1)) {
            System.err.println("Usage: JMSSenderMain [-topic] <envelope file | envelope text starting with '<'>");
            System.exit(2);
        }
        String arg = args[args.length - 1];
        String envelope = arg.trim().startsWith("<") ? arg : new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8);

        BrokerService broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        Connection service = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
        CountDownLatch arrived = new CountDownLatch(1);
        JMSSender sender = new JMSSender();
        try {
            Session session = service.createSession(false, Session.AUTO_ACKNOWLEDGE);
            if (topic) {
                session.createConsumer(session.createTopic("SoapEvents")).setMessageListener(m -> {
                    print("Subscriber received", m);
                    arrived.countDown();
                });
            } else {
                MessageProducer replies = session.createProducer(null);
                session.createConsumer(session.createQueue("SoapRequests")).setMessageListener(m -> {
                    try {
                        BytesMessage reply = session.createBytesMessage();
                        for (Object name : Collections.list(m.getPropertyNames()))
                            reply.setStringProperty((String) name, m.getStringProperty((String) name));
                        reply.writeBytes(body(m));
                        reply.setJMSCorrelationID(m.getJMSMessageID());
                        replies.send(m.getJMSReplyTo(), reply);
                    } catch (JMSException e) {
                        e.printStackTrace();
                    }
                });
            }
            service.start();

            MessageContext msgContext = new MessageContext();
            msgContext.setTargetEndpointAddress((topic
                ? "jms:/topic?destination=dynamicTopics/SoapEvents&connectionFactory=TopicConnectionFactory"
                : "jms:/queue?destination=dynamicQueues/SoapRequests&connectionFactory=QueueConnectionFactory")
                + "&targetService=EchoService" + JNDI);
            msgContext.setOperation(new OperationDesc(topic));
            msgContext.setRequestMessage(new Message(envelope, null, null));
            msgContext.setTimeout(10000);
            HashMap requestProperties = new HashMap();
            requestProperties.put("client", "JMSSenderMain");
            msgContext.setProperty("com.ibm.websphere.webservices.requestTransportProperties", requestProperties);
            HashMap responseProperties = new HashMap();
            msgContext.setProperty("com.ibm.websphere.webservices.responseTransportProperties", responseProperties);
            System.out.println("Endpoint: " + msgContext.getTargetEndpointAddressAsURL());

            sender._init();
            sender.invoke(msgContext);
            if (topic) {
                System.out.println("Published one-way; subscriber got it: " + arrived.await(5, TimeUnit.SECONDS));
            } else {
                Message response = msgContext.getResponseMessage();
                System.out.println("Response content type: " + response.getContentType(null));
                System.out.println("Response envelope:");
                response.writeTo(System.out, null);
                System.out.println();
                System.out.println("Response transport properties: " + new TreeMap(responseProperties));
            }
        } finally {
            sender._destroy();
            service.close();
            broker.stop();
        }
    }

    static byte[] body(javax.jms.Message m) throws JMSException {
        BytesMessage bm = (BytesMessage) m;
        byte[] bytes = new byte[(int) bm.getBodyLength()];
        bm.readBytes(bytes);
        return bytes;
    }

    static void print(String title, javax.jms.Message m) {
        try {
            TreeMap properties = new TreeMap();
            for (Object name : Collections.list(m.getPropertyNames()))
                properties.put(name, m.getStringProperty((String) name));
            System.out.println(title + ": properties " + properties);
            System.out.println(new String(body(m), StandardCharsets.UTF_8));
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }
}
