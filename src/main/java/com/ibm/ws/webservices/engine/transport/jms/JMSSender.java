/*
 * Sends a SOAP request over JMS as a handler in the engine's chain. invoke creates a per-call
 * JMSConnectionData and runs three steps in a fixed order. parseURL fills it from the jms endpoint
 * URL, getJMSObjects looks up the connection factory and destination through JNDI, and sendMessage
 * writes the request into a BytesMessage and sends it to a queue or publishes it to a topic; for
 * two-way queue calls it also waits for a correlated reply and turns it into the response message.
 * InitialContexts and looked-up JNDI objects are cached in static maps shared by every sender.
 * Connections are pooled per sender in activeConnections only when a system property asks for it.
 * Any running transaction is suspended around the send unless a transactional one-way call was
 * requested.
 */
package com.ibm.ws.webservices.engine.transport.jms;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.webservices.engine.Message;
import com.ibm.ws.webservices.engine.MessageContext;
import com.ibm.ws.webservices.engine.WebServicesFault;
import com.ibm.ws.webservices.engine.description.OperationDesc;
import com.ibm.ws.webservices.engine.handlers.BasicHandler;
import com.ibm.ws.webservices.engine.resources.Messages;
import com.ibm.ws.webservices.engine.transport.TransactionSuspender;
import com.ibm.ws.webservices.engine.utils.JavaUtils;
import com.ibm.ws.webservices.trace.MessageTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.soap.SOAPException;

public class JMSSender extends BasicHandler {
    // The table that holds the Initial Context objects.
    private static Hashtable icTable = new Hashtable();

    // The JNDI cache
    private static HashMap jndiCache = new HashMap();

    // The max size of a chunk of bytes in a BytesMessage
    private static final int CHUNK_SIZE = 4096;

    // Trace object
    private static final com.ibm.ejs.ras.TraceComponent _tc = com.ibm.ejs.ras.Tr.register(com.ibm.ws.webservices.engine.transport.jms.JMSSender.class, "WebServices", "com.ibm.ws.webservices.engine.resources.engineMessages");

    // cache of active JMS connections for connection pooling
    private JMSConnectionCache activeConnections;
    
    // Check and cache for connection cache desired
    private boolean connectionManagementChecked;
    /**
     * Together with connectionManagementChecked, this memoizes the system property read by
     * connectionManagementIsDesired, so the property is read at most once per sender and later
     * changes to it do not affect a sender already in use.
     */
    private boolean connectionManagementDesired;

    // Check and cache for JNDI expiration time desired
    private static boolean JNDICacheExpirationTimeRetrieved = false;    
    /**
     * Age in milliseconds after which a cached JNDI object is treated as stale; 0 means entries
     * never expire. getJNDICacheExpirationTime fills it lazily, and because it is static the value
     * is shared by all senders.
     */
    private static long JNDICacheExpirationTime = 0;
    
    /**
     * Constructor
     */
    public JMSSender() {
        // Each sender owns its own connection cache. It is consulted only when connection
        // management is enabled, and _destroy closes what it holds.
        activeConnections = JMSConnectionCache.newInstance();
        // Both flags start false so that the first call to connectionManagementIsDesired reads the
        // system property.
        connectionManagementChecked = false;
        connectionManagementDesired = false;
    }

    /**
     * Invoke the Send
     * 
     * @param msgContext
     *            MessageContext
     */
    public void invoke(MessageContext msgContext) throws WebServicesFault {

    	if (_tc.isEntryEnabled()) Tr.entry(_tc, "invoke");
        // A fresh data object per call carries everything parsed, looked up and opened for this
        // one request, so concurrent invocations on the same sender never share sessions through
        // it.
        JMSConnectionData data = new JMSConnectionData();
        try {
            // Get the target endpoint URL
            URL endpointURL = msgContext.getTargetEndpointAddressAsURL();
            // Without a target address there is nothing to parse, so this fails before any JNDI or
            // JMS work is done.
            if (endpointURL == null) {
                throw new WebServicesFault(Messages.getMessage("JMS.noEndpoint"));
            }

            if (_tc.isDebugEnabled())
            	Tr.debug(_tc, "Target URL string is [" + endpointURL.toString() + "]");

            // Parse the JMS URL
            parseURL(data, endpointURL);

            // Now get the JMS data.
            getJMSObjects(data);

            // Now send the message.
            sendMessage(data, msgContext, endpointURL);
        } catch (WebServicesFault wsf) {
        	// Faults already built by the helper methods are logged and rethrown unchanged, so
        	// their specific messages reach the caller.
        	FFDCFilter.processException(wsf, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.invoke", "178", this);
            // Let the WebServicesFault that has already been generated through.
            throw wsf;
        } catch (Exception e) {
        	// Any other exception is wrapped through WebServicesFault.makeFault, for example an
        	// IOException or SOAPException from serializing the request, or a ClassCastException
        	// from a JNDI object of the wrong type.
        	FFDCFilter.processException(e, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.invoke", "183", this);
            throw WebServicesFault.makeFault(e);
        } finally {
        	if (_tc.isEntryEnabled()) Tr.exit(_tc, "invoke");			
        }
    }

    /*
     * Parse the JMS URL
     */
    private void parseURL(JMSConnectionData data, URL endpointURL) throws WebServicesFault, Exception {
    	// Copies every setting out of JMSURLParser into data. The required names are checked for
    	// emptiness, and the optional numeric settings are parsed into Integers, with each bad
    	// value reported under its own property name.
    	if (_tc.isEntryEnabled())
			Tr.entry(_tc, "parseURL");
        
        // Parse the URL for the target service, etc and the properties.		  	
	  	JMSURLParser jmsURLParser = new JMSURLParser(endpointURL);
	  	
	  	// Get the message mode, connection factory name and destination name.
	  	data.messageMode = jmsURLParser.getDestinationType();

	  	// The message mode selects the branch in later switches, with 1 for queue and 2 for topic.
	  	// No other value gets a branch, so with any other value no JMS objects are looked up and
	  	// nothing is sent.
	  	data.connectionFactoryName = jmsURLParser.getConnectionFactory();

	  	data.destinationName = jmsURLParser.getDestination();
	  	
        // Get the targetService. 
	  	data.targetService = jmsURLParser.getTargetService();

	  	// validate required URL properties
        if ((data.connectionFactoryName == null) || (data.connectionFactoryName.length() == 0) ||
            (data.destinationName == null) || (data.destinationName.length() == 0) ||
            (data.targetService == null) || (data.targetService.length() == 0)) {
            // Connection factory, destination and target service must all be non-empty. For
            // example, a URL with no targetService fails here, before any JNDI lookup or
            // connection is attempted.
            Tr.error(_tc, "JMS.MissingRequiredProperties");
            throw new WebServicesFault("JMS",
                                       Messages.getMessage("JMS.MissingRequiredProperties"),
                                       null, null);
        }
        
        // Now get the other optional properties from the URL.
        // Get the deliveryMode. It may still be overridden by a
        // message context property.
        
        try {
            // When the URL has no deliveryMode, data keeps whatever value it already holds.
            // sendMessage may still replace it from the message context.
            String deliveryModeString = jmsURLParser.getDeliveryMode();

            if (deliveryModeString != null) {
                // new Integer throws NumberFormatException for non-numeric text such as
                // "persistent". The catch turns that into a fault that names deliveryMode.
                data.deliveryMode = new Integer(deliveryModeString);
            }
        } catch (NumberFormatException nfe) {
        	FFDCFilter.processException(nfe, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.parseURL", "256", this);
            Tr.error(_tc, "JMS.BadPropValue", "deliveryMode");
            throw new WebServicesFault(Messages.getMessage("JMS.BadPropValue","deliveryMode"), nfe);
        }

        // Get the priority. It may still be overridden by a
        // message context property.
        
        try {
            String priorityString = jmsURLParser.getPriority();

            if (priorityString != null) {
                // Same rule as deliveryMode: the priority is parsed only when present, and a
                // non-numeric value becomes a fault naming priority.
                data.priority = new Integer(priorityString);
            }
        } catch (NumberFormatException nfe) {
        	FFDCFilter.processException(nfe, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.parseURL", "274", this);
            Tr.error(_tc, "JMS.BadPropValue", "priority");
            throw new WebServicesFault(Messages.getMessage("JMS.BadPropValue","priority"), nfe);
        }

        // Get the time to live. It may still be overridden by a
        // message context property.
        
        try {
            String timeToLiveString = jmsURLParser.getTimeToLive();

            if (timeToLiveString != null) {
                // The time to live is parsed the same way. sendMessage may later override it and
                // cap it with the request timeout.
                data.timeToLive = new Integer(timeToLiveString);
            }
        } catch (NumberFormatException nfe) {
        	FFDCFilter.processException(nfe, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.parseURL", "292", this);
            Tr.error(_tc, "JMS.BadPropValue", "timeToLive");
            throw new WebServicesFault(Messages.getMessage("JMS.BadPropValue","timeToLive"), nfe);
        }
        
        // Get the initial context factory from the URL.
        data.initialContextFactory = jmsURLParser.getInitialContextFactory();

        // Get the JNDI provider URL from the URL.
        data.jndiProviderURL = jmsURLParser.getJndiProviderURL();
        
        // Get the permanent reply queue JNDI name property for two-way messages.
        // The default value (when no replyToDestination property is specified) is
        // null (implying a temporary reply queue must be created), but note that
        // a user-specified value of "Transient" will be mapped to null to cause
        // the creation of a temporary reply destination.
        data.permanentReplyToQueueJNDI = jmsURLParser.getProperty("replyToDestination", null);
			// The value here may be null, a JNDI name, an empty string or "Transient".
			// getPermanentReplyQueueJNDI decides later which of these means a permanent queue.
			if (_tc.isDebugEnabled()) Tr.debug(_tc,"Permanent reply queue (URL) JNDI name property is " + data.permanentReplyToQueueJNDI);
        
        // If debug is enabled, let show some of this information though.
        if (_tc.isDebugEnabled()) {
            // This is the last point where the URL-derived values can be seen together, before
            // message context properties start overriding some of them.
            Tr.debug(_tc,"message mode: ["+data.messageMode+"], connectionFactoryName: [" + data.connectionFactoryName +"], destinationName: [" + data.destinationName + "], targetService: [" + data.targetService + "]");
        }
        
        if (_tc.isEntryEnabled())
			Tr.exit(_tc, "parseURL");
    }
    
    /**
      * Get the JMS objects.
      *
      * Obtains the connection factory and destination objects through a JNDI lookup.
      *
      */
    private void getJMSObjects(JMSConnectionData data) throws WebServicesFault
        {
            // Needs the names and JNDI parameters that parseURL stored in data. It leaves data
            // holding a JNDI context plus either the queue pair or the topic pair of factory and
            // destination.
            if (_tc.isEntryEnabled())
            	Tr.entry(_tc, "getJMSObjects");

            // Get a JNDI context so we can look up the JMS objects
            try {
                // Get initial context
                try {
                	// The context comes from the static pool keyed by provider URL and factory
                	// class, so repeated calls to the same provider reuse one InitialContext.
                	data.jndiContext = getInitialContext(data.initialContextFactory, data.jndiProviderURL);
                } catch (NamingException ne) {
                	FFDCFilter.processException(ne, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.getJMSObjects", "357", this);
                    Tr.error(_tc, "JMS.JNDIError01", ne.toString());
                    throw new WebServicesFault("JMS",
                                               Messages.getMessage("JMS.JNDIError01", ne.toString()),
                                               null, null);
                }

                // Get the connection factory and destination objects from JNDI.
                switch (data.messageMode) {
                case 1: // queue mode

                    try {
                        // Both lookups go through getJNDIObject's expiring cache. The casts throw
                        // ClassCastException if a name is bound to a different kind of object, and
                        // invoke wraps that as a fault.
                        data.queueConnectionFactory = (QueueConnectionFactory)getJNDIObject(data, data.connectionFactoryName);
                        data.queue = (Queue)getJNDIObject(data, data.destinationName);
                    } catch (NamingException ne) {
                        FFDCFilter.processException(ne, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.getJMSObjects", "385", this);
                        Tr.error(_tc, "JMS.JNDIError02", ne.toString());
                        throw new WebServicesFault("JMS",
                                                   Messages.getMessage("JMS.JNDIError02", ne.toString()),
                                                   null, null);
                    }

                    // Only the queue fields are set in this mode; the topic fields stay unset, and
                    // sendMessage reads only the fields for the current mode.
                    break;

                case 2: // topic mode

                    try {
                        // Topic mode looks up a TopicConnectionFactory and Topic under the same
                        // two names from the URL.
                        data.topicConnectionFactory = (TopicConnectionFactory)getJNDIObject(data, data.connectionFactoryName);
                        data.topic = (Topic)getJNDIObject(data, data.destinationName);
                    } catch (NamingException ne) {
                        FFDCFilter.processException(ne, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.getJMSObjects", "410", this);
                        Tr.error(_tc, "JMS.JNDIError02", ne.toString());
                        throw new WebServicesFault("JMS",
                                                   Messages.getMessage("JMS.JNDIError02", ne.toString()),
                                                   null, null);
                    }
                    break;
                }
            } catch (WebServicesFault wsf) {
                // The fault is rethrown after logging, and the finally block still records the
                // trace exit on this path.
                FFDCFilter.processException(wsf, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.getJMSObjects", "425", this);
                throw wsf;
            } finally {
                if (_tc.isEntryEnabled())
                	Tr.exit(_tc, "getJMSObjects");
            }

            
        }
        /**
         * Use the parameters passed to obtain an initialContext object from the pool
         * or create a new one and store in the pool (Hashtable)
         *
         * @param icfName The Initial Context Factory Class name.
         * @param providerURL The URL location of the initial factory provider.
         * @return InitialContext
         */

        private static InitialContext getInitialContext(String icfName,String providerURL) throws NamingException {
			// Returns one shared InitialContext per combination of provider URL and factory class,
			// creating it on first use.
			if (_tc.isEntryEnabled())
				Tr.entry(_tc, "getInitialContext");

            InitialContext initialContext = null;

            // Look up the InitialContext now and reuse it if possible.
            // If it doesn't exist, create it save it in the table for reuse later.
            String icKey = (providerURL != null ? providerURL : "<null>") + (icfName != null ? icfName : "<null>");

            // The key is the provider URL followed directly by the factory class, with "<null>"
            // for a missing part. For example, provider "P" and no factory gives "P<null>".
            if (_tc.isDebugEnabled())
            	Tr.debug(_tc, "InitialContext key=[" + icKey + "].");
            
            // Synchronize on the table to just prevent any multiple threads from
            // creating an InitialContext more than once with the same parameters.
            synchronized(icTable) {
                // The lookup and the creation happen under the same lock, so two threads with the
                // same key never both create a context. The cost is that a slow creation blocks
                // callers for every other key too.
                if ((initialContext = (InitialContext)icTable.get(icKey)) == null) {

                    // Only non-null parameters go into the environment. Absent ones leave
                    // InitialContext to its standard JNDI defaults.
                    Hashtable env = new Hashtable();

                    if (icfName != null)
                        env.put("java.naming.factory.initial", icfName);

                    if (providerURL != null)
                        env.put("java.naming.provider.url", providerURL);

                    // Get the InitialContext.
					if (_tc.isDebugEnabled())
						Tr.debug(_tc, "About to create an InitialContext with the following properties:" + env.toString());
                    
                    // If construction throws NamingException, nothing is stored, so the next call
                    // with the same key tries again.
                    initialContext = new InitialContext(env);

                    // OK, save it.
                    icTable.put(icKey, initialContext);
                } else if (_tc.isDebugEnabled())
                	Tr.debug(_tc, "Re-using existing InitialContext with key=[" + icKey + "].");
            }

            if (_tc.isEntryEnabled())
				Tr.exit(_tc, "getInitialContext");
			// The returned context is shared with every other thread using the same key.
			return initialContext;

        }

        /**
         * Get a JNDI object form the JNDI context (using a cache if necessary).
         *
         * @param sJNDIName The name of the object to lookup.
         * @return Object
         */
        private static Object getJNDIObject(JMSConnectionData data, String sJNDIName) throws NamingException {

            // Returns the object bound to a JNDI name, served from the static jndiCache until the
            // entry is older than the configured expiration time.
            if (_tc.isEntryEnabled())
	            Tr.entry(_tc, "getJNDIObject, jndiName=" + sJNDIName);
            JNDICacheObject cacheObject = null;
            // The cache key joins the JNDI name, provider URL and factory class with '#', so the
            // same name under two providers is cached separately. For example, "jms/CF" with
            // neither provider nor factory gives "jms/CF#<null>#<null>".
            try {
                // Look the object up in the JNDI cache.  
                String key = sJNDIName+"#"+ (data.jndiProviderURL != null ? data.jndiProviderURL : "<null>")
                	+ "#" + (data.initialContextFactory != null ? data.initialContextFactory : "<null>");

				// Synchronize on the jndiCache
				synchronized(jndiCache){
					// The whole check-lookup-store sequence runs under one lock, so JNDI lookups
					// from all senders are serialized while a lookup is in progress.
					if (_tc.isDebugEnabled())
						Tr.debug(_tc, "Looking for object in JNDI cache, key=[" + key + "].");

					cacheObject = (JNDICacheObject)jndiCache.get(key);
					// An entry is refreshed when it is missing or stale. A stale entry is
					// overwritten in place rather than removed first.
					if ( cacheObject == null || cacheObject.cacheObjectIsStale()){

						// if debugging is enabled, let the user know the reason the lookup is to be performed 
						if (_tc.isDebugEnabled() ) {
							if(cacheObject == null)
								// The cacheObject wasn't found
								Tr.debug(_tc, "Object not in cache, performing JNDI lookup()...");
							else 
								// The object in the cache was stale
								Tr.debug(_tc, "Object in cache but stale, performing JNDI lookup()...");
						}

	
						// If the object wasn't found in the cache, look it up in JNDI...
						Object theObject = data.jndiContext.lookup(sJNDIName);
						// If lookup throws NamingException, control leaves before put, so any
						// stale entry stays in the map and the next call retries the lookup.
						cacheObject = new JNDICacheObject(theObject);
	
						// OK, save it in the cache.
						if (_tc.isDebugEnabled())
							Tr.debug(_tc, "Adding object to cache, key=[" + key
								+ "], object=" + (theObject != null ? theObject.toString() : "<null>"));

						// The new entry's timestamp is its creation time, which starts a fresh
						// expiration window.
						jndiCache.put(key, cacheObject);
					}
				}
            } finally {
                if (_tc.isEntryEnabled())
					Tr.exit(_tc, "getJNDIObject");
            }
            
			// cacheObject is never null here, because it was either found fresh or just created. A
			// name bound to null is cached and returned as null.
			return cacheObject.getObject();
        }
    

    /*
     * close the JMS objects
     */
    private void closeConnection(JMSConnectionData data) throws WebServicesFault {
        // Closes only the connection that belongs to the current mode. Under JMS rules, closing a
        // connection also closes the sessions, senders and receivers created from it.
        if (_tc.isEntryEnabled())
        	Tr.entry(_tc, "closeConnection");
        
        try {
            switch (data.messageMode) {
            case 1: // queue mode
                if (data.queueConnection != null)
                    data.queueConnection.close();
               break;
            case 2: // topic mode
            	if(data.topicConnection != null)
            	  data.topicConnection.close();
              break;
            }
            
        } catch (JMSException jmse) {
            // A close failure becomes a fault. Because cleanUp calls this from sendMessage's
            // finally block, such a fault replaces any exception already in flight.
            FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.closeConnection", "562", this);
            Tr.error(_tc, "JMS.JMSError01", jmse.toString());
            throw new WebServicesFault("JMS",
                                       Messages.getMessage("JMS.JMSError01", jmse.toString()),
                                       null, null);
        } finally {
            if (_tc.isEntryEnabled())
            	Tr.exit(_tc, "closeConnection");
        }
    }
    
	/**
	 * cleanUp used by sendMessage when exiting
	 */
    private void cleanUp(JMSConnectionData data) throws WebServicesFault {
    	
    	// if connection caching is not enabled, just close the connection
		if( !connectionManagementIsDesired()) {
			// There is no connection cache, close the connection if this sender owns it
			closeConnection(data);
		} else { // just close the sessions, the connection may be used by another sender
			// With pooling, the connection stays open in activeConnections for later calls. Only
			// this call's sessions are closed, and they are nulled so they cannot be closed twice.
			try {
				if (data.topicSession != null) {
					data.topicSession.close();
					data.topicSession = null;
				}
				if (data.queueSession !=null) {
					data.queueSession.close();
					data.queueSession = null;
				}
			} catch(JMSException jmse) {
	            FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.cleanUp", "612", this);
	            Tr.error(_tc, "JMS.JMSError01", jmse.toString());
	            throw new WebServicesFault("JMS",
						Messages.getMessage("JMS.JMSError01", jmse.toString()),
						null, null);
			}

		}
    }

    /**
     * Transmit the message, wait for a reply if necessary
     */
    private void sendMessage(JMSConnectionData data, MessageContext msgContext, URL endpointURL)
        throws WebServicesFault, IOException, SOAPException
        {
            // Applies message context overrides, suspends the transaction if needed, then sends
            // through the mode-specific branch; for a two-way queue call it also receives and
            // checks the reply. The transaction is resumed and cleanUp runs in the finally block.
            if (_tc.isEntryEnabled())
            	Tr.entry(_tc, "sendMessage");
            
            // First check the "enableTransactionalOneWay" property to see if the
            // developer wants a one-way message sent within a transaction context.
            Object tranObj = msgContext.getProperty("enableTransactionalOneWay");
            // When the property is absent, enableTranOneWay keeps its prior value in data.
            if (tranObj != null) {
                data.enableTranOneWay = JavaUtils.isTrue(tranObj);
            }

            // Check if this is a oneway or two-way message.
            OperationDesc operationDesc = msgContext.getOperation();
            // Without operation metadata the call is treated as two-way, so a reply is expected.
            boolean isTwoWay = (operationDesc == null)
                ? true
                : (!operationDesc.isOneway());

            // Throw an exception now if there is an attempt to send a two-way
            // message in publish/subscribe mode.
            if (isTwoWay && data.messageMode == 2) {
                // Topic mode only publishes and has no reply path. A two-way call is therefore
                // rejected before the transaction is suspended or any connection is opened.
                Tr.error(_tc, "JMS.NoTwoWay");
                throw new WebServicesFault("JMS",
                                           Messages.getMessage("JMS.NoTwoWay"),
                                           null, null);
            }

	        // transaction suspension state
	        TransactionSuspender tranSuspender = null;
	        // txnServiceIsEnabled decides whether sessions are created transacted and whether send
	        // and receive are committed explicitly. It stays false on the bypass path, so a
	        // transactional one-way call uses a non-transacted session and no explicit commit or
	        // rollback.
	        boolean txnServiceIsEnabled = false;

		  	// A one-way message with a transactional one-way request is sent within the
		  	// caller's transaction context; in every other case the transaction is suspended.
		  	if (!isTwoWay && data.enableTranOneWay) {
          	// The caller's transaction stays active for the send, and the message is later marked
          	// with the enableTransaction property.
          	if (_tc.isDebugEnabled())
          		Tr.debug(_tc, "Bypassing transaction suspension...");
			} else {
	          	if (_tc.isDebugEnabled())
	          		Tr.debug(_tc, "Initiating transaction suspension...");
                // Once set, tranSuspender is resumed in the finally block of the send block below,
                // whichever way that block exits.
                tranSuspender = new TransactionSuspender();
                tranSuspender.suspendTransaction();
                // This is read after suspension and reflects the transaction service state, not
                // whether a transaction was actually active.
                txnServiceIsEnabled = TransactionSuspender.isTxnServiceEnabled();
            }
				
		  // Get the request message from the message context.
			Message requestMessage = msgContext.getRequestMessage();

				// Extract the username and password fields from the message context...
		  	String username = msgContext.getUsername();
			// The credentials are applied only when creating a new connection, and only if both
			// are non-empty.
			String password = msgContext.getPassword();
	
			// Only in debug trace. The password is shown as one asterisk per character, so "abc"
			// appears as "***", and a null or empty value appears as <not-specified>.
			if (_tc.isDebugEnabled()) {
	                    String username_disp;
	                    if ((username == null) || (username.length() == 0)) {
	                        username_disp = "<not-specified>";
	                    } else {
	                        username_disp = username;
	                    }
	
	                    String password_disp;
	                    if ((password == null) || (password.length() == 0)) {
	                        password_disp = "<not-specified>";
	                    } else {
	                        StringBuffer pb = new StringBuffer();
	
	                        for (int i=0; i<password.length(); i++) {
	                            pb.append('*');
	                        }
	                        password_disp = pb.toString();
	                    }
	                    
	                    Tr.debug(_tc, "Userid: " + username_disp);
	                    Tr.debug(_tc, "Password: " + password_disp);
	                }

            // Get any JMS deliveryMode property set from the MessageContext.
            // If it exists, use it to override the same thing we got in the URL, if any
            
            Integer deliveryModeInteger = (Integer) msgContext.getProperty("deliveryMode");
            // Precedence for deliveryMode, priority and timeToLive is the message context property
            // first, then the URL value, then whatever data held. Each property must be an
            // Integer, or the cast fails.
            if (deliveryModeInteger != null) {
                data.deliveryMode = deliveryModeInteger;
            }

						
            // Get any JMS priority property set from the MessageContext.
            // If it exists use it to override what ever we got in the URL, if any.
            Integer priorityInteger = (Integer) msgContext.getProperty("priority");
            if (priorityInteger != null) {
                data.priority = priorityInteger;
            }

            // Get any JMS time to live property set from the MessageContext.
            // If it exists, use it to override what ever we got in the URL, if any.
            Integer timeToLiveInteger = (Integer) msgContext.getProperty("timeToLive");
            if (timeToLiveInteger != null) {
                data.timeToLive = timeToLiveInteger;
            }

            // A positive request timeout caps the time to live.
            int requestTimeout = msgContext.getTimeout();
            // A positive request timeout caps the time to live. For example, a timeout of 30000
            // turns a timeToLive of 0 (never expire) or 60000 into 30000 but leaves 10000 alone. A
            // timeout of 0 or less leaves timeToLive unchanged.
            if (requestTimeout > 0 && (data.timeToLive <= 0 || data.timeToLive > requestTimeout))
            	data.timeToLive = requestTimeout;

            // Get a replyToDestination property if the StubBase or client-binding
            // has set one.  Note that this value will override any other permanent
            // queue definition (other property setting, URL value, or System property)
            String queue = (String)msgContext.getProperty("JMSReplyQueueJndiName");
            // A non-null JMSReplyQueueJndiName from the context replaces the URL value.
            // getPermanentReplyQueueJNDI consults the system property only when neither is set.
            if (queue != null) {
                data.permanentReplyToQueueJNDI = queue;
            }
			if (_tc.isDebugEnabled()) Tr.debug(_tc,"Permanent reply queue (stub or client-binding) JNDI name property is " + data.permanentReplyToQueueJNDI);

			// Send the message and get the response if requested.
            HashMap reqTransportHdrHash = null;
            HashMap resTransportHdrHash = null;
            // Both maps are optional. Request map entries become JMS string properties on the
            // outgoing message, and the response map is filled from the reply's properties.
            reqTransportHdrHash = (HashMap)msgContext.getProperty("com.ibm.websphere.webservices.requestTransportProperties");
            resTransportHdrHash = (HashMap)msgContext.getProperty("com.ibm.websphere.webservices.responseTransportProperties");

			// JMSExceptions from anywhere in this block trigger a rollback and become a fault.
			// WebServicesFaults thrown inside, such as a timeout or a mismatched reply, pass
			// through without a rollback. The finally block always resumes the transaction and
			// runs cleanUp.
			try {
			    QueueSender queueSender = null;
			    TopicPublisher topicPublisher = null;
	
			    javax.jms.Message jmsMsg;
			    String jmsMessageID = null;
			    javax.jms.Queue responseQueue = null;
			    javax.jms.QueueReceiver queueReceiver = null;
			    String contentType = null;
			    
	            switch (data.messageMode) {
				    case 1: { // queue mode
                            // Get the connection and session for a queue message.
                            getQueueConnectionAndSession(data, username, password, txnServiceIsEnabled);
							
                            // Create the sender.
                            queueSender = data.queueSession.createSender(data.queue);
                            
                            // Get the content type that will become part of the payload.
                            contentType = requestMessage.getContentType(msgContext.getSOAPConstants());
							// The same content type string is written as the contentType property,
							// so the receiving side can parse the serialized bytes.
							if (_tc.isDebugEnabled())
								Tr.debug(_tc, "Content-Type from Queue Request Message is " + contentType);
	
							// Create a BytesMessage
							jmsMsg = data.queueSession.createBytesMessage();
		
							// Convert the request message to a bytearray output stream.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The whole SOAP message, including attachments, is serialized into
							// memory before being copied into the JMS message.
							requestMessage.writeTo(baos, contentType);
		
							//Remove all attachments to release the memory immediately.
							//The attachment message object holds the bytes cache object.
							requestMessage.removeAllAttachments();
		
							// Write the byte array to the Bytes Message.
							if (_tc.isDebugEnabled())
								Tr.debug(_tc, 
								  "About to write the following Bytes request message to the JMS message:\n"
								   + baos.toString());
							
							((BytesMessage) jmsMsg).writeBytes(baos.toByteArray());
                            // The message trace logs exactly the bytes placed in the JMS body.
                            if(MessageTrace.isTraceEnabled()) {
                            	MessageTrace.log(MessageTrace.OUTBOUND_JMS_REQUEST, contentType, baos.toByteArray());
                            }
							
                            // Set the content type, target service and the endpoint URL property.					
                            jmsMsg.setStringProperty("contentType", contentType);
                            jmsMsg.setStringProperty("targetService", data.targetService);
                            jmsMsg.setStringProperty("endpointURL", endpointURL.toString());
                            // transportVersion is always "1". enableTransaction is set only for a
                            // one-way call sent inside the caller's transaction.
                            jmsMsg.setStringProperty("transportVersion", "1");
                            if (!isTwoWay && data.enableTranOneWay) {
                            	jmsMsg.setStringProperty("enableTransaction", "true");
                            }
										
                            // setSoapAction always sets the soapAction property, either to the
                            // quoted URI or to an empty string.
                            setSoapAction(jmsMsg, msgContext);

                            // User properties are applied after the built-in ones, and
                            // setRequestUserTransportProperties skips keys that already exist. A
                            // user entry therefore cannot replace contentType, targetService,
                            // endpointURL or soapAction.
                            if (reqTransportHdrHash != null) {
                                setRequestUserTransportProperties(jmsMsg, reqTransportHdrHash);
                            }

                            String permQueue = null;
                            String jmsSelector = null;
                            
                            // Sort out whether a response is requested or not. If so, then
                            // set the ReplyTo header in the outgoing message and receive
                            // the response.
							if (isTwoWay) {

							    String propQueue = null;
                                // get optional permanent reply queue name
                            	permQueue = getPermanentReplyQueueJNDI(data.permanentReplyToQueueJNDI);
                                if (permQueue != null) {
                                    propQueue = permQueue;
                                    // The resolved name is kept in data, although the lookup below
                                    // goes directly to the context rather than through the JNDI
                                    // cache.
                                    data.permanentReplyToQueueJNDI = propQueue;
									try {
										responseQueue = (javax.jms.Queue) data.jndiContext.lookup(data.permanentReplyToQueueJNDI);
									} catch (NamingException ne) {
										FFDCFilter.processException(ne, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.sendMessage", "830", this);
										Tr.error(_tc, "JMS.JNDIError02", ne.toString());
										throw new WebServicesFault("JMS", Messages.getMessage("JMS.JNDIError02", ne.toString()), null, null);
									}
									if (_tc.isDebugEnabled()) Tr.debug(_tc,"Using permanent reply-to queue " + propQueue);
                                } else {
                                    // Use a temporary reply destination, which needs
                                    // no reply message selector
	    	                        responseQueue = data.queueSession.createTemporaryQueue();
                                }
								// The reply-to header tells the service where to send the
								// response, and it must be set before send.
								jmsMsg.setJMSReplyTo(responseQueue);

								if (_tc.isDebugEnabled())
									Tr.debug(_tc, "Set the reply-to queue and started the queue connection in preparation for the reply message.");	
							}
	
							// Now send the message.
							if (_tc.isDebugEnabled())
								Tr.debug(_tc,"About to send message:\n" + 
										jmsMsg.toString() + "\n" +
										"Message send options:\n" +
										"deliveryMode=" + data.deliveryMode + ", priority=" + data.priority + ", timeToLive=" + data.timeToLive);
							
							// The explicit delivery mode, priority and time to live come from
							// data, and the Integer fields are unboxed here.
							queueSender.send(jmsMsg, data.deliveryMode, data.priority, data.timeToLive);
							// The provider assigns the message ID during send, so it can only be
							// read afterwards. The reply must carry this ID as its correlation ID.
							jmsMessageID = jmsMsg.getJMSMessageID();

							if (_tc.isDebugEnabled())
								Tr.debug(_tc,"Sent the message, messageID=" + jmsMessageID);	
														
                            // If appropriate then commit this JMS message!
                            if (txnServiceIsEnabled) {
								if (_tc.isDebugEnabled())
									Tr.debug(_tc,"About to commit QueueSession (send)");
                                // In a transacted session the request is not delivered until
                                // commit. Committing before the receive is needed, because
                                // otherwise the service never sees the request and the receive
                                // below times out.
                                data.queueSession.commit();
                            }

							// Receive the response for a two-way message.
							if (responseQueue != null) {
							    
							    // for non temp reply queue use correlation id selector
							    if (permQueue != null) {
                                    // A permanent reply queue can hold replies for other requests,
                                    // so a selector on this request's ID picks the right one. For
                                    // example, ID "ID:abc" gives JMSCorrelationID = 'ID:abc'. With
                                    // a temporary queue the selector stays null.
                                    jmsSelector = "JMSCorrelationID = '" + jmsMessageID + "'";
                                }
								queueReceiver = data.queueSession.createReceiver(responseQueue,jmsSelector);

								if (_tc.isDebugEnabled()) Tr.debug(_tc,"Created the queue receiver with selector " + jmsSelector);
									
								if (_tc.isDebugEnabled())
									Tr.debug(_tc,"About to receive response message, requestTimeout="+requestTimeout+"ms.");
								
								// receive returns null when the timeout passes. A requestTimeout
								// of 0 makes it wait with no limit, following JMS semantics.
								jmsMsg = queueReceiver.receive(requestTimeout);
								
								// if the jmsMsg is null due to time out exception, throw WebServicesFault.
								
								if (_tc.isDebugEnabled())
									if (jmsMsg != null) {
										Tr.debug(_tc, "Received JMS response message:\n" + jmsMsg.toString());
									} else {
										Tr.debug(_tc, "Received null response message :-(");
									}
								
								// A null reply means nothing arrived in time, and it becomes a
								// timeout fault.
								if (jmsMsg == null) {
                                    Tr.error(_tc, "JMS.RequestTimeOut");
                                    throw new WebServicesFault(Messages.getMessage("JMS.RequestTimeOut"));
								}
									
								// If appropriate then commit this JMS message!
								if (txnServiceIsEnabled) {
									if (_tc.isDebugEnabled())
										Tr.debug(_tc,"About to commit QueueSession (receive)");
									// Under a transacted session, the reply is consumed from the
									// queue only when this commit runs.
									data.queueSession.commit();
								}

								// A temporary reply queue lives as long as its connection, which
								// may be pooled, so it is deleted once the reply is consumed.
								if (permQueue == null) {
									queueReceiver.close();
									((javax.jms.TemporaryQueue) responseQueue).delete();
								}
								
								// Make sure we have a valid, matching response message.
								String jmsCorrelationID = jmsMsg.getJMSCorrelationID();

								if (_tc.isDebugEnabled()) Tr.debug(_tc, "Reply message contains correlation id: "+jmsCorrelationID);

								// The reply must echo the request's message ID as its correlation
								// ID. This also covers the temporary-queue path, which had no
								// selector.
								if (jmsCorrelationID == null || !jmsCorrelationID.equals(jmsMessageID)) {
									Tr.error(_tc, "JMS.MismatchedReply");
									throw new WebServicesFault(Messages.getMessage("JMS.MismatchedReply"));
								}								
								
								// Get the Content type. The content type is necessary to process the 
								// message from a Bytes message.
								String responseContentType = jmsMsg.getStringProperty("contentType");

								// In case we have problems with trailing whitespace on Java JMS message property values...  
								if (responseContentType != null) {
									// The trimmed value is the content type used to rebuild the
									// SOAP message.
									responseContentType = responseContentType.trim();
								}

								// If this is a  byte message, 
								if (jmsMsg instanceof BytesMessage) {

									// The body is read in CHUNK_SIZE pieces until readBytes
									// returns a non-positive count. For example, a 10000-byte body
									// is read as 4096, 4096 and 1808 bytes, and then -1 ends the
									// loop.
									ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
									// Now get the bytes and write them to the output stream.
									byte [] bytes = new byte[CHUNK_SIZE];			
									// The count starts at 1 so that the loop body runs at least
									// once.
									int bytesRead = 1;
									while (bytesRead > 0) {
										bytesRead = ((BytesMessage) jmsMsg).readBytes(bytes);
										if (bytesRead > 0) {
											baos1.write(bytes, 0, bytesRead);
										}
									}

									if (_tc.isDebugEnabled())
										Tr.debug(_tc, 
							"Extracted the following SOAP Bytes message from the JMS response message:\n"
										+ baos1.toString());
							
                                    // The collected bytes, together with the reply's content type,
                                    // form the response Message.
                                    ByteArrayInputStream bais = new ByteArrayInputStream(baos1.toByteArray());
                                    // Convert the byte array back to a SOAP Messager.
									msgContext.setResponseMessage(new com.ibm.ws.webservices.engine.Message(bais,responseContentType, null));
								} else if (jmsMsg instanceof TextMessage) {
									
									// Now just get the JMS text message text.
									String message = ((TextMessage) jmsMsg).getText();

									// A text reply is passed as a string together with the same
									// content type.
									if (_tc.isDebugEnabled())
										Tr.debug(_tc, 
							"Extracted the following SOAP Text message from the JMS response message:\n"
										 + message);
							
						
									// Convert the string back to a SOAP message
									msgContext.setResponseMessage(new com.ibm.ws.webservices.engine.Message(message,responseContentType, null));
					            } else {
									// Any other JMS message type, such as a MapMessage or
									// ObjectMessage, is rejected.
									Tr.error(_tc, "JMS.InvalidReplyMsgType");
									throw new WebServicesFault(Messages.getMessage("JMS.InvalidReplyMsgType"));
								}
						
							        // The response properties are copied only after the response
							        // message has been set, and only for a two-way call that
							        // received a reply.
							        if (resTransportHdrHash != null) {
								    getResponseUserTransportProperties(resTransportHdrHash, jmsMsg);
							        }
							}
	            
	                        break;
	                        }
	
	              // Topic mode reaches here only for one-way calls, because two-way calls in this
	              // mode were rejected earlier.
	              case 2: { // topic mode
                            // Get the connection and session for a topic message.
                            getTopicConnectionAndSession(data, username, password, txnServiceIsEnabled);

                            // Create the publisher.
                            topicPublisher = data.topicSession.createPublisher(data.topic);

                            // Get the content type that will become part of the payload.
                            contentType = requestMessage.getContentType(msgContext.getSOAPConstants());
				if (_tc.isDebugEnabled())
					Tr.debug(_tc, "Content-Type from Topic Request Message is " + contentType);
	
				// Create a BytesMessage
				jmsMsg = data.topicSession.createBytesMessage();

				// This is equivalent to the queue branch's one-way test, since isTwoWay is always
				// false in this branch.
				if (data.enableTranOneWay) {
					jmsMsg.setStringProperty("enableTransaction", "true");
				}

				setSoapAction(jmsMsg, msgContext);

				// Convert the request message to a bytearray output stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				requestMessage.writeTo(baos, contentType);
	
				// Write the byte array to the Bytes Message.
				if (_tc.isDebugEnabled())
					Tr.debug(_tc, 
					  "About to write the following Bytes request message to the JMS message:\n"
					   + baos.toString());
							
				((BytesMessage) jmsMsg).writeBytes(baos.toByteArray());

				// Set the content type, target service and the endpoint URL property.					
				jmsMsg.setStringProperty("contentType", contentType);

                                jmsMsg.setStringProperty("targetService", data.targetService);

                                jmsMsg.setStringProperty("endpointURL", endpointURL.toString());
                                // These carry the same fixed properties as in queue mode.
                                jmsMsg.setStringProperty("transportVersion", "1");

                                if (reqTransportHdrHash != null) {
                                    setRequestUserTransportProperties(jmsMsg, reqTransportHdrHash);
                                }
	
				// Now send the message.
				if (_tc.isDebugEnabled())
					Tr.debug(_tc,"About to publish message:\n" + 
							jmsMsg.toString());
	
				topicPublisher.publish(jmsMsg, data.deliveryMode, data.priority, data.timeToLive);
	
				if (_tc.isDebugEnabled())
					Tr.debug(_tc, "Published the message.");
				
                 // If appropriate then commit this JMS message!
                 if (txnServiceIsEnabled) {
                     if (_tc.isDebugEnabled())
                         Tr.debug(_tc,"About to commit TopicSession (publish)");
	
                       // As in queue mode, a transacted publish is delivered only on commit.
                       data.topicSession.commit();
                   }
                 break;
                 }
            } // end switch (data.messageMode)
				
		  } catch (JMSException jmse) {
			  FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.sendMessage", "968", this);
			  // Builds one text that follows the chain of linked exceptions and stops at the first
			  // link that is not a JMSException. For example, a JMSException that links a
			  // JMSException, which in turn links an IOException, gives three lines.
			  StringBuffer sb = new StringBuffer();
			  sb.append(Messages.getMessage("JMS.JMSError01", jmse.toString()));
			  Exception cause = jmse.getLinkedException();
			  while (null != cause) {
				  sb.append("\n");					
				  sb.append(Messages.getMessage("JMS.JMSError02", cause.toString()));
				  if (cause instanceof JMSException) { 
					  cause = ((JMSException) cause).getLinkedException();		
				  } else {
					  cause = null;	
				  }
			  }	 

				// Roll back the transacted sessions so that everything is reset
              if (txnServiceIsEnabled) {
                  try{
                      if (_tc.isDebugEnabled())
                          Tr.debug(_tc,"Doing rollback of session due to JMSException.");
					// Roll back transaction
                      if (data.queueSession != null) {
	                      data.queueSession.rollback();
	                      if (_tc.isDebugEnabled())
	                          Tr.debug(_tc,"Rolled back queue session.");                     
                      }
                      
                      if (data.topicSession != null) {
	                      data.topicSession.rollback();
	                      if (_tc.isDebugEnabled())
	                          Tr.debug(_tc,"Rolled back topic session.");                        
	                  }
                  } catch (Throwable e1){
                      if (_tc.isDebugEnabled())
                          Tr.debug(_tc,"Session rollback failed with exception: " + e1.toString());      	
                  }
              }
			  
			  Tr.error(_tc, sb.toString());

			  if (_tc.isDebugEnabled())
			  	Tr.debug(_tc, sb.toString());

			  // The fault carries the whole chained text, not the exception object.
			  throw new WebServicesFault("JMS", sb.toString(), null, null);

			} finally {
				// Resume the transaction that was suspended above
				if (tranSuspender != null) {
						if (_tc.isDebugEnabled()) Tr.debug(_tc, "Initiating transaction resumption...");
		                // The transaction is resumed before cleanUp, and only when it was
		                // suspended. If cleanUp throws, its fault replaces any exception already
		                // thrown.
		                tranSuspender.resumeTransaction();
		        }
			    
				// close the underlying JMS connections and sessions
				cleanUp(data);
				
            if (_tc.isEntryEnabled())
            	Tr.exit(_tc, "sendMessage");

       	}		
	}

    /**
     * Sets the soapAction property to the URI wrapped in double quotes when SOAPAction is in use
     * and a URI exists. For example, urn:op becomes "urn:op" with the quotes included. Otherwise
     * the property is set to an empty string, so it is always present.
     */
    private void setSoapAction(javax.jms.Message jmsMsg, MessageContext msgContext) throws JMSException {
        // If the SOAPAction can be set, do so,
        // first get the soapActionUri and useSoapAction flags
        String soapActionUri = msgContext.getSOAPActionURI();
        boolean inUse = msgContext.useSOAPAction();
        if (inUse && soapActionUri != null ) {
            jmsMsg.setStringProperty("soapAction", "\""+soapActionUri+"\"");
            if (_tc.isDebugEnabled())
                Tr.debug(_tc, "Setting soapAction on JMSMessage to: \"" + soapActionUri + "\"");
        } else {
            // No soapAction is to be used
            jmsMsg.setStringProperty("soapAction", "");
            if (_tc.isDebugEnabled())
                Tr.debug(_tc, "Setting soapAction on JMSMessage to empty string...");
        }

    }
    
	/**
	 * @return boolean indicating if connection management is enabled
	 */
	private boolean connectionManagementIsDesired() 
	{
		// The property is read once per sender, and false is the default when it is absent.
		if (!connectionManagementChecked) {
			String cm = System.getProperty("com.ibm.ws.webservices.JMSUseConnectionManagement");
			if (_tc.isDebugEnabled())
				Tr.debug(_tc, "connectionManagementIsDesired() raw System property = "+cm);			
			connectionManagementDesired = JavaUtils.isTrueExplicitly(cm, false);
			connectionManagementChecked = true;
			if (_tc.isDebugEnabled())
				Tr.debug(_tc, "connectionManagementIsDesired() desired = "+connectionManagementDesired);			
		}
		return connectionManagementDesired;
	}
    
	/*
	 * Obtain connection key that is used by the connection cache
	 */
	private String getKey(JMSConnectionData data, String username) {
		// The key is the factory name and '#', followed by the username, factory class and
		// provider URL run together, with "<null>" for each empty part. For example, factory
		// "jms/CF" and user "u1" with no JNDI parameters give "jms/CF#u1<null><null>".
		return data.connectionFactoryName 
			+ "#"
			+ ((username != null && username.length() != 0) ? username : "<null>")			     
			+ ((data.initialContextFactory != null && data.initialContextFactory.length() != 0) ? data.initialContextFactory : "<null>") 
			+ ((data.jndiProviderURL != null && data.jndiProviderURL.length() != 0) ? data.jndiProviderURL : "<null>");
	}
	
	/*
	 * Create the QueueConnection and QueueSession needed to post a request,
	 * may be cached if the system property "com.ibm.ws.webservices.JMSUseConnectionManagement" is enabled.
	 */
	private void getQueueConnectionAndSession(JMSConnectionData data, String username, String password, boolean enableTransaction) throws JMSException {
    	// The fields are reset first, so nothing from an earlier call on the same data survives.
    	if (_tc.isEntryEnabled()) Tr.entry(_tc, "getQueueConnectionAndSession");
    	data.queueConnection = null;
    	data.queueSession = null;
		// get queue connection and session
		if(!connectionManagementIsDesired()) {
			// Without pooling, each call creates and starts a new connection, which cleanUp later
			// closes. The session is created after this if/else.
			createQueueConnection(data, username, password);
		} else {
			// The whole lookup and creation runs under this sender's cache lock, so one sender
			// never creates two connections for the same key at once.
			synchronized(activeConnections) {
				String key = getKey(data, username);
				if (_tc.isDebugEnabled())
                   Tr.debug(_tc,"Looking for Queue connection in cache, key=[" + key
                		   + "].");   

				// Obtain the connection cache data if it exists
				JMSCacheData cacheData = activeConnections.get(key);
				// The cache returns a JMSCacheData wrapper, and its connection is cast to the
				// queue type.
				if (cacheData != null)
					data.queueConnection = (QueueConnection)cacheData.getConnection();
	            
				// If we have a cached queue connection then try to create a session on it,
				// it is possible that the connection has become stale
				if (data.queueConnection != null) {
					if (_tc.isDebugEnabled())
                       Tr.debug(_tc,"Queue connection found: " + data.queueConnection.toString());                    
					// Creating a session also tests whether the cached connection still works.
					try {
						data.queueSession = data.queueConnection.createQueueSession(enableTransaction, Session.AUTO_ACKNOWLEDGE);
					} catch (javax.jms.JMSException je) {
						if (_tc.isDebugEnabled())
                            Tr.debug(_tc,"createQueueSession threw JMSException, must create fresh QueueConnection.");                      
						// cached connection might have gone stale, close it
						// in case it was not closed due to problem with connection,
						// we will create a fresh one below
						data.queueConnection.close();
						// null out all these to be sure
						data.queueConnection = null;
						// With both fields null, the code below creates a new connection and
						// replaces the cache entry.
						data.queueSession = null;
					}
				}
						
				// If the queue connection doesn't exist yet, create it now.
				if (data.queueConnection == null) {
					// The newly created connection is stored under the key. Its session is still
					// null here, so it is created after the synchronized block.
					createQueueConnection(data, username, password);
					// OK, save in cache.
					activeConnections.put(key, data.queueConnection);
					if (_tc.isDebugEnabled()) {
	                   Tr.debug(_tc,"Queue connection added to cache, key=[" + key
	                       + "].");                   
	                   Tr.debug(_tc,"Queue connection added: " + data.queueConnection.toString());                   
					}
				} 
			}
		}

		// If we don't have a session yet, then create a fresh one...		
		if (data.queueSession == null)
			data.queueSession = data.queueConnection.createQueueSession(enableTransaction, Session.AUTO_ACKNOWLEDGE);
		if (_tc.isEntryEnabled()) Tr.exit(_tc, "getQueueConnectionAndSession");
	}

	/*
	 * Create a QueueConnection
	 * This method simplifies the getConnectionAndSession method structure
	 */
	private void createQueueConnection(JMSConnectionData data, String username, String password) throws JMSException {
		// The credentials are passed only when both username and password are non-empty. A
		// username with an empty password creates a connection without credentials.
		if (_tc.isEntryEnabled())
			Tr.entry(_tc, "createQueueConnection");
		// Get a QueueConnection
		if ((username != null && username.length() != 0) && (password != null &&
		    password.length() != 0)) {
		    if (_tc.isDebugEnabled())
		    	Tr.debug(_tc,"Creating queue connection with user [" + username +
		    	    "] and password.");   
		    data.queueConnection = data.queueConnectionFactory.createQueueConnection(username,
		        password);
		} else {
		    if (_tc.isDebugEnabled())
		    	Tr.debug(_tc,"Creating queue connection without user/password.");   
		    data.queueConnection = data.queueConnectionFactory.createQueueConnection();
		}
        
		// start() is needed before messages can be received on this connection. Without it, the
		// reply receive would wait until it timed out.
		if (data.queueConnection != null) {
			if (_tc.isDebugEnabled())
				Tr.debug(_tc, "Starting queue connection...");					
			data.queueConnection.start();
		}
		if (_tc.isEntryEnabled())
			Tr.exit(_tc, "createQueueConnection");
		
	}
	
  /*
   * Create a TopicConnection
   * This method simplifies the getConnectionAndSession method structure
   */
  private void createTopicConnection(JMSConnectionData data, String username, String password) throws JMSException {
	  // Follows the same credential rule as createQueueConnection.
	  if (_tc.isEntryEnabled())
		  Tr.entry(_tc, "createTopicConnection");
	  // Get a TopicConnection
	  if ((username != null && username.length() != 0) && (password != null &&
		password.length() != 0)) {
		if (_tc.isDebugEnabled())
			Tr.debug(_tc,"Creating topic connection with user [" + username +
			  "] and password.");   
		data.topicConnection = data.topicConnectionFactory.createTopicConnection(
		  username, password);
	  } else {
		if (_tc.isDebugEnabled())
			Tr.debug(_tc,"Creating topic connection without user/password.");   
		data.topicConnection = data.topicConnectionFactory.createTopicConnection();
	  }
         
	  // The topic connection is started as soon as it is created, in the same way as queue
	  // connections.
	  if (data.topicConnection != null) {
		  if (_tc.isDebugEnabled())
			  Tr.debug(_tc, "Starting topic connection...");
		  data.topicConnection.start();
	  }
	  if (_tc.isEntryEnabled())
		  Tr.exit(_tc, "createTopicConnection");
  
  }


	/*
	 * Create the TopicConnection and TopicSession needed to post a request,
	 * may be cached if the system property "com.ibm.ws.webservices.JMSUseConnectionManagement" is enabled.
	 */
	private void getTopicConnectionAndSession(JMSConnectionData data, String username, String password, boolean enableTransaction) throws JMSException {
		// Mirrors getQueueConnectionAndSession for topics: it reuses a pooled connection when a
		// session can be created on it, and otherwise creates and caches a new one.
		if (_tc.isEntryEnabled()) Tr.entry(_tc, "getTopicConnectionAndSession");
		data.topicConnection = null;
		data.topicSession = null;
		
		// get topic connection and session, may be pooled
		if(!connectionManagementIsDesired()) {
			createTopicConnection(data, username, password);		
		} else {
			synchronized(activeConnections) {
				String key = getKey(data, username);
				if (_tc.isDebugEnabled())
					Tr.debug(_tc,"Looking for Topic connection in cache, key=[" + key + "].");   
	
				// Obtain the connection cache data if it exists
				JMSCacheData cacheData = activeConnections.get(key);
				if (cacheData != null)
					data.topicConnection = (TopicConnection)cacheData.getConnection();
	
				// If we have a cached topic connection then try to create a session on it,
				// it is possible that the connection has become stale
				if (data.topicConnection != null) {
					if (_tc.isDebugEnabled())
						Tr.debug(_tc,"Topic connection found: " + data.topicConnection.toString());					
					// A failure to create a session marks the cached connection as stale. It is
					// closed and then replaced below.
					try {
						data.topicSession = data.topicConnection.createTopicSession(enableTransaction, Session.AUTO_ACKNOWLEDGE);
					} catch (javax.jms.JMSException e) {
						if (_tc.isDebugEnabled())
							Tr.debug(_tc,"createTopicSession threw JMSException, must create fresh TopicConnection.");   					
						// cached connection might have gone stale, close it 
						// in case it was not closed due to problem with connection,
						// we will create a fresh one below
						data.topicConnection.close();
	                
						// null out all these to be sure
						data.topicConnection = null;
						data.topicSession = null;
					}
				}
				
				// If the topic isn't cached.
				if (data.topicConnection == null ) {
					// The new connection is stored under the same key, replacing any stale entry.
					createTopicConnection(data, username, password);
					// OK, save in cache.
					activeConnections.put(key, data.topicConnection);
					if (_tc.isDebugEnabled())
						Tr.debug(_tc, "Topic connection added to cache, key=[" + getKey(data, username) + "].");
				}
	
			}
		}
		
		// If we don't have a session yet, then create a fresh one...		
		if (data.topicSession == null)
			data.topicSession = data.topicConnection.createTopicSession(enableTransaction, Session.AUTO_ACKNOWLEDGE);
		if (_tc.isEntryEnabled()) Tr.exit(_tc, "getTopicConnectionAndSession");
	}

         
    /**
     * Runs the superclass initialization first and then records the trace entry.
     */
    public void _init() {
    	super._init();
    	if (_tc.isEntryEnabled())
    		Tr.entry(_tc, "JMSSender _init() " + this.toString());    	
    }

    /**
     * Closes pooled connections only when connection management is enabled. A fault is logged and
     * not rethrown, so super._destroy always runs.
     */
    public void _destroy() {
    	if (_tc.isEntryEnabled())
    		Tr.entry(_tc, "JMSSender _destroy() " + this.toString());
       	// if active connections is being used
    	try {
			if(connectionManagementIsDesired())
				// release all active JMS connections
				activeConnections.closeConnections();
		} catch (WebServicesFault wsf) {
			FFDCFilter.processException(wsf, "com.ibm.ws.webservices.engine.transport.jms.JMSSender._destroy", "1436", this);						
		}
       	super._destroy();

    }
    
    /**
     * Get the JMS permanent reply queue JNDI name from the given value
     * or, if that is null, from the Java system property.
     */
    private String getPermanentReplyQueueJNDI(String propQueue) 
    {
    	// Returns a permanent reply queue name, or null for a temporary queue. For example,
    	// "jms/R" returns "jms/R", while "" or "Transient" return null. A null argument falls back
    	// to the system property, which follows the same rules.
    	String reply = null;
		if(propQueue != null) {
			// an empty or "Transient" value implies that no permanent queue is defined, which
			// signals the creation of a temporary reply queue for a 2-way message
			if(!propQueue.equals("") && !propQueue.equals("Transient")) {
				reply = propQueue;
			}
    	} else {
			// The system property is consulted only when no value came from the URL or message
			// context.
			propQueue = System.getProperty("com.ibm.websphere.webservices.JMSReplyQueueJndiName");
			if (_tc.isDebugEnabled()) Tr.debug(_tc,"Permanent reply queue (System property) is " + propQueue);
			if(propQueue != null) {
				// an empty or "Transient" value implies that no permanent queue is defined, which
				// signals the creation of a temporary reply queue for a 2-way message
				if(!propQueue.equals("") && !propQueue.equals("Transient")) {
					reply = propQueue;
				}
			}
		}
    	
    	return reply;
    }
    
    /*
     * Obtain the JNDI expiration time for getJNDIObject
     */
    private static long getJNDICacheExpirationTime(){
    	// Integer.getInteger returns 600 when the property is absent or not a valid integer. That
    	// gives 600 seconds, or 600000 ms. A value of 0 means cached entries never go stale.
    	if(!JNDICacheExpirationTimeRetrieved){
    		// get the jndi expiration threshold from the system property, defaults to 10 mins if not set
    		Integer expirationTime = Integer.getInteger(
    			"com.ibm.websphere.webservices.transport.jms.JNDICacheExpirationThreshhold",
    			600);
			JNDICacheExpirationTimeRetrieved = true;
			// JNDICacheExpirationTime is set in millis
			JNDICacheExpirationTime = expirationTime.longValue() * 1000L;
			if (_tc.isDebugEnabled())
				Tr.debug(_tc, "Setting JNDI Cache Expiration time to: " + expirationTime + " seconds");
    	
    	}
    	return JNDICacheExpirationTime;
    }
    
    /**
     * Pairs a looked-up JNDI object with the time it was cached, which cacheObjectIsStale compares
     * against the expiration time.
     */
    private static class JNDICacheObject {
    	private long timeCreated;
    	private Object data = null;
    	
    	JNDICacheObject (Object jndiObject){
    		// The age is measured from construction, so each refresh starts a new window.
    		this.timeCreated = System.currentTimeMillis();
    		this.data = jndiObject;
    	}
    	
    	private Object getObject(){
    		return this.data;
    	}
    	
    	private boolean cacheObjectIsStale(){
    		boolean stale = false;
	    	// A JNDI cache timeout of 0 means objects will never be replaced
	    	// If the cache replacement is not zero, then the object is stale
    		// if JNDIExpirationTime has elapsed since the object was cached
	    	if(getJNDICacheExpirationTime() != 0){
	    		// With an expiration of 600000 ms, an entry created at time T is stale only from
	    		// T+600001 onwards; at exactly T+600000 it is still fresh.
	    		if((System.currentTimeMillis() - timeCreated) > getJNDICacheExpirationTime())
	    			stale = true;
	    	}
    		return stale;
    	}
    }
    
    /**
     * Copies each map entry onto the message as a string property. Keys and values must be Strings
     * and are trimmed. Blank keys or values are skipped with a warning, and properties already
     * present on the message are never overwritten.
     */
    private void setRequestUserTransportProperties(javax.jms.Message jmsMessage,
                                                           HashMap reqTransportHdrHash)
                            throws WebServicesFault {
        // Create a JMS message property for every HashMap entry
        try {
            if (reqTransportHdrHash != null) {
                Set entries = reqTransportHdrHash.entrySet();
                for (Iterator iter = entries.iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    String key = ((String) entry.getKey()).trim();
                    if (!JavaUtils.hasValue(key)) {
                        Tr.warning(_tc,
                                new StringBuffer().append("invalid.transportheader.key").toString());
                        continue;
                    }
                    String value = ((String) entry.getValue()).trim();
                    if (!JavaUtils.hasValue(value)) {
                        Tr.warning(_tc,
                                new StringBuffer().append("invalid.transportheader.value").toString(),
                                new Object[]{key});
                        continue;
                    }
                    // A key that matches a property already on the message is silently ignored.
                    if (!jmsMessage.propertyExists(key)) {
                        jmsMessage.setStringProperty(key, value);
                    }
                }
            }
        } catch (JMSException jmse) {
            // The fault text follows the same chain of linked exceptions as in sendMessage.
            FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.setRequestUserTransportProperties", "1227", this);
            StringBuffer sb = new StringBuffer();
            sb.append(Messages.getMessage("JMS.JMSError01", jmse.toString()));
            Exception cause = jmse.getLinkedException();
            while (null != cause) {
                sb.append("\n");					
                sb.append(Messages.getMessage("JMS.JMSError02", cause.toString()));
                if (cause instanceof JMSException) { 
                    cause = ((JMSException) cause).getLinkedException();		
                } else {
                    cause = null;	
                }
            }	 
            
            Tr.error(_tc, sb.toString());   
            if (_tc.isDebugEnabled()) Tr.debug(_tc, sb.toString());        
            throw new WebServicesFault("JMS", sb.toString(), null, null);
        }                
    }

    /**
     * Fills the caller's map from the reply's properties. An empty map receives every property;
     * otherwise, only keys already in the map are filled.
     */
    private void getResponseUserTransportProperties(HashMap resTransportHdrHash,
                                                    javax.jms.Message jmsMsg) 
        throws WebServicesFault {
        // Populate/set the values in the HashMap with the results to give
        // to the client, if the HashMap has been supplied.
        if (resTransportHdrHash != null) {
            try {
                // An empty map means the caller asked for every property on the reply.
                if (resTransportHdrHash.isEmpty()) {
                    // Get all JMS properties from the message.
                    for (Enumeration propertyNames = jmsMsg.getPropertyNames(); propertyNames.hasMoreElements();) {
                        String key = ((String) propertyNames.nextElement()).trim();
                        if (!JavaUtils.hasValue(key)) {
                            Tr.warning(_tc,
                                    new StringBuffer().append("invalid.transportheader.key").toString());
                            continue;
                        }
                        // getStringProperty converts non-string property values to text under the
                        // JMS conversion rules.
                        resTransportHdrHash.put(key, jmsMsg.getStringProperty(key));
                    }
                } else {
                    Set entries = resTransportHdrHash.entrySet();
                    for (Iterator iter = entries.iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        String key = ((String) entry.getKey()).trim();
                        if (!JavaUtils.hasValue(key)) {
                            Tr.warning(_tc,
                                    new StringBuffer().append("invalid.transportheader.key").toString());
                            continue;
                        }
                        // When a requested key is absent from the reply, getStringProperty returns
                        // null, so the map holds null for it.
                        resTransportHdrHash.put(key, jmsMsg.getStringProperty(key));
                     }
                }
            } catch (JMSException jmse) {
                FFDCFilter.processException(jmse, "com.ibm.ws.webservices.engine.transport.jms.JMSSender.getResponseUserTransportProperties", "1304", this);
                StringBuffer sb = new StringBuffer();
                sb.append(Messages.getMessage("JMS.JMSError01", jmse.toString()));
                Exception cause = jmse.getLinkedException();
                while (null != cause) {
                    sb.append("\n");					
                    sb.append(Messages.getMessage("JMS.JMSError02", cause.toString()));
                    if (cause instanceof JMSException) { 
                        cause = ((JMSException) cause).getLinkedException();		
                    } else {
                        cause = null;	
                    }
                }	 
                
                Tr.error(_tc, sb.toString());   
				if (_tc.isDebugEnabled()) Tr.debug(_tc, sb.toString());        
				throw new WebServicesFault("JMS", sb.toString(), null, null);
            }
        }                
    }
}
