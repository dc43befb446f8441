package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandLoadException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.cmdframework.commanddata.CommandData;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commanddata.TaskCommandData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.AbstractTaskCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandProvider;
import com.ibm.websphere.management.exception.SessionTimeoutException;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.management.Notification;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * <p>
 * Provides the remote layer of the command framework:
 * lists commands and command groups, returns their metadata,
 * executes admin and task commands and manages the
 * task command sessions used by clients.
 */

public class RemoteCommandMgrImpl extends com.ibm.websphere.management.RuntimeCollaborator implements RemoteCommandMgr {
    private static TraceComponent tc = Tr.register(RemoteCommandMgrImpl.class, "RemoteCommandMgrImpl", "com.ibm.ws.management.cmdframework.impl");
    private static java.util.concurrent.atomic.AtomicLong messageId = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     *  <p>
     *  Creates the RemoteCommandMgrImpl.
     */
    public RemoteCommandMgrImpl() throws Exception {
        super();
        initialize();
    }

    /**
     * <p>
     * Initializes the RemoteCommandMgrImpl by obtaining the command manager.
     *
     * @exception  Exception
     *
     */

    private void initialize() throws Exception {
        // Called only for its effect, with the result unused. A failure here propagates to the
        // constructor, so no instance is created.
        CommandMgr.getCommandMgr();
    }

    /**
     * <p>
     * Returns a List of all commandgroups
     * @return ArrayList of commandgrpnames
     *
     */
    public ArrayList listCommandGroups() {
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();
        // The metadata manager's collection is copied, so changes the caller makes to the returned
        // list do not reach it.
        return new ArrayList(mdMgr.listCommandGroups());

    }

    /**
     * <p>
     * Returns a List of all commands
     * @return ArrayList of commandnames
     *
     */
    public ArrayList listAllCommands() {
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();
        return new ArrayList(mdMgr.listAllCommands());

    }

    /**
     * <p>
     * Returns a List of all commandnames given the group
     * name.
     *
     * @return ArrayList of commandnames
     *
     */
    public ArrayList listCommands(java.lang.String groupName) {
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();
        return new ArrayList(mdMgr.listCommands(groupName));

    }

    /**
     * <p>
     * Returns a List of all admin commandnames
     *
     * @return ArrayList of commandnames.
     *
     */
    public ArrayList listCommands() {
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();
        return new ArrayList(mdMgr.listCommands());

    }

    /**
     * <p>
     * Returns a cmdsession for a given TASK command
     *
     * @return  A CmdSession for the given command name.
     *
     * @exception CommandNotFoundException, CommandException
     *
     */
    public TaskCommandSession getCmdSession(java.lang.String cmdName) throws CommandNotFoundException, CommandException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCmdSession", cmdName);

        CommandMgr mgr = CommandMgr.getCommandMgr();

        AbstractAdminCommand adminCmd;
        try {
            // The created command must be an AbstractAdminCommand. A failed cast falls into the
            // general catch and becomes CommandException.
            adminCmd = (AbstractAdminCommand) mgr.createCommand(cmdName);
        }

        catch (CommandNotFoundException ec) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Unable to load command", ec);
            // Only the command name is carried in the new exception; the original one reaches the
            // trace alone.
            throw new CommandNotFoundException(cmdName);
        }

        catch (Exception ce) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Excepiton Caught", ce);

            throw new CommandException(ce);
        }

        TaskCommandSession cmdSession = adminCmd.getCommandSession();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCmdSession", cmdSession);

        return cmdSession;
    }

    /**
     * <p>
     * Executes a command.
     * @param ParamData value object, containing the name and value
     * of parameters.
     * @return  CommmandResult
     * @exception CommandNotFoundException, CommanLoadException
     *
     */
    public CommandResult executeAsync(TaskCommandSession cmdSesstion, EObjectSerializer paramData)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled()) {
            Object[] parms = new Object[2];
            parms[0] = cmdSesstion;
            parms[1] = paramData;

            Tr.entry(tc, "executeAsync", parms);
        }

        // This shares the path used by execute; the session supplies the command instead of a
        // fresh load.
        CommandResult result = adminCmdExecute(cmdSesstion, paramData);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "executeAsync");
        return result;

    }

    /**
     * <p>
     * Executes a non taskCmd.
     *
     * @param ParamData value object, containing the name and value
     * of parameters.
     * @return  CommmandResult
     * @exception CommandNotFoundException, CommanLoadException
     *
     */
    public CommandResult execute(EObjectSerializer paramData)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "execute", paramData);

        // A null session selects the fresh-load path in adminCmdExecute.
        CommandResult result = adminCmdExecute(null, paramData);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "execute", new Boolean(result.isSuccessful()).toString());
        return result;
    }

    /**
     * <p>
     * Common method to execute and executeasync
     *
     * @param ParamData value object, containing the name and value
     * of parameters.
     * @return  CommmandResult
     *
     * @exception CommandNotFoundException, CommanLoadException
     *
     */
    private CommandResult adminCmdExecute(TaskCommandSession cmdSession, EObjectSerializer paramData)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled()) {
            Object[] parms = new Object[2];
            parms[0] = cmdSession;
            parms[1] = paramData;

            Tr.entry(tc, "execute", parms);
        }

        CommandMgr mgr = CommandMgr.getCommandMgr();
        CommandData cmdData;
        try {
            String paramsDataPackageName = paramData.getName();
            // getParamDataEClass is called only for its effect, and its result is discarded. It
            // runs before getEObjectValue so that the parameter data EClass is in place when the
            // value is read back. It is skipped when the name is null or empty.
            if ((paramsDataPackageName != null) && (!paramsDataPackageName.equals("")))
                CommandMetadataMgr.getInstance().getParamDataEClass(paramsDataPackageName);

            cmdData = (CommandData) paramData.getEObjectValue();
        }

        catch (IOException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);

            throw new CommandLoadException(e);
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Command execute is " + cmdData.getName());

        AbstractAdminCommand adminCmd = null;
        // With a session, the command already held by the session is reused and its data replaced.
        // Without one (the plain execute path), a fresh command is loaded from the provider
        // registered for the command name.
        if (cmdSession != null) {
            // get admin command from session and reset command data

            TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();

            try {
                // A session timeout is reported to the caller as CommandLoadException.
                adminCmd = (AbstractAdminCommand) tcsm.getAdminCommand(cmdSession);
            } catch (SessionTimeoutException sto) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "session timedout", sto);
                throw new CommandLoadException(sto);
            }

            adminCmd.resetCommandData(cmdData);

        }

        else {

            CommandProvider cmdProvider = CommandMetadataMgr.getInstance().getCommandProvider(cmdData.getName());

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Command provider is " + cmdProvider);

            adminCmd = (AbstractAdminCommand) cmdProvider.loadCommand(cmdData);
        }

        adminCmd.execute();

        // Only synchronous commands have their uploaded files removed here; an asynchronous
        // command may still be using them after execute returns.
        if (!adminCmd.isAsyncCommand()) {
            // cleanup all files uploaded to the server.
            adminCmd.cleanupUploadedFiles();
        }

        CommandResult result = adminCmd.getCommandResult();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "execute");

        return result;
    }

    /**
     * <p>
     * Executes a task command.
     * @param ParamData value object, containing
     * the name and value of parameters.
     * A TaskCommandSession session holds 1 or more instances of Admincmds.
     *
     * @return  CommmandResult
     * Use to carry the 1/0, success/fail status as well as
     * any return information like objects or Status msgs.
     * @exception CommandNotFoundException, CommanLoadException
     *
     */
    public CommandResult execute(TaskCommandSession cmdSession, EObjectSerializer paramData)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "execute", paramData);

        // Load the task command from the command session.
        CommandMgr mgr = CommandMgr.getCommandMgr();
        // Session handling requires the command manager to be a ServerCommandMgr; any other type
        // fails this cast.
        TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();
        AbstractTaskCommand taskCmd;
        TaskCommandData cmdData;
        try {
            // Any failure here, including a timeout or a payload that is not TaskCommandData,
            // becomes CommandLoadException.
            taskCmd = (AbstractTaskCommand) tcsm.getTaskCommand(cmdSession);
            cmdData = (TaskCommandData) paramData.getEObjectValue();
        }

        catch (Exception e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);

            throw new CommandLoadException(e);
        }
        if (tc.isDebugEnabled())
            listAllStepParamsData(cmdData);

        //Update the partial command data for each step by the user according toe the context of what's being executed.
        taskCmd.resetCommandData(cmdData);

        taskCmd.execute();

        if (!taskCmd.isAsyncCommand()) {
            // cleanup all files uploaded to the server.
            taskCmd.cleanupUploadedFiles();
        }

        CommandResult result = taskCmd.getCommandResult();

        // The result is taken before the task command is removed from the session manager. The
        // removal is reached only when execute and cleanup return normally.
        tcsm.removeTaskCommand(cmdSession);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "execute");

        return result;
    }

    /**
     * <p>
     * Resets the task command of the session with the given command data, processes its
     * task parameters and returns the resulting task command metadata and data.
     *
     * @param paramData emf serializer containing TaskCommandData.
     * @return  ArrayList A list which contains a TaskCommandMetadata and TaskCommandData,
     * each in an EObjectSerializer.
     *
     * @exception CommandNotFoundException, CommanLoadException
     *
     */

    public ArrayList processTaskParameters(TaskCommandSession cmdSession, EObjectSerializer paramData) throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "processTaskParameters", paramData);

        CommandMgr mgr = CommandMgr.getCommandMgr();

        TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();
        ArrayList eObjSerializerList = new ArrayList(2);
        try {
            // Retrieve the task command from the session
            AbstractTaskCommand taskCmd = (AbstractTaskCommand) tcsm.getTaskCommand(cmdSession);
            //Reset the CommandData with user input...

            TaskCommandData cmdData = (TaskCommandData) paramData.getEObjectValue();

            taskCmd.resetCommandData(cmdData);

            // Process response to determine any dynamic step data updates.
            taskCmd.processTaskParameters();
            //Get the command data after process
            TaskCommandData updateCmdData = taskCmd.getTaskCommandData();

            // This will return the metadata for the adminTaskCommand.
            TaskCommandMetadata taskMetaData = taskCmd.getTaskCommandMetadata();

            if (tc.isDebugEnabled())
                listAllStepParamsData(updateCmdData);

            // Clients read the result by position: slot 0 holds the task metadata and slot 1 the
            // updated task data.
            eObjSerializerList.add(0, createEObjSerializer(taskMetaData));

            eObjSerializerList.add(1, createEObjSerializer(updateCmdData));

            return eObjSerializerList;
        } catch (Exception e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);

            throw new CommandLoadException(e);
        } finally {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "processTaskParameters");

        }
    }

    /**
     * This method is trace output only. Only features set on each parameter are traced with their
     * values.
     */
    public void listAllStepParamsData(TaskCommandData updateCmdData) {
        //Trace all Task command step data
        if (tc.isEntryEnabled())
            Tr.entry(tc, "listAllStepParamsData", updateCmdData);

        List stepDatas = updateCmdData.getSteps();

        if (tc.isDebugEnabled())
            Tr.debug(tc, "step data list is  ", stepDatas);

        Iterator it = stepDatas.iterator();

        while (it.hasNext()) {
            CommandStepData stepData = (CommandStepData) it.next();

            String stepName = stepData.getName();
            List paramDataList = stepData.getCmdParams();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Parameters are " + paramDataList);

            EObject paramData = null;
            for (int i = 0; i < paramDataList.size(); i++) {
                paramData = (EObject) paramDataList.get(i);

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "paraData name is", paramData);

                Iterator attributes = paramData.eClass().getEAllAttributes().iterator();
                while (attributes.hasNext()) {
                    EStructuralFeature attribute = (EStructuralFeature) attributes.next();
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "feature", attribute);

                    if (paramData.eIsSet(attribute)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "setted feature is" + attribute.getName());
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "setted feature value is" + paramData.eGet(attribute));

                    }
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "listAllStepParamsData");

    }

    /**
     * <p>
     * Provide a list of EObject of command group metadata.
     *
     * @return EobjectSerializer
     * @param groupName command group name
     * @param locale
     * @return
     * @exception CommandNotFoundException
     *
     */
    public EObjectSerializer getCommandGroupMetaInfo(String groupName, Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandGroupMetaInfo", groupName);
        try {

            CommandMgr mgr = CommandMgr.getCommandMgr();
            CommandGroupMetadata groupMetadata = mgr.getCommandGroupMetadata(groupName);
            // Translation runs only for a non-null locale that differs from the server default;
            // otherwise the default-language metadata is sent.
            if ((locale != null) && (!locale.equals(Locale.getDefault()))) {
                CommandMetadataMgr.getInstance().translate(groupMetadata, null, locale);
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandGroupMetaInfo");
            return createEObjSerializer(groupMetadata);
        }

        catch (CommandNotFoundException ce) {
            throw ce;
        }

        catch (Exception e1) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e1,
                                                        "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                        "167",
                                                        this);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught ", e1);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");
            CommandNotFoundException e2 = new CommandNotFoundException(groupName);
            e2.initCause(e1);
            throw e2;
        }
    }

    /**
     * <p>
     * Provide a list of EObject of all command group metadata.
     *
     * @return Collection of EobjectSerializer
     * @exception CommandNotFoundException
     *
     */
    public Collection getAllCommandGrpMetaInfo(Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getAllCommandGrpMetaInfo", locale);
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();

        Iterator CommandGrps = mdMgr.listCommandGroups().iterator();
        ArrayList cmdGroupMetaInfo = new ArrayList();
        // A group whose lookup or serialization fails is recorded and left out. The loop goes on,
        // so the result holds only the groups that succeeded.
        while (CommandGrps.hasNext()) {
            String CommandGroupname = (String) CommandGrps.next();
            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command Group to lookup is " + CommandGroupname);

                CommandMgr mgr = CommandMgr.getCommandMgr();
                CommandGroupMetadata groupMetadata = mgr.getCommandGroupMetadata(CommandGroupname);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Default Locale is " + Locale.getDefault());
                if ((locale != null) && (!locale.equals(Locale.getDefault()))) {
                    CommandMetadataMgr.getInstance().translate(groupMetadata, null, locale);
                }
                cmdGroupMetaInfo.add(createEObjSerializer(groupMetadata));
            }

            catch (CommandNotFoundException ce) {
                com.ibm.ws.ffdc.FFDCFilter.processException(ce,
                                                            "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                            "190",
                                                            this);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "CommandNotFoundException caught ", ce);
            } catch (Exception e1) {
                com.ibm.ws.ffdc.FFDCFilter.processException(e1,
                                                            "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                            "190",
                                                            this);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught ", e1);
            }

        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAllCommandGrpMetaInfo");
        return cmdGroupMetaInfo;
    }

    /**
     * <p>
     * Provide a list of EObject for a given command metadata.
     *
     * @return EobjectSerializer
     * @param commandName command name
     * @param locale
     * @return
     * @exception CommandNotFoundException
     *
     */
    public EObjectSerializer getCommandMetaInfo(String commandName, Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled()) {
            Object[] parms = new Object[2];
            parms[0] = commandName;
            parms[1] = locale;
            Tr.entry(tc, "getCommandMetaInfo", parms);
        }
        try {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Command to lookup is " + commandName);

            CommandMgr mgr = CommandMgr.getCommandMgr();
            CommandMetadata metadata = mgr.getCommandMetadata(commandName);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Default Locale is " + Locale.getDefault());
            if ((locale != null) && (!locale.equals(Locale.getDefault()))) {
                CommandMetadataMgr.getInstance().translate(metadata, null, locale);
            }
            // Called only for its effect, with the return value discarded. It prepares the
            // parameter data EClass for this command before the metadata is sent, so that later
            // parameter data for it can be read back.
            CommandMetadataMgr.getInstance().getParamDataEClass(commandName);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");
            return createEObjSerializer(metadata);
        }

        catch (CommandNotFoundException ce) {
            com.ibm.ws.ffdc.FFDCFilter.processException(ce,
                                                        "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                        "190",
                                                        this);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "CommandNotFoundException caught ", ce);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");
            throw ce;
        }

        catch (Exception e1) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e1,
                                                        "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                        "190",
                                                        this);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught ", e1);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");
            CommandNotFoundException e2 = new CommandNotFoundException(commandName);
            e2.initCause(e1);
            throw e2;
        }
    }

    /**
     * <p>
     * Provide a list of EObject of all command metadata.
     *
     * @return Collection of EobjectSerializer
     * @exception CommandNotFoundException
     *
     */
    public Collection getAllCommandMetaInfo(Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandAllMetaInfo", locale);
        CommandMetadataMgr mdMgr = CommandMetadataMgr.getInstance();

        Iterator Commands = mdMgr.listAllCommands().iterator();
        ArrayList cmdMetaInfo = new ArrayList();
        // A command whose lookup or serialization fails is recorded and left out. The result holds
        // only the commands that succeeded.
        while (Commands.hasNext()) {
            String Commandname = (String) Commands.next();
            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command to lookup is " + Commandname);

                CommandMgr mgr = CommandMgr.getCommandMgr();
                CommandMetadata metadata = mgr.getCommandMetadata(Commandname);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Default Locale is " + Locale.getDefault());
                if ((locale != null) && (!locale.equals(Locale.getDefault()))) {
                    CommandMetadataMgr.getInstance().translate(metadata, null, locale);
                }
                cmdMetaInfo.add(createEObjSerializer(metadata));
            }

            catch (CommandNotFoundException ce) {
                com.ibm.ws.ffdc.FFDCFilter.processException(ce,
                                                            "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                            "190",
                                                            this);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "CommandNotFoundException caught ", ce);
            } catch (Exception e1) {
                com.ibm.ws.ffdc.FFDCFilter.processException(e1,
                                                            "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl",
                                                            "190",
                                                            this);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught ", e1);
            }

        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAllCommandMetaInfo");
        return cmdMetaInfo;
    }

    /**
     * <p>
     * Provide the CommandStepData that represents the parameters for an
     * individual command step of the specified task command, wrapped in an
     * EObjectSerializer so that it can be retrieved on the client side.
     *
     * @return EobjectSerializer
     * @param session
     * @param paramData
     * @param operation 0 next, 1 previous, 2 go to step, 3 refresh step
     * @return
     * @exception
     *
     */
    public EObjectSerializer getCurrentStep(TaskCommandSession session,
                                            EObjectSerializer paramData, Integer operation, String stepName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCurrentStep", session);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Client operation is " + operation);
        // Operation must not be null. The codes are 0 next, 1 previous, 2 go to step and 3
        // refresh. Any other value still resets the data but moves no step.
        int clientOp = operation.intValue();

        // Load the task command from the command session.
        CommandMgr mgr = CommandMgr.getCommandMgr();
        TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();
        AbstractTaskCommand taskCmd = null;
        EObjectSerializer res = null;

        try {
            // A timed-out session yields an empty serializer instead of an exception, so callers
            // must treat an empty result as failure.
            taskCmd = (AbstractTaskCommand) tcsm.getTaskCommand(session);
        } catch (SessionTimeoutException ste) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ste);
            return new EObjectSerializer();
        }
        // For refresh, the payload must be the whole TaskCommandData. This path returns before the
        // index check and the switch, so the current step is never moved.
        if (clientOp == 3) {
            //Refresh: reset the task command data from the client and return a copy of the named step data.
            AbstractCommandStep currentStep = null;
            TaskCommandData allStepData;

            try {
                allStepData = (TaskCommandData) paramData.getEObjectValue();
                taskCmd.resetCommandData(allStepData);
                currentStep = (AbstractCommandStep) taskCmd.getCommandStep(stepName);
                //Don't want to insert the object from commandstep to CommandData.
                EObject newstepData = CommandUtility.clone(currentStep.getCommandStepData());
                try {
                    res = createEObjSerializer(newstepData);
                } catch (IOException ie) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "IOException caught, return empty EObjectSerializer", ie);
                    return new EObjectSerializer();
                }
            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", e);
                return new EObjectSerializer();
            }
            return res;
        }

        //Past the first step the client sends the current step data,
        //at the first step it sends the whole task command data.

        if (taskCmd.getCurrentStepIndex() != 0) {
            try {
                CommandStepData clientStepData = (CommandStepData) paramData.getEObjectValue();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Client Current command step is " + clientStepData.getName());

                AbstractCommandStep currentStep = (AbstractCommandStep) taskCmd.getCommandStep(clientStepData.getName());
                currentStep.resetCommandData(clientStepData);
                // Making the client's step current before the switch ensures that next, previous
                // and goto move relative to the step the client was on.
                taskCmd.setCurrentStep(currentStep);
            } catch (IOException ie) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ie);
                return new EObjectSerializer();
            } catch (CommandNotFoundException ce) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ce);
                return new EObjectSerializer();
            }
        } else {
            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc,
                             "First client command step.  Reset the commanddata from the task command");
                TaskCommandData clientCommandData = (TaskCommandData) paramData.getEObjectValue();
                taskCmd.resetCommandData(clientCommandData);
            } catch (IOException ie) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught during resetting the client Task commanddata , return empty EObjectSerializer", ie);
                return new EObjectSerializer();
            }
        }

        //Execute a command step based on user's operation.
        switch (clientOp) {
            case 0: // next
                taskCmd.nextStep();
                break;

            case 1: // previous
                taskCmd.previousStep();
                break;

            case 2: // go to step
                taskCmd.gotoStep(stepName);
                break;

            default:
                break;
        }

        // The operation code is passed on, so the task may select the step according to the move
        // that was just made.
        AbstractCommandStep currentStep = (AbstractCommandStep) taskCmd.getCurrentStep(clientOp);
        //Clone the step data to keep it separaged from the CommandData.
        EObject newstepData = CommandUtility.clone(currentStep.getCommandStepData());

        try {
            res = createEObjSerializer(newstepData);
        } catch (IOException ie) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ie);
            return new EObjectSerializer();
        } finally {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCurrentStep", currentStep.getName());
        }
        return res;
    }

    /**
     * <p>
     * Provide the CommandStepData that represents the parameters for an
     * individual command step of the specified task command, together with the
     * task command metadata and the index of the step.
     *
     * @return ArrayList A list of EobjectSerializer of TaskCommandMetadata and CommandStepData, and the step index
     * @param session
     * @param paramData
     * @param operation 0 next, 1 previous, 2 go to step, 3 refresh step
     * @return
     * @exception
     *
     */

    public ArrayList getCurrentStepInList(TaskCommandSession session, EObjectSerializer paramData, Integer operation, String stepName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCurrentStepInList", session);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Client operation is " + operation);
        int clientOp = operation.intValue();
        int index = -1;
        // Load the task command from the command session.
        CommandMgr mgr = CommandMgr.getCommandMgr();

        //Array list placeHolder to hold 1) TaskCOmmandMetadata
        //                               2) The StepData
        //                               3) the index to return to the client.
        ArrayList res = new ArrayList(3);
        //Create default Object to it can be substituded.
        res.add(0, null);
        res.add(1, new EObjectSerializer());
        res.add(2, null);

        TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();
        AbstractTaskCommand taskCmd = null;

        try {
            taskCmd = (AbstractTaskCommand) tcsm.getTaskCommand(session);
        } catch (SessionTimeoutException ste) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ste);
            return res;
        }
        if (clientOp == 3) {
            //Refresh: reset the task command data from the client and return a copy of the named step data.
            AbstractCommandStep currentStep = null;
            TaskCommandData allStepData;

            try {
                allStepData = (TaskCommandData) paramData.getEObjectValue();
                taskCmd.resetCommandData(allStepData);
                currentStep = (AbstractCommandStep) taskCmd.getCommandStep(stepName);
                //Don't want to insert the object from commandstep to CommandData.
                EObject newstepData = CommandUtility.clone(currentStep.getCommandStepData());
                EObject taskMetadata = CommandUtility.clone(taskCmd.getTaskCommandMetadata());
                //Find the index of the current step we are currently at.
                List stepList = taskCmd.getTaskCommandData().getSteps();
                // This is the position of the step's data in the task data's step list. For
                // example, the third step gives 2, and data not in the list gives -1.
                index = stepList.indexOf(currentStep.getCommandStepData());

                try {
                    res.set(0, createEObjSerializer(taskMetadata));
                    res.set(1, createEObjSerializer(newstepData));
                } catch (IOException ie) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "IOException caught, return empty EObjectSerializer", ie);
                } finally {
                    // The return inside this finally hands back the list even when serialization
                    // throws, and it also discards any other exception from the try. The outer
                    // catch below therefore sees only failures raised before serialization starts.
                    // Slot 2 always gets the index, which is -1 when the step data is not in the
                    // task data's step list.
                    res.set(2, new Integer(index));
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "getCurrentStepInList", new Object[] { currentStep.getName(), new Integer(index) });
                    return res;
                }
            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", e);
                return res;
            }
        }

        //Past the first step the client sends the current step data,
        //at the first step it sends the whole task command data.

        if (taskCmd.getCurrentStepIndex() != 0) {
            try {
                CommandStepData clientStepData = (CommandStepData) paramData.getEObjectValue();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Client Current command step is " + clientStepData.getName());

                AbstractCommandStep currentStep = (AbstractCommandStep) taskCmd.getCommandStep(clientStepData.getName());
                currentStep.resetCommandData(clientStepData);
                taskCmd.setCurrentStep(currentStep);
            } catch (IOException ie) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ie);
                return res;
            } catch (CommandNotFoundException ce) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ce);
                return res;
            }
        } else {
            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc,
                             "First client command step.  Reset the commanddata from the task command");
                TaskCommandData clientCommandData = (TaskCommandData) paramData.getEObjectValue();
                taskCmd.resetCommandData(clientCommandData);
            } catch (IOException ie) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught during resetting the client Task commanddata , return empty EObjectSerializer", ie);
                return res;
            }
        }

        //Execute a command step based on user's operation.
        switch (clientOp) {
            case 0: // next
                taskCmd.nextStep();
                break;

            case 1: // previous
                taskCmd.previousStep();
                break;

            case 2: // go to step
                taskCmd.gotoStep(stepName);
                break;

            default:
                break;
        }
        AbstractCommandStep currentStep = (AbstractCommandStep) taskCmd.getCurrentStep(clientOp);
        //Clone the step data to keep it separaged from the CommandData.
        EObject newstepData = CommandUtility.clone(currentStep.getCommandStepData());
        EObject taskMetadata = CommandUtility.clone(taskCmd.getTaskCommandMetadata());
        //Find the index of the current step we are currently at.
        List taskCmdDataSteps = taskCmd.getTaskCommandData().getSteps();
        index = taskCmdDataSteps.indexOf(currentStep.getCommandStepData());

        try {
            res.set(0, createEObjSerializer(taskMetadata));
            res.set(1, createEObjSerializer(newstepData));
        } catch (IOException ie) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ie);
            // On failure, slot 1 ends up as an empty serializer. Slot 0 keeps the metadata if the
            // first serialization already succeeded, so a caller can get metadata without step
            // data.
            res.set(1, new EObjectSerializer());
        } finally {
            res.set(2, new Integer(index));
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCurrentStepInList", new Object[] { currentStep.getName(), new Integer(index) });
            // The return inside this finally always yields the three-slot list and drops any
            // exception thrown by serialization or the trace call.
            return res;
        }
    }

    /**
     * <p>
     * Creates and organizes the necessary objects that are required to successfully parse a command step.
     * This includes the following:
     * <UL>
     * <li> The step parameter data EClasses
     * <li> TaskCommandData
     * <li> TaskCommandSession
     *
     * @param commandName - The name of the command
     *
     * @return ArrayList A list containing the TaskCommandSession and an EObjectSerializer of the TaskCommandData,
     * or null if an exception is caught while setting up the command.
     */
    public ArrayList contructSteps(String commandName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "contructSteps", commandName);
        try {
            //1) Create the EClasses for the paramData using all CommandStepMetadata for this task Command.
            //2) Get the TaskCommandData of the task command.
            //3) Create the TaskCommandSession with this Task Command.

            CommandMgr mgr = CommandMgr.getCommandMgr();
            TaskCommandSessionMgr tcsm = ((ServerCommandMgr) mgr).getTaskCommandSessionMgr();
            AbstractTaskCommand cmd = (AbstractTaskCommand) mgr.createCommand(commandName);

            // Order matters here: the parameter data EClass and the per-step EClasses are built
            // before the task data is taken and the session is created, so that step data sent
            // back by the client can be read.
            CommandMetadataMgr.getInstance().getParamDataEClass(commandName);

            constructStepEClass(cmd.getTaskCommandMetadata());

            TaskCommandData taskCmdData = cmd.getTaskCommandData();
            TaskCommandSession session = tcsm.createTaskCommandSession(cmd);

            //Debugging
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Command Session send is  " + session.getSessionId());
                listAllStepParamsData(taskCmdData);
            }

            //Put the session and the EObjectSerializer of the TaskCommandData into a list.
            ArrayList res = new ArrayList(2);
            // Slot 0 holds the session and slot 1 the serialized task data; callers read them by
            // position.
            res.add(0, session);
            res.add(1, createEObjSerializer(taskCmdData));

            if (tc.isEntryEnabled())
                Tr.exit(tc, "contructSteps");
            return res;

        } catch (Exception e) {
            Tr.debug(tc, "Exception caught ", e);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "contructSteps");
            return null;
        }
    }

    public void sendCmdNotification(String NOTIFICATION_TYPE, Object TheUserData) {
        if (tc.isEntryEnabled()) {
            Object[] parms = new Object[2];
            parms[0] = NOTIFICATION_TYPE;
            parms[1] = TheUserData;
            Tr.entry(tc, "sendCmdNotification", parms);
        }

        try {
            // messageId is static, so sequence numbers are shared by all instances. Taking the value
            // then adding one, atomically, makes the first notification number 0, the next 1, and so on.
            Notification jmxEvent = new Notification(NOTIFICATION_TYPE, this, messageId.getAndIncrement());
            jmxEvent.setUserData(TheUserData);
            this.sendNotification(jmxEvent);
        }

        catch (Throwable e) {
            com.ibm.ws.ffdc.FFDCFilter.processException(e,
                                                        "com.ibm.ws.management.cmdframework.impl.RemoteCommandMgrImpl.sendJMXEvent",
                                                        "359",
                                                        this);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception from sending JMX event: ", e);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "sendCmdNotification");

    }

    /** Method to construct the step parameter data EClass for each step of a task command.
     *  Each commandStep in a Task Command is modeled using an emf model, so the corresponding
     *  EClass is needed to get back the content of the step data.
     *
     */

    private void constructStepEClass(TaskCommandMetadata taskCmdMetadata) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "constructStepEClass", taskCmdMetadata);

        String taskCmdName = taskCmdMetadata.getName();
        Iterator stepsMetadata = taskCmdMetadata.getSteps().iterator();
        while (stepsMetadata.hasNext()) {
            CommandStepMetadata stepMetadata = (CommandStepMetadata) stepsMetadata.next();
            String stepName = stepMetadata.getName();
            // Each step gets its own EClass, named from the task name and the step name. A task
            // with three steps therefore creates three EClasses.
            String pkgName = CommandMetadataMgr.getInstance().getStepEClassName(taskCmdName, stepName);
            //Create the EClass corresponding to the stepData in the paramData package for this taskcommand.
            CommandMetadataMgr.getInstance().createParamDataEClass(pkgName, stepMetadata.getParameters());
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "constructStepEClass");

    }

    private EObjectSerializer createEObjSerializer(EObject eobject) throws IOException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createEObjSerializer", eobject);
        EObjectSerializer serializer = new EObjectSerializer();
        try {

            // The serializer holds a clone, so later changes to the live object do not reach what
            // is sent, and the reverse is also true.
            serializer.setEObjectValue(CommandUtility.clone(eobject));

        }

        catch (IOException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);
            throw e;
        }

        finally {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "createEObjSerializer");
        }
        return serializer;
    }
}
