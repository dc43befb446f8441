/*
 * Drives a task command whose real state lives in a remote command manager MBean, reached through
 * an AdminClient. contructSteps opens a server session and loads the initial task data. Step
 * lookups, parameter processing and execution each wrap the local task data in an
 * EObjectSerializer, invoke the MBean with that session, and reset local metadata or data from the
 * reply. File parameters are uploaded before execution and downloaded after a successful result.
 * Synchronous commands download inside execute; asynchronous ones download in a session-filtered
 * notification listener, which stores the final result and unregisters itself. adminClient is
 * assigned only in contructSteps, so every other remote call depends on it having run first.
 */
package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandHistory;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.cmdframework.CommandStep;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commanddata.TaskCommandData;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.AbstractTaskCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandNotification;
import com.ibm.websphere.management.cmdframework.provider.CommandResultImpl;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;

/**
 * API's for a client TaskCmd
 * 
 */

public class ClientTaskCommand extends AbstractTaskCommand {
	private static TraceComponent tc = Tr.register(ClientTaskCommand.class,
    		"ClientTaskCommand", "com.ibm.ws.management.cmdframework.impl");
    /**
     * Connection to the server-side command manager; assigned in contructSteps and also used by
     * the inner listener.
     */
    private AdminClient adminClient;
    /**
     * Reusable carrier for the task data sent by processTaskParameters and execute; created lazily
     * by whichever of them runs first.
     */
    private EObjectSerializer eObjCmdData; 
    /**
     * Pending downloads prepared before execution; consumed after a successful result, by execute
     * for synchronous commands or by the listener for asynchronous ones.
     */
    private HashMap downloadFiles = null;  
         
	public ClientTaskCommand(TaskCommandMetadata cmdMeta) throws CommandNotFoundException, CommandException, ConnectorException {
        super(cmdMeta);        
    }
    
    /**
     * Expects the remote "contructSteps" reply to be a list holding the session at index 0 and a
     * serializer wrapping TaskCommandData at index 1. On any failure it stores a result carrying
     * the exception and throws CommandNotFoundException.
     */
    protected void contructSteps() throws CommandNotFoundException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "contructSteps", getName());
        adminClient = CommandMgr.getCommandMgr().getCommandProviderHelper().getAdminClient();
        if (tc.isDebugEnabled())
	    	Tr.debug(tc, "\nadminclient is "+adminClient+"\n");
	    
		try {	
			String cmdName = getName();
			ArrayList taskSessionList = (ArrayList)adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "contructSteps",
										new Object[] { cmdName}, 
				  						new String[]{"java.lang.String"});	
			// A null reply means the server has no such command. This throw is caught by the catch
			// below, so the caller gets a fresh CommandNotFoundException and the stored result
			// holds this one.
			if (taskSessionList == null)										
				throw new CommandNotFoundException(cmdName);
			
			asyncCmdSession = (TaskCommandSession) taskSessionList.get(0);															
			EObjectSerializer eObj = (EObjectSerializer) taskSessionList.get(1);
			TaskCommandData cmdData = (TaskCommandData) eObj.getEObjectValue();		
			if (tc.isDebugEnabled())
	        	Tr.debug(tc, "Command Session received is  "+ asyncCmdSession.getSessionId() );		
			// Replaces the local task data with the server's initial data, so later requests start
			// from the server's view.
			resetCommandData(cmdData);
		}
		catch (Exception e) {
			CommandResultImpl result = new CommandResultImpl();
            result.setException(e);
            setCommandResult(result);
            if (tc.isDebugEnabled())
            	Tr.debug(tc, "Exception creating command ", e);
            if (tc.isEntryEnabled())
	            Tr.exit(tc, "contructSteps");
			throw new CommandNotFoundException(getName());
		}
		if (tc.isEntryEnabled())
            Tr.exit(tc, "contructSteps");
    }

	 /**
     * Returns the CommandStep object given the name, refreshed with the step data from the server
     *
     * @param name String representing the name of a command step
     * @return CommandStep object given the name
     * @throws CommandNotFoundException if the step cannot be obtained
     */
    public CommandStep getCommandStep(String name) throws CommandNotFoundException
    {
    	if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandStep", new Object[]{name, this});
    	try {
    		// Sends the fixed type value 3, whereas getCurrentStep passes its currentIndex in this
    		// same position.
    		Integer commandType = new Integer(3);   
	        EObjectSerializer eObjCmdData = new EObjectSerializer();        
	        eObjCmdData.setEObjectValue(getTaskCommandData());        
	        ArrayList aryList = (ArrayList)adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "getCurrentStepInList",
				                                                                new Object[] {asyncCmdSession, eObjCmdData,commandType, name },  
													            	            new String[] { "com.ibm.ws.management.cmdframework.impl.TaskCommandSession",
													            					   		"com.ibm.ws.management.cmdframework.impl.EObjectSerializer",
													            					   		"java.lang.Integer", 
						  			    									   			"java.lang.String"});
		
	        // Only index 1 (the step data) of the reply is used here; the metadata and index
	        // entries are ignored.
	        EObjectSerializer stepEObj = (EObjectSerializer) aryList.get(1);   
	        if(stepEObj.getEObjectValue() == null) {
	        	throw new CommandNotFoundException( getName(), name + ", eObjectValue = null" );
	        }
	        CommandStepData stepData = (CommandStepData) stepEObj.getEObjectValue();
        
	        // The step must already exist locally; otherwise the superclass throws, and that is
	        // wrapped below like any other failure.
	        AbstractCommandStep stepExsit = (AbstractCommandStep) super.getCommandStep(name);        
	        stepExsit.resetCommandData(stepData);				   
		    if (tc.isEntryEnabled())
	            Tr.exit(tc, "getCommandStep", stepExsit);    	
	        return stepExsit;
    	}
    	catch (Exception e) {    		
            // Every failure is recorded to FFDC and rethrown as CommandNotFoundException with the
            // original as its cause, including the null-value check above.
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.impl.ClientTaskCommand", "96", this);     		
    		if (tc.isDebugEnabled()){
    			Tr.error(tc, "getCommandStep, Exception caught " + e);
			}
            if (tc.isEntryEnabled())
	            Tr.exit(tc, "getCommandStep");
            CommandNotFoundException cnfe = new CommandNotFoundException(getName(), name);
            cnfe.initCause(e);
        	throw cnfe;

    	}    	
    }
    
    /**
     * Sends the current task data to the server, which returns new metadata at index 0 and new
     * data at index 1; both replace the local ones. Asynchronous commands do their file handling
     * here rather than in execute. Failures are not thrown; they become a command result that
     * callers must inspect.
     */
    public void processTaskParameters() {
    	if (tc.isEntryEnabled())
            Tr.entry(tc, "processTaskParameters", getName());
    	
    	try {
    		if ( eObjCmdData == null ) {
            	eObjCmdData = new EObjectSerializer();
        	}
    		if (isAsyncCommand()) {
    			// Handle all the upload files before execute.
    			CommandUtility.handleUploadFileParamsBeforeExecute(this, adminClient); 
    			downloadFiles = CommandUtility.handleDownloadFileParamsBeforeExecute(this, adminClient);
    			eObjCmdData.setEObjectValue(getTaskCommandData());			    			
    		}			    		
    		
    		if (tc.isDebugEnabled())
                Tr.debug(tc, "CommandData sending is "
                                + getCommandData() 
                                + " session id is "
                                + (asyncCmdSession != null ? String.valueOf(asyncCmdSession.getSessionId()) : null));
    		
    		// Serialized after the file handling so that any change it made to the task data is
    		// what the server receives.
    		eObjCmdData.setEObjectValue(getTaskCommandData()); 	
    		
			ArrayList results = (ArrayList)adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "processTaskParameters",
				                                                                new Object[] {asyncCmdSession, eObjCmdData }, 
						                                                        new String[] { "com.ibm.ws.management.cmdframework.impl.TaskCommandSession",
																		                       "com.ibm.ws.management.cmdframework.impl.EObjectSerializer"});
		           
			// extract the new task command metadata and data from the server		
			EObjectSerializer resultEObj = (EObjectSerializer)results.get(0);        
			EObjectSerializer commandDataEObj = (EObjectSerializer)results.get(1);
			TaskCommandMetadata taskCmdMeta = (TaskCommandMetadata) resultEObj.getEObjectValue();			
			TaskCommandData taskCmdData = (TaskCommandData) commandDataEObj.getEObjectValue();		
			// register the new task metadata with the CommandMetadataMgr.	
			ArrayList commandMetaDataList = new ArrayList(0);
			// Registers the server's metadata with the metadata manager before resetting this
			// command, so both hold the same definition.
			commandMetaDataList.add(taskCmdMeta);		
			CommandMetadataMgr.getInstance().registerCommandMetadataRemote(commandMetaDataList);
			resetCommandMetadata(taskCmdMeta);	
			resetCommandData(taskCmdData);
    		
    	} catch (Exception e) {    		    	
			CommandResultImpl result = new CommandResultImpl();
            result.setException(e);
    		setCommandResult(result);
    		// The exception is swallowed apart from this print; the stored result is the only
    		// signal of failure.
    		e.printStackTrace();    		
    	}
    	finally{    		
		    if (tc.isEntryEnabled())
	            Tr.exit(tc, "processTaskParameters");    		
    	}
    } 
        
    /**
     * Invokes the remote execute with the session and serialized data, and stores the server's
     * CommandResult. Failures become a result carrying the exception instead of propagating.
     */
    public void execute() {
    	if (tc.isEntryEnabled())
            Tr.entry(tc, "execute", getName());
    	try {  		    		
    		if ( eObjCmdData == null ) {
            	eObjCmdData = new EObjectSerializer();
        	}
    		if (tc.isDebugEnabled())
                Tr.debug(tc, "CommandData sending is "
                                + getCommandData());
    		
    		//The current task is a synchronous task
    		if (!isAsyncCommand()) {
    			// Handle all the upload files before execute.
    			CommandUtility.handleUploadFileParamsBeforeExecute(this, adminClient);
    			downloadFiles = CommandUtility.handleDownloadFileParamsBeforeExecute(this, adminClient);
    			// For asynchronous commands nothing is serialized here; the data sent is whatever
    			// processTaskParameters last stored in eObjCmdData.
    			eObjCmdData.setEObjectValue(getTaskCommandData());		
    		}
    		
    		CommandResult cmdResult = (CommandResult)adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "execute",
                                                                new Object[] {asyncCmdSession, eObjCmdData }, 
						                                            new String[] { "com.ibm.ws.management.cmdframework.impl.TaskCommandSession",
																		           "com.ibm.ws.management.cmdframework.impl.EObjectSerializer"});
		    //Handle download files 
		    		           
		    if (cmdResult.isSuccessful()) {		    	
		    	// Asynchronous commands skip downloading here, because the listener downloads once
		    	// the "Completed" notification arrives.
		    	if ( !isAsyncCommand() ) {   		        	
		    		CommandUtility.downloadFiles(adminClient, downloadFiles);
		    	}
		    }
		    
		    setCommandResult(cmdResult);

		   	if (tc.isEntryEnabled())
	            Tr.exit(tc, "execute");    		
    	} catch (Exception e) {    		
    		CommandResultImpl result = new CommandResultImpl();
            result.setException(e);
    		setCommandResult(result);
    		e.printStackTrace();
    		if (tc.isEntryEnabled())
	            Tr.exit(tc, "execute");    		
    	}
    }
    
    /**
     * Asks the server for the next or previous step. The reply holds task metadata at index 0,
     * step data at index 1 and the step index at index 2. A step not known locally is registered
     * and inserted. On any exception it falls back to the step the superclass chose.
     */
    public CommandStep getCurrentStep(int currentIndex, String nextOrPreviousStepName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCurrentStep", getName());
        
        // Computed first so it can serve as the fallback return value if the remote call fails.
        AbstractCommandStep currentStep = (AbstractCommandStep) super.getCurrentStep(currentIndex, nextOrPreviousStepName);
        try {
	        Integer commandType = new Integer(currentIndex);
	        EObjectSerializer eObjCmdData = new EObjectSerializer();
	        // With no local current step, the whole task data is sent instead of one step's data.
	        if (currentStep != null) {
	        	eObjCmdData.setEObjectValue(CommandUtility.clone(currentStep.getCommandStepData()));
	        }
	        else {
	        	eObjCmdData.setEObjectValue(getTaskCommandData());
	        }	        
	        ArrayList aryList = (ArrayList)adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "getCurrentStepInList",
				                                                                new Object[] {asyncCmdSession, eObjCmdData,commandType, nextOrPreviousStepName },  
													            	            new String[] { "com.ibm.ws.management.cmdframework.impl.TaskCommandSession",
													            					   		"com.ibm.ws.management.cmdframework.impl.EObjectSerializer",
													            					   		"java.lang.Integer", 
															  			    			"java.lang.String"});
        
	        EObjectSerializer resultEObj = (EObjectSerializer)aryList.get(0);
	        EObjectSerializer stepEObj = (EObjectSerializer) aryList.get(1);
	        int stepIndex = ((Integer)aryList.get(2)).intValue();
	        		        
	        // Null step data from the server means there is no step in that direction, so null is
	        // returned without changing the current index.
	        if(stepEObj.getEObjectValue() == null) {
	        	if (tc.isEntryEnabled())
	                 Tr.exit(tc, "getCurrentStep", null);
	          return null;
	        }
	        
	        TaskCommandMetadata taskMetaData = (TaskCommandMetadata) resultEObj.getEObjectValue();	
	        CommandStepData stepData = (CommandStepData) stepEObj.getEObjectValue();
	        
	        if (tc.isEntryEnabled())
                Tr.debug(tc, "Returned TaskMeta Data is "+taskMetaData);
	        
	        if (tc.isEntryEnabled())
                Tr.debug(tc, "Returned Step Data "+stepData);
	        
	        if (tc.isEntryEnabled())
                Tr.debug(tc, "Returned Step index "+stepIndex);
        
	        AbstractCommandStep stepExsit;
	        try {
	        	stepExsit = (AbstractCommandStep) super.getCommandStep(stepData.getName());
	        	// Remembers the local enabled flag before the reset. For example, a step disabled
	        	// locally but reported enabled by the server ends up disabled again.
	        	boolean defaultEnabled = stepExsit.getCommandStepData().isEnabled();
            	stepExsit.resetCommandData(stepData);      
            	if (!defaultEnabled)
            		stepExsit.getCommandStepData().setEnabled(false);
	        }
	        catch (CommandNotFoundException e){
	        	
	        	if (tc.isEntryEnabled())
	                Tr.debug(tc, "Add new step not exist in the previous task before.");
	        	ArrayList commandMetaDataList = new ArrayList(0);
	    		commandMetaDataList.add(taskMetaData);	    	
	    		CommandMetadataMgr.getInstance().registerCommandMetadataRemote(commandMetaDataList);	
	    		resetCommandMetadata(taskMetaData);	  			
        		// the step is not known locally yet, so add it at the index the server returned
	        	addNewStep(taskMetaData, stepData, stepIndex);
	        	// Calls this class's own getCommandStep, which makes another remote call to
	        	// refresh the newly added step.
	        	stepExsit = (AbstractCommandStep) getCommandStep(stepData.getName());
	        }	        
	        // Example: the server returns stepIndex 4; currentIndex 0 sets the current index to 4,
	        // and 1 sets it to 6. Any other value leaves the index as super.getCurrentStep left
	        // it.
	        switch(currentIndex){
	        	case 0:
	        		setCurrentStepIndex(stepIndex);
	        		break;
	        	case 1:
	        		setCurrentStepIndex(stepIndex + 2);
	        		break;
	        }
	        
	        if (tc.isEntryEnabled())
                Tr.debug(tc, "getCurrentStepIndex is " + getCurrentStepIndex());
	        
	        // A current index of 0 is reported as no step, even though a step was resolved above.
	        if ( getCurrentStepIndex() == 0){
            	if (tc.isEntryEnabled())
		            Tr.exit(tc, "getCurrentStep", null);	        
            	return null;
	        }
            
	        if (tc.isEntryEnabled())
	            Tr.exit(tc, "getCurrentStep", stepExsit.getName());	        
	        return stepExsit;
        }
        catch (Exception e) {
        	if (tc.isEntryEnabled())
                Tr.debug(tc, "getCurrentStep returned exception", e);
        	if (tc.isEntryEnabled())
	            Tr.exit(tc, "getCurrentStep", currentStep);
        	// Remote or casting failures fall back to the superclass's locally computed step,
        	// which may be null.
        	return currentStep;
        }
    }
	
	/**
	 * The data is recorded in the history before running; since execute never throws, the entry
	 * stays even when execution fails.
	 */
	public void execute(CommandHistory cmdHistory) {
		cmdHistory.add(getCommandData());
		execute();
	}

	/**
	 * Returns the session obtained in contructSteps, which identifies this command in every remote
	 * call and notification.
	 */
	public TaskCommandSession getCommandSession() {
		if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandSession");
		if (tc.isEntryEnabled())
            Tr.exit(tc, "getCommandSession", asyncCmdSession);
		return asyncCmdSession;
	}
	
	/**
	 * The session id is read before registering. If no session exists, the resulting exception
	 * reaches the caller as a CommandException via the catch below.
	 */
	protected void setupListener(Object handback) throws CommandException {
		if (tc.isEntryEnabled())
            Tr.entry(tc, "setupListener", handback);
		try {			
			// The listener accepts only "CmdNotification" events for this session. If registration
			// fails, the caller gets the failure, as no completion would ever be seen.
			ClientTaskCmdNotificationListener listener = new ClientTaskCmdNotificationListener(getCommandSession().getSessionId());
			NotificationFilterSupport filter = new NotificationFilterSupport();
			filter.enableType("CmdNotification");
			adminClient.addNotificationListener(CommandUtility.getRemoteCmdMgrMbean(adminClient), listener, filter, handback);
		} catch (Exception e) {
			throw new CommandException(e);
		}  
		if (tc.isEntryEnabled())
            Tr.exit(tc, "setupListener");
	}
	
    /**
     * Uses the enclosing command's adminClient, downloadFiles and session, so it only works for
     * the ClientTaskCommand that created it.
     */
    public class ClientTaskCmdNotificationListener extends AbstractAdminCommand.CmdNotificationListener {
    	
    	public ClientTaskCmdNotificationListener(long sessionID) {
    		super();
    		if (tc.isEntryEnabled())
                Tr.entry(tc, "ClientCmdNotificationListener");
    		// Stores the id in the inherited session field of the base listener.
    		session = sessionID;
    		if (tc.isEntryEnabled())
                Tr.exit(tc, "ClientCmdNotificationListener");
    	}
    	
		public void removeListener() throws Exception {
			adminClient.removeNotificationListener(CommandUtility.getRemoteCmdMgrMbean(adminClient),
                    this);
		}
		
		/**
		 * Ignores notifications whose user data is not a CommandNotification, or whose session
		 * differs from this command's. On "Completed", downloads pending files if the run
		 * succeeded, stores the result and unregisters. Every matching notification, whatever its
		 * status, is then passed to cnh.
		 */
		public void handleNotification(Notification not, Object handback) {
			if (tc.isEntryEnabled())
                Tr.entry(tc, "handleNotification", new Object[] { not, handback });
			
			Object userData = not.getUserData();
			if (userData instanceof CommandNotification) {
	            CommandNotification cmdNot = (CommandNotification) userData;
	            if (tc.isDebugEnabled())
	                Tr.debug(tc, "Command name is "+cmdNot.getCmdName()+
						", "+
						"Command status is "+cmdNot.getCmdStatus()+
						 ", "+
						 "Command message is "+cmdNot.getMessage()+
						 ", "+
						 "session id is "+cmdNot.getSessionID());
							
				// Matches against the enclosing command's session rather than this listener's own
				// session field.
				if (cmdNot.getSessionID() == asyncCmdSession.getSessionId()) {
					if (tc.isDebugEnabled())
		                Tr.debug(tc, "Command status is "+cmdNot.getCmdStatus());
					if (cmdNot.getCmdStatus().equals("Completed")) {										
						if (tc.isDebugEnabled())
			                Tr.debug(tc, "Command completed.  Result is "+cmdNot.getResult().getResult());
						complete = true;
						if ( cmdNot.getResult().isSuccessful() ) {
							try {
							CommandUtility.downloadFiles(adminClient, downloadFiles);
							}catch (Exception e) {
								// A download failure is attached to the result only when it is a
								// CommandResultImpl; otherwise it is dropped and the result still
								// reads as successful.
								if (cmdNot.getResult() instanceof CommandResultImpl)
									((CommandResultImpl)cmdNot.getResult()).setException(e);
							}	
						}
						// The result is stored whether or not the run succeeded, so waiting
						// callers see failures too.
						setCommandResult(cmdNot.getResult());
							try {
							removeListener();
							} 
	        				catch (Exception e) {			  			      
								if (tc.isDebugEnabled())
	        	    				Tr.debug(tc, "unexpected exception", e);
								// A failure to unregister is only logged, so completion handling
								// continues and the notification is still forwarded.
								FFDCFilter.processException(e, "com.ibm.websphere.management.cmdframework.CmdNotificationListener", "134");   		
			        		}
					}
					// Forwarded after the completion handling, so the handler already sees the
					// stored result and complete set.
					cnh.handleCmdNotification(cmdNot);
					if (tc.isDebugEnabled())
	                	Tr.debug(tc, "Command notified");				
				}
			} else {
				if (tc.isDebugEnabled())
	                Tr.debug(tc, "received irrelevant event", userData);
			}
			
			if (tc.isEntryEnabled())
                Tr.exit(tc, "handleNotification");
		}
    }
	
}
