package com.ibm.ws.webservices.engine.transport.jms;

import static org.junit.Assert.*;

import com.ibm.ws.webservices.engine.Message;
import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.WebServicesFault;
import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.resources.Messages;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JMSSender against an embedded, non-persistent broker reached through vm://localhost. */
public class JMSSenderTest {
    static final String ICF = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    static final String Q = "jms:/queue?destination=dynamicQueues/Requests&connectionFactory=QueueConnectionFactory"
        + "&targetService=Echo&initialContextFactory=" + ICF + "&jndiProviderURL=vm%3A%2F%2Flocalhost%3Fcreate%3Dfalse";
    static final String ENV = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><hi/></e:Body></e:Envelope>";
    static final String REQ = "com.ibm.websphere.webservices.requestTransportProperties";
    static final String RES = "com.ibm.websphere.webservices.responseTransportProperties";
    static BrokerService broker;
    static Connection service;
    static Session session;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.ibm.websphere.webservices.transport.jms.JNDICacheExpirationThreshhold", "1");
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        service = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
        session = service.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session replySession = service.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer replies = replySession.createProducer(null);
        // The service: the request property "kind" picks the reply (bytes by default).
        replySession.createConsumer(replySession.createQueue("Requests")).setMessageListener(m -> {
            try {
                String kind = String.valueOf(m.getStringProperty("kind"));
                byte[] body = new byte[(int) ((BytesMessage) m).getBodyLength()];
                ((BytesMessage) m).readBytes(body);
                javax.jms.Message reply = kind.equals("text") ? replySession.createTextMessage(new String(body, "UTF-8"))
                    : kind.equals("map") ? replySession.createMapMessage() : replySession.createBytesMessage();
                if (reply instanceof BytesMessage)
                    ((BytesMessage) reply).writeBytes(body);
                for (Object name : Collections.list(m.getPropertyNames()))
                    reply.setStringProperty((String) name, m.getStringProperty((String) name));
                reply.setStringProperty("replyTo", String.valueOf(m.getJMSReplyTo()));
                reply.setJMSCorrelationID(kind.equals("wrongId") ? "other" : m.getJMSMessageID());
                if (!kind.equals("none"))
                    replies.send(m.getJMSReplyTo(), reply);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        service.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        service.close();
        broker.stop();
    }

    static MessageContext context(String url, boolean oneway, String kind) {
        MessageContext mc = new MessageContext();
        mc.setTargetEndpointAddress(url);
        mc.setOperation(new OperationDesc(oneway));
        mc.setRequestMessage(new Message(ENV, "text/xml", null));
        mc.setTimeout(3000);
        HashMap req = new HashMap();
        if (kind != null)
            req.put("kind", kind);
        mc.setProperty(REQ, req);
        mc.setProperty(RES, new HashMap());
        return mc;
    }

    static String invoke(JMSSender sender, MessageContext mc) throws Exception {
        sender.invoke(mc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mc.getResponseMessage().writeTo(out, null);
        assertEquals("text/xml", mc.getResponseMessage().getContentType(null));
        return out.toString("UTF-8");
    }

    static String fault(MessageContext mc) {
        try {
            new JMSSender().invoke(mc);
        } catch (WebServicesFault f) {
            return f.getMessage();
        }
        fail("no fault");
        return null;
    }

    static byte[] body(javax.jms.Message m) throws Exception {
        byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
        ((BytesMessage) m).readBytes(b);
        return b;
    }

    @Test
    public void twoWayWithTemporaryReplyQueue() throws Exception {
        MessageContext mc = context(Q, false, null);
        assertEquals(ENV, invoke(new JMSSender(), mc));
        assertTrue(((Map) mc.getProperty(RES)).get("replyTo").toString().startsWith("temp-queue://"));
        assertEquals(ENV, invoke(new JMSSender(), context(Q, false, "text")));
    }

    @Test
    public void twoWayWithPermanentReplyQueueInTransactedSessions() throws Exception {
        MessageProducer p = session.createProducer(session.createQueue("Replies"));
        javax.jms.Message stray = session.createTextMessage("stray");
        stray.setJMSCorrelationID("stray");
        p.send(stray);
        System.setProperty("txn.service", "true");
        try {
            String permanent = Q + "&replyToDestination=dynamicQueues%2FReplies";
            MessageContext viaURL = context(permanent, false, null);
            MessageContext transientQueue = context(permanent, false, null);
            transientQueue.setProperty("JMSReplyQueueJndiName", "Transient");
            MessageContext viaSystem = context(Q, false, null);
            System.setProperty("com.ibm.websphere.webservices.JMSReplyQueueJndiName", "dynamicQueues/Replies");
            for (MessageContext mc : new MessageContext[] {viaURL, transientQueue, viaSystem}) {
                assertEquals(ENV, invoke(new JMSSender(), mc));
                String replyTo = (String) ((Map) mc.getProperty(RES)).get("replyTo");
                assertTrue(replyTo, replyTo.startsWith(mc == transientQueue ? "temp-queue://" : "queue://Replies"));
            }
        } finally {
            System.clearProperty("txn.service");
            System.clearProperty("com.ibm.websphere.webservices.JMSReplyQueueJndiName");
        }
        MessageConsumer c = session.createConsumer(session.createQueue("Replies"));
        assertEquals("stray", c.receive(1000).getJMSCorrelationID());
        c.close();
    }

    @Test
    public void oneWayToQueue() throws Exception {
        MessageConsumer c = session.createConsumer(session.createQueue("OneWay"));
        String url = Q.replace("Requests", "OneWay") + "&priority=7";
        MessageContext mc = context(url, true, null);
        mc.setProperty("enableTransactionalOneWay", "true");
        new JMSSender().invoke(mc);
        assertNull(mc.getResponseMessage());
        javax.jms.Message m = c.receive(2000);
        assertEquals(ENV, new String(body(m), "UTF-8"));
        assertEquals("Echo", m.getStringProperty("targetService"));
        assertEquals("true", m.getStringProperty("enableTransaction"));
        assertEquals(7, m.getJMSPriority());
        new JMSSender().invoke(context(url, true, null));
        assertNull(c.receive(2000).getStringProperty("enableTransaction"));
        c.close();
    }

    @Test
    public void oneWayToTopic() throws Exception {
        MessageConsumer c = session.createConsumer(session.createTopic("Events"));
        String url = Q.replace("dynamicQueues/Requests", "dynamicTopics/Events").replace("jms:/queue", "jms:/topic")
            .replace("QueueConnectionFactory", "TopicConnectionFactory");
        new JMSSender().invoke(context(url + "&priority=9", true, null));
        javax.jms.Message m = c.receive(2000);
        assertEquals(ENV, new String(body(m), "UTF-8"));
        assertEquals(9, m.getJMSPriority());
        assertEquals("Echo", m.getStringProperty("targetService"));
        assertEquals(Messages.getMessage("JMS.NoTwoWay"), fault(context(url, false, null)));
        c.close();
    }

    @Test
    public void faults() throws Exception {
        assertEquals(Messages.getMessage("JMS.noEndpoint"), fault(context(null, false, null)));
        assertEquals(Messages.getMessage("JMS.MissingRequiredProperties"), fault(context(Q.replace("targetService=", "x="), false, null)));
        for (String name : new String[] {"deliveryMode", "priority", "timeToLive"})
            assertEquals(Messages.getMessage("JMS.BadPropValue", name), fault(context(Q + "&" + name + "=high", false, null)));
        assertTrue(fault(context(Q.replace("dynamicQueues/Requests", "jms/Unbound"), false, null)).startsWith("JNDI lookup failed"));
        MessageContext late = context(Q, false, "none");
        late.setTimeout(300);
        assertEquals(Messages.getMessage("JMS.RequestTimeOut"), fault(late));
        assertEquals(Messages.getMessage("JMS.MismatchedReply"), fault(context(Q, false, "wrongId")));
        assertEquals(Messages.getMessage("JMS.InvalidReplyMsgType"), fault(context(Q, false, "map")));
    }

    @Test
    public void transportProperties() throws Exception {
        MessageContext mc = context(Q, false, null);
        Map req = (Map) mc.getProperty(REQ);
        req.put("targetService", "Other");
        req.put("custom", " v ");
        req.put("blank", " ");
        invoke(new JMSSender(), mc);
        Map all = (Map) mc.getProperty(RES);
        assertEquals("Echo", all.get("targetService"));
        assertEquals("v", all.get("custom"));
        assertEquals("1", all.get("transportVersion"));
        assertFalse(all.containsKey("blank"));
        HashMap named = new HashMap();
        named.put("custom", null);
        mc.setProperty(RES, named);
        invoke(new JMSSender(), mc);
        assertEquals(Collections.singletonMap("custom", "v"), named);
    }

    @Test
    public void cachesAndPooledConnections() throws Exception {
        String url = Q.replace(ICF, CountingFactory.class.getName());
        System.setProperty("com.ibm.ws.webservices.JMSUseConnectionManagement", "true");
        JMSSender sender = new JMSSender();
        try {
            invoke(sender, context(url, false, null));
        } finally {
            System.clearProperty("com.ibm.ws.webservices.JMSUseConnectionManagement");
        }
        invoke(sender, context(url, false, null));
        assertEquals(1, CountingFactory.contexts);
        assertEquals(2, CountingFactory.lookups);
        assertEquals(1, CountingFactory.connections.size());
        ((Connection) CountingFactory.connections.get(0)).close();
        invoke(sender, context(url, false, null));
        assertEquals(2, CountingFactory.connections.size());
        Thread.sleep(1100);
        invoke(sender, context(url, false, null));
        assertEquals(4, CountingFactory.lookups);
        assertEquals(2, CountingFactory.connections.size());
        assertTrue(((ActiveMQConnection) CountingFactory.connections.get(1)).activeTempDestinations.isEmpty());
        sender._destroy();
        assertTrue(((ActiveMQConnection) CountingFactory.connections.get(1)).isClosed());
        assertEquals(1, CountingFactory.contexts);
    }

    /** The broker's JNDI, counting the contexts made, the lookups and the connections opened. */
    public static class CountingFactory extends ActiveMQInitialContextFactory {
        static int contexts, lookups;
        static List connections = new ArrayList();

        protected ReadOnlyContext createContext(Hashtable env, Map data) {
            contexts++;
            return new ReadOnlyContext(env, data) {
                public Object lookup(String name) throws NamingException {
                    lookups++;
                    return super.lookup(name);
                }
            };
        }

        protected ActiveMQConnectionFactory createConnectionFactory(Hashtable env) {
            return new ActiveMQConnectionFactory((String) env.get(Context.PROVIDER_URL)) {
                protected ActiveMQConnection createActiveMQConnection(Transport t, JMSStatsImpl s) throws Exception {
                    ActiveMQConnection c = super.createActiveMQConnection(t, s);
                    connections.add(c);
                    return c;
                }
            };
        }
    }
}
