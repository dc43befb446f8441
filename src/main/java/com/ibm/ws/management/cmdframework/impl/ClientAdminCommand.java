/*
 * Runs an admin command on a remote command manager MBean through an AdminClient, either
 * synchronously or within an asynchronous task session. execute sends the serialized command data
 * and stores whatever result comes back, while getCommandSession and setupListener fetch the
 * remote session and register a notification listener for it. The outer command and its inner
 * listener share the session, the download-file map and the result, so execute must fill the
 * download map before an asynchronous completion notification arrives. For synchronous runs, files
 * are downloaded in execute; for asynchronous runs, the listener downloads them when completion is
 * notified.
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
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.CmdNotificationHandler;
import com.ibm.websphere.management.cmdframework.provider.CommandNotification;
import com.ibm.websphere.management.cmdframework.provider.CommandResultImpl;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.HashMap;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;

public class ClientAdminCommand extends AbstractAdminCommand {
	private CmdNotificationHandler cnh;
	/**
	 * Taken from the command manager's provider helper when the object is created; every remote
	 * invoke, listener registration and file transfer in this class goes through this client.
	 */
	private AdminClient adminClient = CommandMgr.getCommandMgr().getCommandProviderHelper().getAdminClient();
    /**
     * Filled by execute before the remote call and read again by the listener when an asynchronous
     * run completes.
     */
    private HashMap downloadFiles = null; 
	
	private static TraceComponent tc = Tr.register(ClientAdminCommand.class, "ClientAdminCommand", "com.ibm.ws.management.cmdframework.impl");
	public ClientAdminCommand(CommandMetadata cmdData) throws CommandNotFoundException{
		super(cmdData);
	}
	
	/**
	 * Never throws: any failure from validation, file handling or the remote invoke is wrapped in
	 * a CommandResultImpl and stored as the command result.
	 */
	public void execute() {
		if (tc.isEntryEnabled())
		    Tr.entry(tc, "execute");
		try {
			validate();
			EObjectSerializer eos = new EObjectSerializer();
			CommandResult cr = null;
			
			if(tc.isDebugEnabled())
		        Tr.debug(tc, "CommandData sending is " + getCommandData());
			
			// Both file helpers run before the command data is placed in the serializer, so the
			// data sent reflects the command as it stands after they run.
			CommandUtility.handleUploadFileParamsBeforeExecute(this, adminClient);
			downloadFiles = CommandUtility.handleDownloadFileParamsBeforeExecute(this, adminClient);
			
			eos.setEObjectValue(getCommandData());
			
			// With no session, the remote "execute" operation is called and returns the final
			// result; with a session, "executeAsync" is called with the session and the serialized
			// data.
			if(asyncCmdSession==null){
				cr = (CommandResult)(adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient),  "execute",
					  new Object[]{eos}, new String[]{"com.ibm.ws.management.cmdframework.impl.EObjectSerializer"} ));
			} else {
				cr = (CommandResult)(adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient),  "executeAsync",
					  new Object[]{asyncCmdSession, eos}, new String[]{"com.ibm.ws.management.cmdframework.impl.TaskCommandSession", "com.ibm.ws.management.cmdframework.impl.EObjectSerializer"}));
			}
	//download files if neccessary
			if (cr != null && cr.isSuccessful() && !isAsyncCommand()) {
				// Only synchronous successful runs download here; an asynchronous run downloads in
				// the listener once the "Completed" notification arrives.
				CommandUtility.downloadFiles(adminClient, downloadFiles);
			}
			setCommandResult(cr);
		} catch (Exception ex) {
			CommandResultImpl cri = new CommandResultImpl();
			cri.setException(ex);
			setCommandResult(cri);
			if(tc.isDebugEnabled())
		        Tr.debug(tc, "caught exception", ex);
		}
		if (tc.isEntryEnabled())
		    Tr.exit(tc, "execute");
	}
	public void execute(CommandHistory ch) {
		if(tc.isEntryEnabled())
		    Tr.entry(tc, "execute", ch);
		// The command data is recorded in the history before running, so it is recorded even when
		// the run fails.
		ch.add(getCommandData());
		execute();
		if(tc.isEntryEnabled())
		    Tr.exit(tc, "execute");
	}
	
	
	public TaskCommandSession getCommandSession(){
		if(tc.isEntryEnabled())
		    Tr.entry(tc, "getCommandSession");
		// The session is fetched lazily by command name. If the remote call fails, the exception
		// is only traced and null is returned, and the next call tries again.
		if(asyncCmdSession==null){
			try{
				asyncCmdSession = (TaskCommandSession)(adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient),  "getCmdSession",
					  new Object[]{getName()}, new String[]{"java.lang.String"} ));
			} catch (Exception ex) {
				if(tc.isDebugEnabled())
			        Tr.debug(tc, "caught exception", ex);
			}
		}
		if(tc.isEntryEnabled())
		    Tr.exit(tc, "getCommandSession", asyncCmdSession);
		return asyncCmdSession;
	}
	protected void setupListener(Object handback) throws CommandException{
		if(tc.isEntryEnabled())
			Tr.entry(tc, "setupListener", handback);
		try {
			//get command session
			ClientCmdNotificationListener cnl = new ClientCmdNotificationListener(getCommandSession().getSessionId());
			// Only notifications of type "CmdNotification" reach the listener, and the handback is
			// passed back to it with each one.
			NotificationFilterSupport filter = new NotificationFilterSupport();
			filter.enableType("CmdNotification");
			adminClient.addNotificationListener( CommandUtility.getRemoteCmdMgrMbean(adminClient), cnl, filter, handback );
		} catch (Exception e) {
			// Without a session or a listener no notification would ever arrive: the caller is told.
			throw new CommandException(e);
		}
		if(tc.isEntryEnabled())
		    Tr.exit(tc, "setupListener");
	}
	
	/**
	 * Listens for notifications tied to one remote session id and turns the completion
	 * notification into this command's result.
	 */
	public class ClientCmdNotificationListener extends AbstractAdminCommand.CmdNotificationListener{
		public ClientCmdNotificationListener(long sessionID){
			super();
			if(tc.isEntryEnabled())
			    Tr.entry(tc, "ClientCmdNotificationListener");
			session = sessionID;
			if(tc.isEntryEnabled())
			    Tr.exit(tc, "ClientCmdNotificationListener");
		}
		public void removeListener() throws Exception{
			adminClient.removeNotificationListener( CommandUtility.getRemoteCmdMgrMbean(adminClient), this );
		}
		public void handleNotification(Notification notification, Object handback) {
			if(tc.isEntryEnabled())
				Tr.entry(tc, "handleNotification", new Object[]{notification, handback});
			
			Object userData = notification.getUserData();
			
			if ((userData instanceof CommandNotification)) {
				CommandNotification commandNotification = (CommandNotification) userData;
				
				if(tc.isDebugEnabled())
			        Tr.debug(tc, "Command name is " + commandNotification.getCmdName()+ ", Command status is " + commandNotification.getCmdStatus()+ ", Command message is " + commandNotification.getMessage()+ ", session id is " + commandNotification.getSessionID());
				
				// Notifications from other sessions are ignored, because they all arrive from the
				// same remote MBean.
				if(commandNotification.getSessionID()==asyncCmdSession.getSessionId()){
					
					if(tc.isDebugEnabled())
				        Tr.debug(tc, "Command status is " + commandNotification.getCmdStatus());
					
					// Only a "Completed" status sets the result. Other statuses are just forwarded
					// below.
					if(commandNotification.getCmdStatus().equals("Completed")){
						if(tc.isDebugEnabled())
					        Tr.debug(tc, "Command completed.  Result is " + commandNotification.getResult().getResult());
						complete = true;
						if(commandNotification.getResult().isSuccessful()){
							try{
								// A download failure does not replace the remote result; it is
								// attached to the result when that result is a CommandResultImpl.
								CommandUtility.downloadFiles(adminClient, downloadFiles);
							}catch (Exception e){
								if(commandNotification.getResult() instanceof CommandResultImpl)
									((CommandResultImpl)commandNotification.getResult()).setException(e);
							}
						}
						setCommandResult(commandNotification.getResult());
						try {
							// The listener removes itself after completion, so no later
							// notification from the MBean reaches this command. A removal failure
							// is traced and recorded but does not undo the stored result.
							removeListener();
						} catch (Exception e) {
							if(tc.isDebugEnabled())
						        Tr.debug(tc, "unexpected exception", e);
							FFDCFilter.processException(
					    			 e, "com.ibm.websphere.management.cmdframework.CmdNotificationListener", "134");
						}
					}
					// Each notification for this session is forwarded, whether or not it is the
					// completion one.
					cnh.handleCmdNotification(commandNotification);
					if(tc.isDebugEnabled())
				        Tr.debug(tc, "Command notified");
				}
			} else {
				if(tc.isDebugEnabled())
			        Tr.debug(tc, "received irrelevant event", userData);
			}
			if(tc.isEntryEnabled())
			    Tr.exit(tc, "handleNotification");
		}
	}
	
}
