/*
 * Runs a task command from a client JVM by forwarding each operation over an AdminClient
 * connection to the remote command manager MBean, then copying the serialized results back into
 * the local command state. contructSteps must run first, because it sets adminClient and
 * asyncCmdSession, and every later remote call and the notification listener use them to address
 * the server-side session. Task data travels as EObjectSerializer payloads, and returned metadata
 * and step data are applied locally through resetCommandMetadata, resetCommandData and
 * CommandMetadataMgr. For synchronous commands, execute handles file upload and download around
 * the remote call. For asynchronous ones, processTaskParameters prepares the files, and the nested
 * listener downloads them and stores the result when a "Completed" notification arrives for this
 * session.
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
* Instances of this class represent a remote command which is defined with
* command tasks.
*/

public class ClientTaskCommand extends AbstractTaskCommand{
    private static TraceComponent tc = Tr.register(ClientTaskCommand.class, "ClientTaskCommand", "com.ibm.ws.management.cmdframework.impl");
    /**
     * Connection used for every remote invoke and listener registration; it is null until
     * contructSteps assigns it from the command provider helper.
     */
    private  AdminClient adminClient; 
    /**
     * Reused serialized payload of the task command data, created lazily by processTaskParameters
     * or execute; for asynchronous commands, execute sends whatever processTaskParameters last
     * stored in it.
     */
    private EObjectSerializer eObjCmdData;
    /**
     * Map returned by handleDownloadFileParamsBeforeExecute; it is used after a successful run,
     * either in execute for synchronous commands or in the listener on completion for asynchronous
     * ones.
     */
    private HashMap downloadFiles = null;
	
    public ClientTaskCommand(TaskCommandMetadata metaData)
	throws CommandNotFoundException, CommandException, ConnectorException {
	super(metaData);
    }
	
    /**
     *  This method can only be called when a command is executed. 
	 * @return the command session 
	 */
    public TaskCommandSession getCommandSession(){
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "getCommandSession");
	
	if (tc.isEntryEnabled())
	    Tr.exit(tc, "getCommandSession", asyncCmdSession );
	return asyncCmdSession ;
    }

    /**
     * Registers a listener with the remote command manager MBean so that
     * command notifications for this command session are forwarded to
     * this client command.
     */
    protected void setupListener(Object cmd) throws CommandException{
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "setupListener", cmd);
	
	try{
	    // The listener is keyed to the current session id, so getCommandSession must already be
	    // non-null here; otherwise the NullPointerException is wrapped as a CommandException
	    // below.
	    ClientTaskCmdNotificationListener listener = 
		    new ClientTaskCmdNotificationListener( getCommandSession().getSessionId());
	    NotificationFilterSupport filter = new NotificationFilterSupport();
	    // Only notifications of type "CmdNotification" reach the listener; all others are filtered
	    // out before handleNotification.
	    filter.enableType("CmdNotification");
	    // The cmd argument is handed back to handleNotification. If registration fails, the caller
	    // gets the failure, as this command would get no notifications.
	    adminClient.addNotificationListener(CommandUtility.getRemoteCmdMgrMbean(adminClient), listener, filter, cmd);
	}
	catch(Exception e){
	    throw new CommandException(e);
	}
	if (tc.isEntryEnabled())
	    Tr.exit(tc, "setupListener");
    }
	
    /**
     * Receives command notifications from the remote command manager MBean, forwards those for
     * this command's session to local listeners, and finishes the command when the session reports
     * completion.
     */
    public class ClientTaskCmdNotificationListener extends AbstractAdminCommand.CmdNotificationListener{
	public ClientTaskCmdNotificationListener(long sessionID){
	    // Binds the base listener to the enclosing command instance.
	    super(ClientTaskCommand.this);
	    if (tc.isEntryEnabled())
		Tr.entry(tc, "ClientCmdNotificationListener");
	    this.session = sessionID;
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "ClientCmdNotificationListener");
	}
		
	public void removeListener()  throws Exception{
	    // Unregisters from the same MBean it was added to in setupListener; called once the
	    // command completes.
	    adminClient.removeNotificationListener(CommandUtility.getRemoteCmdMgrMbean(adminClient), this);
	}
	// handle notification when command status change
	public void handleNotification(Notification notification, Object handback){
	    if (tc.isEntryEnabled())
		Tr.entry(tc, "handleNotification", new Object[]{notification, handback});
			
	    Object userData = notification.getUserData();
	    // Any other user data, including null, is only traced and ignored.
	    if ( userData instanceof CommandNotification) {
		CommandNotification cmdNotification = (CommandNotification) userData;
		if (tc.isDebugEnabled())
		    Tr.debug(tc, "Command name is " + cmdNotification.getCmdName()
			+ ", Command status is " + cmdNotification.getCmdStatus()
			+ ", Command message is " + cmdNotification.getMessage() + ", session id is " + 
			cmdNotification.getSessionID());
						
		// Notifications from other sessions on the same MBean are dropped here; the match uses the
		// enclosing command's current session id, not the id passed to the constructor.
		if (cmdNotification.getSessionID() == asyncCmdSession.getSessionId()){
		    if(tc.isDebugEnabled())
			Tr.debug(tc, "Command status is " + cmdNotification.getCmdStatus());
		    //set the completion to be true if the command status is completed
		    if (cmdNotification.getCmdStatus().equals("Completed")){
			if(tc.isDebugEnabled())
			    Tr.debug(tc, "Command completed.  Result is " + cmdNotification.getResult().getResult());
				
			//download the files if requested
			complete = true;
			// Files are fetched only for a successful result; a download failure is attached to
			// the result when it is a CommandResultImpl and is otherwise dropped, and the result
			// is still stored below.
			if(cmdNotification.getResult().isSuccessful()){
			    try{
				CommandUtility.downloadFiles(adminClient, downloadFiles);
			    }                           							
			    catch(Exception e){
				if(cmdNotification.getResult() instanceof CommandResultImpl)
				    ((CommandResultImpl)cmdNotification.getResult()).setException(e);
			    }
			}
			setCommandResult(cmdNotification.getResult());
						
			try{
			    // Completion ends the need for further notifications; a failure to unregister is
			    // logged and does not stop the notification from being forwarded.
			    removeListener();
			}
			catch(java.lang.Exception re)
			{
			    if (tc.isDebugEnabled())
				Tr.debug(tc, "unexpected exception", re);
			    FFDCFilter.processException(re, "com.ibm.websphere.management.cmdframework.CmdNotificationListener", "134");				
			}
		    }
		    // Every notification for this session is forwarded, whether or not its status is
		    // Completed.
		    cnh.handleCmdNotification(cmdNotification);//notify local listeners
		    if(tc.isDebugEnabled())
			Tr.debug(tc, "Command notified");
		}
	    }
	    else {
		if(tc.isDebugEnabled())
		    Tr.debug(tc, "received irrelevant event", userData);
	    }
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "handleNotification");	
	}
    }
	
    /**
     * Construct the command steps.
     * This method should only be called whenever the user tries to open a session
     * and access and see the details of an existing session.  This method will
     * call remote method within the same command session instance inside the 
     * application server to fetch the command steps information.
     * @throws CommandNotFoundException if the command is
     *         not defined in a <code>CommandMgr</code> or cannot be constructed.  
     */
    protected void contructSteps() throws CommandNotFoundException{
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "contructSteps", getName());
	// Must be assigned before any other remote method in this class runs, since they all use this
	// connection.
	adminClient = CommandMgr.getCommandMgr().getCommandProviderHelper().getAdminClient();
			
	if(tc.isDebugEnabled())Tr.debug(tc,"\nadminclient is "+adminClient+"\n");
	
	try
	{			
	    String cmdName = getName();
	    Object params[] = { cmdName};
	    String signatures[] = { "java.lang.String" };
				
	    Object result = adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "contructSteps", params, signatures);				
	    ArrayList list = (ArrayList)result;
				
	    // A null list means the server does not know the command.
	    if( list == null)
		throw new CommandNotFoundException(cmdName );
							
	    asyncCmdSession = (TaskCommandSession)list.get(0);
			
	    EObjectSerializer eSer = (EObjectSerializer)list.get(1);
	    TaskCommandData tcd = (TaskCommandData)eSer.getEObjectValue();
			
	    if(tc.isDebugEnabled())
		Tr.debug(tc, "Command Session received is  " + asyncCmdSession.getSessionId());
				
	    resetCommandData(tcd);
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "contructSteps");
	}
	catch(Exception e)
	{
	    // Any failure, including the null-list case above, is recorded as a failed command result
	    // and rethrown as a CommandNotFoundException naming only the command; the original
	    // exception is not attached as its cause.
	    CommandResultImpl result = new CommandResultImpl();
	    result.setException(e);
	    setCommandResult(result);
			
	    if(tc.isDebugEnabled())
		Tr.debug(tc,"Exception creating command ",e);
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "contructSteps");
			
	    throw new CommandNotFoundException(getName());
	}
		
		
    }
	
    /**
     * Asks the server for the named step through getCurrentStepInList with option 3, sending the
     * whole task data, then copies the returned step data into the local step of the same name
     * from super.getCommandStep.
     */
    public CommandStep getCommandStep(String stepName) throws CommandNotFoundException{
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "getCommandStep", new Object[]{stepName, this});
	Object result = null;
	try{				
	    //reset the step to contain the step name and data
	    Integer i = new Integer(3);
			
	    EObjectSerializer ober = new EObjectSerializer();
	    ober.setEObjectValue(getTaskCommandData());
			
	    Object[] params = new Object[]{asyncCmdSession, ober, i, stepName};
	    String[] sigs = new String[]{"com.ibm.ws.management.cmdframework.impl.TaskCommandSession","com.ibm.ws.management.cmdframework.impl.EObjectSerializer",
		"java.lang.Integer", "java.lang.String"};
			
	    result = adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "getCurrentStepInList", params, sigs);
				
	    ArrayList list = (ArrayList)result;
			
	    // Only index 1 of the returned list, the step data, is used here.
	    EObjectSerializer seri = (EObjectSerializer)list.get(1);
			
	    // This exception is caught below like any other and rewrapped, so callers get a
	    // CommandNotFoundException whose cause is this one.
	    if(seri.getEObjectValue() == null)
		throw new CommandNotFoundException(getName(), stepName + ", eObjectValue = null");
			
	    CommandStepData cmdData = (CommandStepData)seri.getEObjectValue();
			
	    // The step must already exist locally; unlike getCurrentStep, this method adds no new step
	    // when it is missing.
	    AbstractCommandStep step = (AbstractCommandStep)super.getCommandStep(stepName);
	    step.resetCommandData(cmdData);
			
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "getCommandStep", step);
	    return step;

	} catch(Exception e){
	    FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.impl.ClientTaskCommand", "96", this);
	    if(tc.isDebugEnabled())
		Tr.error(tc, "getCommandStep, Exception caught " + e);
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "getCommandStep");
	    CommandNotFoundException ece = new CommandNotFoundException(getName(), stepName);
	    ece.initCause(e);
	    throw ece;
	}
    }
	
	
    /**
     * Sends the current task data to the remote processTaskParameters operation and adopts the
     * metadata (list index 0) and data (index 1) it returns. Errors are stored as a failed command
     * result rather than thrown.
     */
    public void processTaskParameters(){
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "processTaskParameters", getName());
	try{
	    if(eObjCmdData == null)
		eObjCmdData = new EObjectSerializer();
	    // Asynchronous commands prepare file transfers here, because execute skips that step for
	    // them; the download map is kept for the listener.
	    if(isAsyncCommand()) {
		//handle upload files
		CommandUtility.handleUploadFileParamsBeforeExecute(this, adminClient);
		downloadFiles = CommandUtility.handleDownloadFileParamsBeforeExecute(this, adminClient);
		eObjCmdData.setEObjectValue(getTaskCommandData());
	    }
	    if(tc.isDebugEnabled()){
		Tr.debug(tc, "CommandData sending is " + getCommandData() + " session id is asyncCmdSession.getSessionId()");
	    }
			
	    eObjCmdData.setEObjectValue(getTaskCommandData());
				
	    Object[] params = new Object[]{asyncCmdSession, eObjCmdData};
	    String[] sigs = new String[]{"com.ibm.ws.management.cmdframework.impl.TaskCommandSession","com.ibm.ws.management.cmdframework.impl.EObjectSerializer"};
			
	    Object result = adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "processTaskParameters", params, sigs);
	    ArrayList list = (ArrayList)result;
			
	    EObjectSerializer eobSerCmdMeta = (EObjectSerializer)list.get(0);
	    EObjectSerializer eobSerTcd = (EObjectSerializer)list.get(1);
			
	    TaskCommandMetadata cmdMeta = (TaskCommandMetadata)eobSerCmdMeta.getEObjectValue();
	    TaskCommandData cmdData = (TaskCommandData)eobSerTcd.getEObjectValue();
			
			
	    // The returned metadata is registered with CommandMetadataMgr as a one-element list, then
	    // this command's metadata and data are reset from the server's copies.
	    ArrayList cmdsList = new ArrayList(0);
	    cmdsList.add(cmdMeta);
	    CommandMetadataMgr.getInstance().registerCommandMetadataRemote(cmdsList);
			
	    resetCommandMetadata(cmdMeta);
	    resetCommandData(cmdData);
			
	}catch(Exception e){
	    CommandResultImpl result = new CommandResultImpl();
	    result.setException(e);
	    setCommandResult(result);
	    e.printStackTrace();
	}finally{
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "processTaskParameters");
	}
    }
	
    /**
     * Runs the command on the server session and stores the CommandResult. No exception escapes,
     * since any failure becomes a result holding the exception.
     */
    public void execute(){
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "execute", getName());
				
	try{
	    if(eObjCmdData == null)
		eObjCmdData = new EObjectSerializer();
	    if(tc.isDebugEnabled()){
		Tr.debug(tc, "CommandData sending is " + getCommandData());
	    }
	    // Synchronous commands upload files and prepare downloads here and serialize fresh data;
	    // asynchronous ones send the payload last stored by processTaskParameters.
	    if(!isAsyncCommand()){
		//handle upload files
		CommandUtility.handleUploadFileParamsBeforeExecute(this, adminClient);
		downloadFiles = CommandUtility.handleDownloadFileParamsBeforeExecute(this, adminClient);
		eObjCmdData.setEObjectValue(getTaskCommandData());
	    }
			
	    Object[] params = new Object[]{asyncCmdSession, eObjCmdData};
	    String[] sigs = new String[]{"com.ibm.ws.management.cmdframework.impl.TaskCommandSession","com.ibm.ws.management.cmdframework.impl.EObjectSerializer"};
			
	    Object result = adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "execute", params, sigs);
	    CommandResult cret = (CommandResult)result;
			
	    //if unsuccessfull we certainly don't want to attempt the file transfer
	    if(!cret.isSuccessful() || isAsyncCommand()){
		// For asynchronous commands the returned result is stored as is, and downloads wait for
		// the Completed notification handled by the listener.
		setCommandResult(cret);
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "execute");
	    }
	    else{
		//download the files requested
		CommandUtility.downloadFiles(adminClient, downloadFiles);
								
		// The result is stored only after the download; if the download throws, the catch below
		// stores a failed result instead.
		setCommandResult(cret);
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "execute");
	    }
				
	}catch(Exception e){
	    CommandResultImpl result = new CommandResultImpl();
	    result.setException(e);
	    setCommandResult(result);
	    e.printStackTrace();
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "execute");
	}
    }
	
    /**
     * Get the step matching the given step index.<p>
     * For the asynchronous command execution, the command execution
     * will be done on the application server side, since the client from one JVM 
     * connects to the application server on another JVM,  it is important to 
     * have the current index rightly tracked on the running task command
     * instance on the application server side.<p>
     * @see #getCurrentStepIndex()
     */
    public CommandStep getCurrentStep(int by_option, String stepName){
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "getCurrentStep", getName());
		
	    // Computed locally first; this is also what is returned if any remote step below fails.
	    AbstractCommandStep step = (AbstractCommandStep)super.getCurrentStep(by_option, stepName);
				
	    
	    try{
	    Integer i = new Integer(by_option);
	    EObjectSerializer seri = new EObjectSerializer();
	    if(step != null){
		seri.setEObjectValue(CommandUtility.clone(step.getCommandStepData()));
	    }
	    else{
		seri.setEObjectValue(getTaskCommandData());
	    }
			
	    Object[] params = new Object[]{asyncCmdSession, seri, i, stepName};
	    String[] sigs = new String[]{"com.ibm.ws.management.cmdframework.impl.TaskCommandSession","com.ibm.ws.management.cmdframework.impl.EObjectSerializer",
		"java.lang.Integer", "java.lang.String"};
			
	    Object result = adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), "getCurrentStepInList", params, sigs);
	    ArrayList list = (ArrayList)result;
	    EObjectSerializer eSerTaskMeta = (EObjectSerializer)list.get(0); 
	    EObjectSerializer eSerStepData = (EObjectSerializer)list.get(1); 
	    int index = ((Integer)list.get(2)).intValue();
				
				
	    // When the server sends no step data, null is returned and the current index is left
	    // unchanged.
	    if(eSerStepData.getEObjectValue() == null){
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "getCurrentStep", null);
		return null;
	    }
	    TaskCommandMetadata cmdMeta = (TaskCommandMetadata)eSerTaskMeta.getEObjectValue();
	    CommandStepData stepData = (CommandStepData)eSerStepData.getEObjectValue();
				
	    if (tc.isEntryEnabled())
		Tr.debug(tc, "Returned TaskMeta Data is " + cmdMeta);
	    if (tc.isEntryEnabled())
		Tr.debug(tc, "Returned Step Data " + stepData);
	    if (tc.isEntryEnabled())
		Tr.debug(tc, "Returned Step index " + index);
	    boolean bEnabled = true;
	    AbstractCommandStep newStep;
			
	    // An existing step takes the server's data but keeps a local disabled flag: if it was
	    // disabled before, it stays disabled even when the server reports it enabled.
	    try{
		//the step exist
		newStep = (AbstractCommandStep)super.getCommandStep(stepData.getName());
		bEnabled = newStep.getCommandStepData().isEnabled();
		newStep.resetCommandData(stepData);
		if(!bEnabled)
		    newStep.getCommandStepData().setEnabled(false);
	    }catch(CommandNotFoundException e){
		//the step does not exist, add new step we need to move the index to next step
		if(tc.isEntryEnabled())Tr.debug(tc, "Add new step not exist in the previous task before.");
		// A step unknown locally is added. The server's metadata is registered and adopted first,
		// then the step is inserted at the returned index and fetched through this class's
		// getCommandStep, which makes another remote call.
		ArrayList cmdsList = new ArrayList(0);
		cmdsList.add(cmdMeta);
		CommandMetadataMgr.getInstance().registerCommandMetadataRemote(cmdsList);
		resetCommandMetadata(cmdMeta);
				
		//add new step
		this.addNewStep(cmdMeta, stepData, index);
				
		//fetch the newly added step
		newStep = (AbstractCommandStep)this.getCommandStep(stepData.getName());
	    }
	    switch(by_option){
	    case 0:
		setCurrentStepIndex(index);
		break;
	    case 1:
		setCurrentStepIndex(index + 2);
		break;
	    default:
		break;
	    }
	    if(tc.isEntryEnabled())
		Tr.debug(tc, "getCurrentStepIndex is " + getCurrentStepIndex());
	    // A current index of 0 after the update is reported as no step.
	    if(getCurrentStepIndex() == 0){
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "getCurrentStep", null);
		return null;		
	    }
	    if (tc.isEntryEnabled())
		Tr.exit(tc, "getCurrentStep", newStep.getName());
			
	    return newStep;
        }catch(Exception e){
	    if (tc.isEntryEnabled())
		Tr.debug(tc, "getCurrentStep returned exception", e);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCurrentStep", step);
            return step;
        }
    }
	
    /**
     * The command data is added to the history before running, and since execute does not throw,
     * the entry stays even when execution fails.
     */
    public void execute(CommandHistory history){
	history.add(this.getCommandData());
	execute();
    }
}
