/*
 * Stand-in for the command framework's base of admin commands. The command data (name and
 * parameter object) is made from the metadata; commands read their parameters (getParameter),
 * validate() rejects an unset required parameter, and execute() runs executeCommand(), whose
 * value or exception becomes the CommandResult. A command whose session was taken (getCommandSession, on
 * the server) or that is run by executeAsync runs in the background and ends with a "Completed"
 * CommandNotification. Client commands override execute, getCommandSession and setupListener;
 * their executeAsync marks the session async, which makes the server's command run in the
 * background too. cleanupUploadedFiles deletes the server's copies of uploaded files.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.cmdframework.commanddata.CommandData;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataFactory;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.ParameterMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.ws.management.cmdframework.impl.CommandMetadataMgr;
import com.ibm.ws.management.cmdframework.impl.CommandUtility;
import com.ibm.ws.management.cmdframework.impl.ServerCommandMgr;
import com.ibm.ws.management.cmdframework.impl.TaskCommandSession;

import java.io.File;
import java.util.Iterator;

import javax.management.NotificationListener;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class AbstractAdminCommand {
    CommandMetadata metadata;
    private CommandData commandData;
    private CommandResult commandResult;
    private CmdNotificationHandler handler;
    private boolean async;
    protected TaskCommandSession asyncCmdSession;

    public AbstractAdminCommand(CommandMetadata metadata) throws CommandNotFoundException {
        this.metadata = metadata;
        CommandDataFactory factory = CommandDataFactory.eINSTANCE;
        commandData = metadata instanceof TaskCommandMetadata ? factory.createTaskCommandData() : factory.createCommandData();
        commandData.setName(metadata.getName());
        commandData.setParams(CommandMetadataMgr.getInstance().createParamDataEObject(metadata.getName()));
    }

    public String getName() {
        return metadata.getName();
    }

    public CommandMetadata getCommandMetadata() {
        return metadata;
    }

    public CommandData getCommandData() {
        return commandData;
    }

    public void resetCommandData(CommandData commandData) {
        this.commandData = commandData;
    }

    static EStructuralFeature feature(EObject params, String name) {
        return params.eClass().getEStructuralFeature(name);
    }

    public Object getParameter(String name) {
        return commandData.getParams().eGet(feature(commandData.getParams(), name));
    }

    public void validate() throws CommandException {
        for (Iterator i = metadata.getParameters().iterator(); i.hasNext();) {
            ParameterMetadata param = (ParameterMetadata) i.next();
            if (param.isRequired() && !commandData.getParams().eIsSet(feature(commandData.getParams(), param.getName())))
                throw new CommandException("Required parameter " + param.getName() + " of " + getName() + " is not set");
        }
    }

    /** The command's work; its value is the result. */
    protected Object executeCommand() throws Exception {
        return null;
    }

    private void perform() {
        CommandResultImpl result = new CommandResultImpl();
        try {
            validate();
            result.setResult(executeCommand());
        } catch (Exception e) {
            result.setException(e);
        }
        commandResult = result;
    }

    public void execute() {
        if (!isAsyncCommand()) {
            perform();
            return;
        }
        final TaskCommandSession session = getCommandSession();
        new Thread(getName()) {
            public void run() {
                perform();
                cleanupUploadedFiles();
                CommandNotification n = new CommandNotification(metadata.getName(), "Completed",
                        metadata.getName() + " completed", session.getSessionId(), commandResult);
                if (handler != null)
                    handler.handleCmdNotification(n);
                ServerCommandMgr mgr = (ServerCommandMgr) CommandMgr.getCommandMgr();
                mgr.getTaskCommandSessionMgr().removeTaskCommand(session);
                mgr.getRemoteCommandMgr().sendCmdNotification("CmdNotification", n);
            }
        }.start();
    }

    /** Runs the command in the background; the handler hears its notifications. */
    public void executeAsync(CmdNotificationHandler handler) throws CommandException {
        this.handler = handler;
        async = true;
        setupListener(this);
        if (asyncCmdSession != null)
            asyncCmdSession.setAsync(true);
        if (this instanceof AbstractTaskCommand)
            ((AbstractTaskCommand) this).processTaskParameters(); // an async task sends its data here
        execute();
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }

    public void setCommandResult(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    public boolean isAsyncCommand() {
        return async;
    }

    /** A session of the server's session manager; the command then runs in the background. */
    public TaskCommandSession getCommandSession() {
        if (asyncCmdSession == null)
            asyncCmdSession = ((ServerCommandMgr) CommandMgr.getCommandMgr()).getTaskCommandSessionMgr().createTaskCommandSession(this);
        async = true;
        return asyncCmdSession;
    }

    /** Where a client command registers the listener for its notifications; it fails if it cannot. */
    protected void setupListener(Object handback) throws CommandException {
    }

    /** Runs the command in the background under a session a client marked async; result empty till then. */
    public void setAsyncSession(TaskCommandSession session) {
        asyncCmdSession = session;
        async = true;
        commandResult = new CommandResultImpl();
    }

    public void cleanupUploadedFiles() {
        for (Iterator i = CommandUtility.getFileParams(this, true).iterator(); i.hasNext();)
            new File((String) ((Object[]) i.next())[2]).delete();
    }

    public abstract class CmdNotificationListener implements NotificationListener {
        protected long session;
        protected CmdNotificationHandler cnh = handler;
        protected boolean complete;
    }
}
