/*
 * Serves remote clients of the admin command framework: it lists installed commands and command
 * groups, returns their metadata as cloned EObjectSerializer values, and runs admin commands and
 * multi-step task commands. Metadata is translated only when the client asks for a locale that
 * differs from the server default. Task commands follow a session life cycle: contructSteps
 * creates the task and its session, getCurrentStep or getCurrentStepInList walk the steps with
 * client-edited data, processTaskParameters checks parameters, and execute(session, ...) runs the
 * task and then removes it from the session manager. The session-based methods cast the CommandMgr
 * singleton to ServerCommandMgr to reach its TaskCommandSessionMgr, so they need a server-side
 * command manager.
 */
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
 * Remote Command Manager used by the client to query metadata and submit commands for
 * processing.
 */
public class RemoteCommandMgrImpl extends RuntimeCollaborator implements RemoteCommandMgr {

    /**
     * Trace component behind every entry, exit and debug call; each call is guarded by the
     * matching isXxxEnabled check, so disabled tracing costs only that check.
     */
    private static TraceComponent tc = Tr.register(
            RemoteCommandMgrImpl.class,
            "RemoteCommandMgrImpl",
            "com.ibm.ws.management.cmdframework.impl");

    /**
     * Static, so every instance draws from one counter; sendCmdNotification uses getAndIncrement,
     * which gives the first notification sequence number 0, the next 1, and so on, with no repeats
     * across threads.
     */
    private static java.util.concurrent.atomic.AtomicLong messageId = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * RemoteCommandManager constructor.
     */
    public RemoteCommandMgrImpl() throws Exception {
        // Initialize the command mgr
        initialize();
    }

    /**
     * Initialize the command manager.
     */
    private void initialize() throws Exception {
        // The returned manager is discarded; the constructor calls this only so that the command
        // manager is obtained at construction, and any exception raised while obtaining it leaves
        // the constructor.
        CommandMgr.getCommandMgr();
    }

    /**
     * Return a list of command group name strings describing each of the installed command
     * groups.
     * 
     * @return List of String objects which describe the installed command groups.
     */
    public ArrayList listCommandGroups() {
        // The ArrayList copy constructor hands the caller a new list holding the metadata
        // manager's group names, so changes to the returned list do not reach that manager's
        // collection.
        return new ArrayList(CommandMetadataMgr.getInstance().listCommandGroups());

    }

    /**
     * Return a list of command name strings describing each of the installed commands.
     * 
     * @return List of String objects which describe the installed commands.
     */
    public ArrayList listAllCommands() {
        // Same copying as listCommandGroups, over every installed command name.
        return new ArrayList(CommandMetadataMgr.getInstance().listAllCommands());
    }

    /**
     * Return a list of command name strings describing each of the installed commands in the given
     * group.
     * 
     * @param groupName
     * - Name of command group
     * 
     * @return List of String objects which describe a sorted set of installed commands
     */
    public ArrayList listCommands(String groupName) {
        // Command names are read from the given group and copied into a new list for the caller.
        return new ArrayList(CommandMetadataMgr.getInstance().listCommands(groupName));
    }

    /**
     * Return a list of command name strings describing each of the installed admin commands.
     * 
     * @return List of String objects which describe a sorted set of installed admin commands
     */
    public ArrayList listCommands() {
        // Copies the admin command names into a new list, as the other list methods do.
        return new ArrayList(CommandMetadataMgr.getInstance().listCommands());
    }

    /**
     * Creates a new instance of the named command and returns the session that command holds. A
     * ClassCastException from the cast is inside the try, so a command that is not an
     * AbstractAdminCommand is reported as CommandException, not as a cast failure.
     */
    public TaskCommandSession getCmdSession(String commandName) throws CommandNotFoundException, CommandException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCmdSession", commandName);

        CommandMgr cmdMgr = CommandMgr.getCommandMgr();

        AbstractAdminCommand cmd = null;
        try {
            cmd = (AbstractAdminCommand) cmdMgr.createCommand(commandName);
        } catch (CommandNotFoundException e) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Unable to load command", e);
            }

            // The rethrown exception carries only the command name; the original is seen only in
            // debug trace.
            throw new CommandNotFoundException(commandName);
        } catch (Exception e) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Excepiton Caught", e);
            }

            // Any other failure from createCommand or the cast is wrapped so the caller sees one
            // checked type.
            throw new CommandException(e);
        }

        // The session comes from the command object itself; TaskCommandSessionMgr plays no part in
        // this method.
        TaskCommandSession taskCommandSession = cmd.getCommandSession();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCmdSession", taskCommandSession);
        return taskCommandSession;

    }

    /**
     * Runs through the same adminCmdExecute path as execute, but with the given session; whether
     * uploaded files are removed after the run depends on the command's own isAsyncCommand flag.
     */
    public CommandResult executeAsync(TaskCommandSession session,
                                      EObjectSerializer eObjSerializer)
                    throws CommandNotFoundException, CommandLoadException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "executeAsync", new Object[] { session, eObjSerializer });

        CommandResult cmdResult = adminCmdExecute(session, eObjSerializer);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "executeAsync");

        return cmdResult;
    }

    /**
     * Execute the given command represented as serialized EMF MOF EClass commandEObject. The
     * commandEObject is a commandData EClass with command parameter attributes set. The logic
     * loads the specified command class; passes the serialized commandEObject to the command;
     * invokes execute() and return the command result to the caller.
     * 
     * @param eObjSerializer
     *            Serialized command EClass
     * @return command result
     */
    public CommandResult execute(EObjectSerializer eObjSerializer)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "execute", eObjSerializer);
        }
        // A null session makes adminCmdExecute load a new command from its provider instead of
        // reusing a session's command.
        CommandResult result = adminCmdExecute(null, eObjSerializer);

        if (tc.isEntryEnabled()) {
            // Only the success flag of the result is traced, as a string.
            Tr.exit(tc, "execute", new Boolean(result.isSuccessful()).toString());
        }
        return result;

    }

    /**
     * Execute the given command represented as serialized EMF MOF EObject stdCommandData.
     * The stdCommandData is a subclass of the commandData EClass with command parameters attributes
     * set.
     * Without a session the command is loaded from its provider; with a session the command of
     * that session is reused. The command data is passed to the command, execute() is invoked
     * and the command result is returned to the caller.
     * 
     * @param session
     *            The command session, or null
     * @param eObjSer
     *            Serialized subclass of the command EClass.
     * 
     * @return command result
     */
    private CommandResult adminCmdExecute(TaskCommandSession session, EObjectSerializer eObjSer)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "execute", new Object[] { session, eObjSer });
        }
        // Used only in the session branch below, where it is cast to ServerCommandMgr.
        CommandMgr cmdManager = CommandMgr.getCommandMgr();

        String commandName = null;
        CommandData cmdData = null;
        try {
            // getName and getEObjectValue can both throw IOException, which is turned into
            // CommandLoadException below.
            commandName = eObjSer.getName();
            // For a non-empty name, getParamDataEClass is called only for its side effect before
            // the value is deserialized; its return value is discarded, and a null or empty name
            // skips the call.
            if (commandName != null && !commandName.equals("")) {
                CommandMetadataMgr metaMgr = CommandMetadataMgr.getInstance();
                metaMgr.getParamDataEClass(commandName);
            }
            // The cast to CommandData is outside any matching catch, so a value of another type
            // leaves as ClassCastException.
            cmdData = (CommandData) eObjSer.getEObjectValue();
        } catch (IOException e) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception caught", e);
            }
            throw new CommandLoadException(e);
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Command execute is " + cmdData.getName());
        }

        AbstractAdminCommand adminCmd = null;
        // Without a session the command is built fresh from its provider; with one, the session's
        // existing command is reused and given the new data.
        if (session == null) {
            CommandMetadataMgr metaMgr = CommandMetadataMgr.getInstance();
            // The provider is looked up by the name inside the deserialized data, not by the
            // serializer's name read above.
            CommandProvider cmdProvider = metaMgr.getCommandProvider(cmdData.getName());

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Command provider is " + cmdProvider);
            }
            adminCmd = (AbstractAdminCommand) cmdProvider.loadCommand(cmdData);
        } else {
            // This cast needs the server command manager; only the session branch depends on it.
            TaskCommandSessionMgr sessionMgr = ((ServerCommandMgr) cmdManager).getTaskCommandSessionMgr();
            try {
                adminCmd = (AbstractAdminCommand) sessionMgr.getAdminCommand(session);
            } catch (SessionTimeoutException e) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "session timedout", e);
                }
                // A timed-out session is reported as a load failure, so the caller gets no result
                // for it.
                throw new CommandLoadException(e);
            }

            // The client's data replaces whatever command data the session's command held before
            // this run.
            adminCmd.resetCommandData(cmdData);
        }

        // The result is read only after execute returns; non-async commands have their uploaded
        // files removed right after the run, while async commands keep them at this point.
        adminCmd.execute();
        if (!adminCmd.isAsyncCommand()) {
            adminCmd.cleanupUploadedFiles();
        }
        CommandResult result = adminCmd.getCommandResult();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "execute");
        }

        return result;

    }

    /**
     * Runs the task command held by the session: the task is fetched, its data replaced by the
     * client's TaskCommandData, executed, and its result read. The task is then removed from the
     * session manager, so the session no longer resolves to it; the removal is reached only when
     * execute and getCommandResult return normally.
     */
    public CommandResult execute(TaskCommandSession session, EObjectSerializer eObjSer)
                    throws CommandNotFoundException, CommandLoadException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "execute", eObjSer);
        }

        ServerCommandMgr srvCmdMgr = (ServerCommandMgr) CommandMgr.getCommandMgr();
        TaskCommandSessionMgr sessionMgr = srvCmdMgr.getTaskCommandSessionMgr();

        /**
         * Start to prepare for the command execution.
         */
        AbstractTaskCommand task;
        TaskCommandData taskData;
        try {
            // A timed-out session, a deserialization failure or either cast failing is reported as
            // CommandLoadException before anything runs.
            task = (AbstractTaskCommand) sessionMgr.getTaskCommand(session);
            taskData = (TaskCommandData) eObjSer.getEObjectValue();

        } catch (Exception e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);
            throw new CommandLoadException(e);
        }

        // The full step and parameter dump is built only when debug tracing is on.
        if (tc.isDebugEnabled())
            listAllStepParamsData(taskData);

        // The client's edited task data overwrites the server's task data before execution.
        task.resetCommandData(taskData);

        /**
         * Execute the task command.
         */

        task.execute();
        if (!task.isAsyncCommand()) {
            // As in adminCmdExecute, only non-async tasks have their uploaded files removed here.
            task.cleanupUploadedFiles();
        }

        /**
         * Get the command results
         */

        CommandResult result = task.getCommandResult();

        /**
         * Finished the execution. We no longer need that task.
         */
        sessionMgr.removeTaskCommand(session);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "execute");

        return result;

    }

    /**
     * Resets the task command of the session with the given task command data, processes
     * its task parameters and returns the serialized task command metadata and data.
     * 
     * @param session
     *            The task command session
     * @param tskCmd
     *            Serialized task command data
     * @return list holding the serialized metadata at index 0 and data at index 1
     * @throws CommandLoadException
     */
    public ArrayList processTaskParameters(TaskCommandSession session, EObjectSerializer tskCmd)
                    throws CommandNotFoundException, CommandLoadException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "processTaskParameters", tskCmd);

        // Requires the server command manager, as every session method does.
        ServerCommandMgr srvCmdMgr = (ServerCommandMgr) CommandMgr.getCommandMgr();
        TaskCommandSessionMgr sessionMgr = srvCmdMgr.getTaskCommandSessionMgr();
        // Index 0 always receives the serialized task metadata and index 1 the serialized task
        // data; the caller reads them by position.
        ArrayList list = new ArrayList(2);

        try {
            AbstractTaskCommand task = (AbstractTaskCommand) sessionMgr.getTaskCommand(session);

            TaskCommandData taskData = (TaskCommandData) tskCmd.getEObjectValue();
            // The client's data must replace the task's data before processTaskParameters runs, so
            // processing sees the client's values.
            task.resetCommandData(taskData);

            //
            // Process task command parameters
            //
            task.processTaskParameters();

            // Re-read after processing so the returned copy reflects whatever
            // processTaskParameters changed in the task data.
            taskData = task.getTaskCommandData();

            //Get the task command metadata


            TaskCommandMetadata tcMetadata = task.getTaskCommandMetadata();


            if (tc.isDebugEnabled())
                listAllStepParamsData(taskData);


            // createEObjSerializer clones both objects, so the client gets copies and not the
            // task's live metadata and data.
            list.add(0, createEObjSerializer(tcMetadata));
            list.add(1, createEObjSerializer(taskData));

            return list;

        } catch (Exception e) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception caught", e);
            }
            // Every failure in the try, including timeouts, casts and serialization, becomes
            // CommandLoadException; the finally traces the exit on both the normal and the
            // exception path.
            throw new CommandLoadException(e);
        } finally {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "processTaskParameters");
        }

    }

    /**
     * Debug aid with no state change: for each step, each parameter EObject and each attribute
     * (getEAllAttributes includes inherited attributes), it traces the attributes that are
     * explicitly set. A task with no steps, or steps with no parameters, traces only the step
     * list.
     */
    public void listAllStepParamsData(TaskCommandData taskCmd) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "listAllStepParamsData", taskCmd);

        List list = taskCmd.getSteps();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "step data list is  ", list);

        for (int j = 0; j < list.size(); j++) {

            CommandStepData stepData = (CommandStepData) list.get(j);
            stepData.getName();
            List cmdParams = stepData.getCmdParams();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Parameters are " + cmdParams);

            EObject paraData = null;
            // Each parameter entry is cast to EObject, so any entry of another type fails with
            // ClassCastException.
            for (int i = 0; i < cmdParams.size(); i++) {
                paraData = (EObject) cmdParams.get(i);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "paraData name is", paraData);

                List features = paraData.eClass().getEAllAttributes();

                for (Iterator l = features.iterator(); l.hasNext();) {

                    EStructuralFeature feature = (EStructuralFeature) l.next();
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "feature", feature);


                    // eIsSet skips attributes still at their default value, so the trace shows
                    // only values that were actually set.
                    if (paraData.eIsSet(feature)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "setted feature is" + feature.getName());
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "setted feature value is" + paraData.eGet(feature));
                    }
                }

            }


        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "listAllStepParamsData");

    }

    /**
     * Returns one group's metadata, translated when the requested locale is non-null and differs
     * from the server's default locale. Translation is applied before createEObjSerializer clones
     * the metadata, so the clone carries the translated text.
     */
    public EObjectSerializer getCommandGroupMetaInfo(String commandGroupName, Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandGroupMetaInfo", commandGroupName);

        try {

            CommandMgr cmdMgr = CommandMgr.getCommandMgr();
            // Get the command group metadata based on the command group name.
            CommandGroupMetadata cmdGrpMetadata = cmdMgr.getCommandGroupMetadata(commandGroupName);

            // Check and see if client requested a different locale
            if (locale != null) {
                // If different than the default
                if (!locale.equals(Locale.getDefault())) {
                    // For example, a request for Locale.FRENCH on a server whose default is
                    // Locale.US translates the metadata, while a null locale or Locale.US leaves
                    // it as loaded.
                    CommandMetadataMgr.getInstance().translate(cmdGrpMetadata, null, locale);
                }
            }

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandGroupMetaInfo");

            return createEObjSerializer(cmdGrpMetadata);
        } catch (CommandNotFoundException nfe) {
            // A not-found error is rethrown unchanged and without an FFDC record.
            throw nfe;
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "167", this);

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception caught ", e);
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");

            // Any other failure, including an IOException from serialization, is reported as
            // CommandNotFoundException with the original attached as its cause.
            CommandNotFoundException commandNotFoundEx = new CommandNotFoundException(commandGroupName);
            commandNotFoundEx.initCause(e);
            throw commandNotFoundEx;
        }
    }

    /**
     * Builds one serialized metadata entry per installed group. Failures for a single group are
     * recorded and skipped instead of thrown, so with five groups and one failing lookup the
     * returned list holds four entries, and with no groups it is empty.
     */
    public Collection getAllCommandGrpMetaInfo(Locale locale) throws CommandNotFoundException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getAllCommandGrpMetaInfo", locale);

        Iterator _iter = CommandMetadataMgr.getInstance().listCommandGroups().iterator();
        ArrayList allCommandGroupMetadata = new ArrayList();

        while (_iter.hasNext()) {

            String commandGroupName = (String) _iter.next();

            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command Group to lookup is " + commandGroupName);
                CommandMgr cmdMgr = CommandMgr.getCommandMgr();
                // Get the command group metadata based on the command group name.
                CommandGroupMetadata cmdGrpMetadata = cmdMgr.getCommandGroupMetadata(commandGroupName);

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Default Locale is " + Locale.getDefault());

                // Check and see if client requested a different locale
                if (locale != null) {
                    // If different than the default
                    if (!locale.equals(Locale.getDefault())) {
                        // Same locale rule as getCommandGroupMetaInfo: translation happens only
                        // for a non-null locale other than the default.
                        CommandMetadataMgr.getInstance().translate(cmdGrpMetadata, null, locale);
                    }
                }

                allCommandGroupMetadata.add(createEObjSerializer(cmdGrpMetadata));

            } catch (CommandNotFoundException nfe) {
                // Unlike getCommandGroupMetaInfo, a missing group here is also recorded through
                // FFDC before the loop moves on.
                FFDCFilter.processException(nfe, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "CommandNotFoundException caught ", nfe);
                }
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);

                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Exception caught ", e);
                }

            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAllCommandGrpMetaInfo");

        return allCommandGroupMetadata;
    }

    /**
     * Returns one command's metadata, translated under the same locale rule as the group lookup.
     * It also calls getParamDataEClass for the command after translation, and both failure kinds
     * are recorded through FFDC before being thrown as CommandNotFoundException.
     */
    public EObjectSerializer getCommandMetaInfo(String commandName, Locale locale) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandMetaInfo", new Object[] { commandName, locale });

        try {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Command to lookup is " + commandName);
            CommandMgr cmdMgr = CommandMgr.getCommandMgr();
            // Get the command metadata based on the command name.
            CommandMetadata cmdMetadata = cmdMgr.getCommandMetadata(commandName);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Default Locale is " + Locale.getDefault());

            // Check and see if client requested a different locale
            if (locale != null) {
                // If different than the default
                if (!locale.equals(Locale.getDefault())) {
                    CommandMetadataMgr.getInstance().translate(cmdMetadata, null, locale);
                }
            }

            //Register the paramData for the command
            CommandMetadataMgr cmdMetaMgr = CommandMetadataMgr.getInstance();
            // Called for its side effect, as the comment above says; the returned value is not
            // used.
            cmdMetaMgr.getParamDataEClass(commandName);


            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");

            return createEObjSerializer(cmdMetadata);
        } catch (CommandNotFoundException nfe) {
            FFDCFilter.processException(nfe, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "CommandNotFoundException caught ", nfe);
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");

            throw nfe;
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception caught ", e);
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetaInfo");

            // Wrapping keeps the declared exception type while attaching the real failure as the
            // cause.
            CommandNotFoundException commandNotFoundEx = new CommandNotFoundException(commandName);
            commandNotFoundEx.initCause(e);
            throw commandNotFoundEx;
        }
    }

    /**
     * Like getAllCommandGrpMetaInfo but over all commands: per-command failures are recorded and
     * skipped, so the list can be shorter than the command list. Unlike getCommandMetaInfo, it
     * does not call getParamDataEClass for each command.
     */
    public Collection getAllCommandMetaInfo(Locale locale) throws CommandNotFoundException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandAllMetaInfo", locale);

        Iterator _iter = CommandMetadataMgr.getInstance().listAllCommands().iterator();
        ArrayList allCommandMetadata = new ArrayList();

        while (_iter.hasNext()) {

            String commandName = (String) _iter.next();

            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command to lookup is " + commandName);
                CommandMgr cmdMgr = CommandMgr.getCommandMgr();
                // Get the command metadata based on the command name.
                CommandMetadata cmdMetadata = cmdMgr.getCommandMetadata(commandName);

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Default Locale is " + Locale.getDefault());

                // Check and see if client requested a different locale
                if (locale != null) {
                    // If different than the default
                    if (!locale.equals(Locale.getDefault())) {
                        CommandMetadataMgr.getInstance().translate(cmdMetadata, null, locale);
                    }
                }

                allCommandMetadata.add(createEObjSerializer(cmdMetadata));

            } catch (CommandNotFoundException nfe) {
                FFDCFilter.processException(nfe, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);

                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "CommandNotFoundException caught ", nfe);
                }

            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.ws.management.cmdframework.RemoteCommandmgrImpl", "190", this);

                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Exception caught ", e);
                }

            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAllCommandMetaInfo");

        return allCommandMetadata;
    }


    /**
     * Moves through a task's steps and returns a clone of the resulting current step. Operations
     * are 0 next, 1 previous, 2 go to the named step and 3 return the named step without moving.
     * clientData must be TaskCommandData for operation 3 and while the task is at step index 0,
     * and otherwise the client's current CommandStepData. Checked failures give an empty
     * EObjectSerializer instead of an exception.
     */
    public EObjectSerializer getCurrentStep(TaskCommandSession session, EObjectSerializer clientData, Integer aClientOperation, String aClientCommandStep) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCurrentStep", session);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Client operation is " + aClientOperation);

        // Unboxing means a null operation fails here with NullPointerException.
        int operation = aClientOperation.intValue();
        CommandMgr cmdMgr = CommandMgr.getCommandMgr();
        AbstractTaskCommand task = null;

        try {
            task = (AbstractTaskCommand) ((ServerCommandMgr) cmdMgr).getTaskCommandSessionMgr().getTaskCommand(session);
        } catch (SessionTimeoutException ste) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ste);
            // A timed-out session gives an empty serializer, so callers must treat an empty result
            // as a failure.
            return new EObjectSerializer();
        }

        AbstractCommandStep acs = null;

        // Operation 3 returns the named step without moving the current step
        if (operation == 3) {
            try {
                // The whole task data is reset from the client before the named step is read, so
                // the returned step reflects the client's latest values.
                task.resetCommandData((TaskCommandData) clientData.getEObjectValue());
                acs = (AbstractCommandStep) task.getCommandStep(aClientCommandStep);
                // The step data is cloned here and cloned again inside createEObjSerializer, so
                // nothing returned is attached to the live task.
                EObject csd = CommandUtility.clone((acs).getCommandStepData());
                try {
                    return createEObjSerializer(csd);
                } catch (IOException ioe) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "IOException caught, return empty EObjectSerializer", ioe);
                    return new EObjectSerializer();
                }
            } catch (Exception ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
                return new EObjectSerializer();
            }

        }
        // After the first step, reset the server command step from the client's current step data.
        if (task.getCurrentStepIndex() != 0) {
            try {
                // The step data's name picks which server step to update; that step is then made
                // current, so the move below starts from the step the client was showing.
                CommandStepData clientCurrentStepData = (CommandStepData) clientData.getEObjectValue();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Client Current command step is " + clientCurrentStepData.getName());
                acs = (AbstractCommandStep) task.getCommandStep(clientCurrentStepData.getName());
                acs.resetCommandData(clientCurrentStepData);
                task.setCurrentStep(acs);

            } catch (IOException ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
                return new EObjectSerializer();
            } catch (CommandNotFoundException cnfe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", cnfe);
                return new EObjectSerializer();
            }

        }
        // For the first step, reset the task command data from the client's task command data.
        else {

            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "First client command step.  Reset the commanddata from the task command");
                // At the first step the client sends the full task data rather than one step, so
                // the whole task is reset.
                task.resetCommandData((TaskCommandData) clientData.getEObjectValue());

            } catch (IOException ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught during resetting the client Task commanddata , return empty EObjectSerializer", ioe);
                return new EObjectSerializer();

            }

        }

        // Only 0, 1 and 2 move the position; any other value (3 has already returned above) leaves
        // the current step as it is.
        switch (operation) {

            case 0: // next step
                task.nextStep();
                break;
            case 1: // previous step
                task.previousStep();
                break;
            case 2: // go to the named step
                task.gotoStep(aClientCommandStep);
                break;
            default:
                break;
        }
        // The operation code is passed on to getCurrentStep, which chooses the step to return.
        AbstractCommandStep currStep = (AbstractCommandStep) task.getCurrentStep(operation);
        // For example, a new session at index 0 with operation 0 resets the whole task, calls
        // nextStep, and returns a clone of the step that getCurrentStep(0) then reports.
        EObject currStepData = CommandUtility.clone(currStep.getCommandStepData());
        try {

            return createEObjSerializer(currStepData);

        } catch (IOException ioe) {

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
            return new EObjectSerializer();

        } finally {
            // The exit trace in finally runs whether serialization succeeded or fell back to an
            // empty serializer.
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCurrentStep", currStep.getName());
        }



    }

    /**
     * Same navigation as getCurrentStep, but returns three slots: [0] the serialized task
     * metadata, [1] the serialized step data and [2] the step's Integer position in the task
     * data's step list. Early failures return the defaults set below, null, an empty serializer
     * and null, so callers can tell a failed call by slot 2 being null.
     */
    public ArrayList getCurrentStepInList(TaskCommandSession session, EObjectSerializer clientData, Integer aClientOperation, String aClientCommandStep) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCurrentStepInList", session);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Client operation is " + aClientOperation);

        int operation = aClientOperation.intValue();
        CommandMgr cmdMgr = CommandMgr.getCommandMgr();
        AbstractTaskCommand task = null;

        // Slots are pre-filled so every early return still gives a list of exactly three entries.
        ArrayList retList = new ArrayList(3);
        retList.add(0, null);
        retList.add(1, new EObjectSerializer());
        retList.add(2, null);

        try {
            task = (AbstractTaskCommand) ((ServerCommandMgr) cmdMgr).getTaskCommandSessionMgr().getTaskCommand(session);
        } catch (SessionTimeoutException ste) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ste);
            return retList;
        }

        AbstractCommandStep acs = null;

        // Operation 3 returns the named step without moving the current step
        if (operation == 3) {
            try {
                task.resetCommandData((TaskCommandData) clientData.getEObjectValue());
                acs = (AbstractCommandStep) task.getCommandStep(aClientCommandStep);
                EObject csd = CommandUtility.clone((acs).getCommandStepData());
                EObject taskCommandMetadata = CommandUtility.clone(task.getTaskCommandMetadata());
                // The live step data, not its clone, is searched for, so it can match the entry
                // held in the task's step list; indexOf gives -1 when no entry matches.
                int index = task.getTaskCommandData().getSteps().indexOf(acs.getCommandStepData());
                try {
                    retList.set(0, createEObjSerializer(taskCommandMetadata));
                    retList.set(1, createEObjSerializer(csd));
                } catch (IOException ioe) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "IOException caught, return empty EObjectSerializer", ioe);
                } finally {
                    // Because this finally returns, slot 2 is set and the list returned even if
                    // serialization failed; if set(0) failed, slots 0 and 1 keep their defaults,
                    // and if only set(1) failed, slot 0 already holds the metadata.
                    retList.set(2, new Integer(index));
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "getCurrentStepInList", new Object[] { acs.getName(), new Integer(index) });
                    return retList;
                }


            } catch (Exception ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
                // Reached for failures before the inner try, such as deserialization or step
                // lookup, so all three slots keep their defaults.
                return retList;
            }

        }
        // After the first step, reset the server command step from the client's current step data.
        if (task.getCurrentStepIndex() != 0) {
            try {
                CommandStepData clientCurrentStepData = (CommandStepData) clientData.getEObjectValue();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Client Current command step is " + clientCurrentStepData.getName());
                acs = (AbstractCommandStep) task.getCommandStep(clientCurrentStepData.getName());
                acs.resetCommandData(clientCurrentStepData);
                // Makes the client's step current so the move below starts from it, as in
                // getCurrentStep.
                task.setCurrentStep(acs);

            } catch (IOException ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
                return retList;
            } catch (CommandNotFoundException cnfe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught, return empty EObjectSerializer", cnfe);
                return retList;
            }

        }
        // For the first step, reset the task command data from the client's task command data.
        else {

            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "First client command step.  Reset the commanddata from the task command");
                task.resetCommandData((TaskCommandData) clientData.getEObjectValue());

            } catch (IOException ioe) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught during resetting the client Task commanddata , return empty EObjectSerializer", ioe);
                return retList;

            }

        }

        switch (operation) {

            case 0: // next step
                task.nextStep();
                break;
            case 1: // previous step
                task.previousStep();
                break;
            case 2: // go to the named step
                task.gotoStep(aClientCommandStep);
                break;
            default:
                break;
        }
        // For a move on an existing session, slot 2 then holds the new current step's position,
        // for example 1 after operation 1 from the step at position 2.
        AbstractCommandStep currStep = (AbstractCommandStep) task.getCurrentStep(operation);
        EObject currStepData = CommandUtility.clone(currStep.getCommandStepData());
        EObject taskCommandMetadata = CommandUtility.clone(task.getTaskCommandMetadata());
        // Looked up before serialization, so the index is known even when serialization fails.
        int index = task.getTaskCommandData().getSteps().indexOf(currStep.getCommandStepData());
        try {
            retList.set(0, createEObjSerializer(taskCommandMetadata));
            retList.set(1, createEObjSerializer(currStepData));

        } catch (IOException ioe) {

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught, return empty EObjectSerializer", ioe);
            // Slot 1 is reset to an empty serializer even when slot 0 already holds the metadata,
            // so callers should check slot 1 rather than slot 0.
            retList.set(1, new EObjectSerializer());

        } finally {
            retList.set(2, new Integer(index));
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCurrentStepInList", new Object[] { currStep.getName(), new Integer(index) });
            return retList;
        }

    }


    /**
     * Creates a new task command by name, registers its parameter EClass and one EClass per step,
     * opens a session for it and returns [session, serialized task data]. Any exception makes it
     * return null, so callers must test for null rather than catch an exception.
     */
    public ArrayList contructSteps(String taskCommandName) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "contructSteps", taskCommandName);
        try {
            CommandMgr cmdMgr = CommandMgr.getCommandMgr();
            ServerCommandMgr scm = (ServerCommandMgr) cmdMgr;
            TaskCommandSessionMgr sessionMgr = scm.getTaskCommandSessionMgr();
            // createCommand is called on the manager; the cast fails for names that are not task
            // commands, which also ends in a null return.
            AbstractTaskCommand task = (AbstractTaskCommand) cmdMgr.createCommand(taskCommandName);

            CommandMetadataMgr cmdMetaMgr = CommandMetadataMgr.getInstance();
            // Result discarded; the call registers the task's own parameter data EClass, as
            // getCommandMetaInfo does.
            cmdMetaMgr.getParamDataEClass(taskCommandName);

            //Register those paramData for task command steps
            TaskCommandMetadata taskCMetadata = task.getTaskCommandMetadata();
            // Step EClasses are built before the task data is read and serialized.
            constructStepEClass(taskCMetadata);
            TaskCommandData taskCommandData = task.getTaskCommandData();
            // The session registered here is what the other session methods later resolve back to
            // this task through getTaskCommand.
            TaskCommandSession tcSession = sessionMgr.createTaskCommandSession(task);
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Command Session send is  " + tcSession.getSessionId());
                listAllStepParamsData(taskCommandData);
            }
            ArrayList retArray = new ArrayList(2);
            // Slot 0 holds the session itself, slot 1 a clone of the task data.
            retArray.add(0, tcSession);
            retArray.add(1, createEObjSerializer(taskCommandData));
            if (tc.isEntryEnabled())
                Tr.exit(tc, "contructSteps");
            return retArray;
        }

        catch (Exception e) {
            // Unlike the rest of the class, this debug call is not guarded by isDebugEnabled.
            Tr.debug(tc, "Exception caught ", e);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "contructSteps");
            return null;

        }
    }

    //
    // JMX Admin Notification support
    //
    public void sendCmdNotification(String type, Object data) {

        // Publishes a JMX Notification with this object as source, the given type and the data as
        // user data, through sendNotification from RuntimeCollaborator. Every Throwable is caught
        // and recorded, so a failed send never reaches the caller.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "sendCmdNotification", new Object[] { type, data });

        try {
            // getAndIncrement is atomic, so concurrent senders never reuse a sequence number.
            Notification notification = new Notification(type, this, messageId.getAndIncrement());
            notification.setUserData(data);
            sendNotification(notification);

        } catch (Throwable t) {
            FFDCFilter.processException(t,
                                        "com.ibm.ws.management.cmdframework.impl.RemoteCommandMgrImpl.sendJMXEvent",
                                        "359",
                                        this);
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception from sending JMX event: ", t);
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "sendCmdNotification");
    }

    /**
     * For each step in the task metadata, builds a parameter data EClass from the step's parameter
     * metadata, named by getStepEClassName from the task and step names. A task with no steps
     * creates nothing.
     */
    private void constructStepEClass(TaskCommandMetadata taskCMetadata) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "constructStepEClass", taskCMetadata);

        CommandMetadataMgr cmdMetaMgr = CommandMetadataMgr.getInstance();
        String taskName = taskCMetadata.getName();

        Iterator _iter = taskCMetadata.getSteps().iterator();
        while (_iter.hasNext()) {
            CommandStepMetadata step = (CommandStepMetadata) _iter.next();
            String stepName = step.getName();

            // The name depends on both the task name and the step name.
            String stepEclassName = cmdMetaMgr.getStepEClassName(taskName, stepName);
            List params = step.getParameters();

            cmdMetaMgr.createParamDataEClass(stepEclassName, params);

        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "constructStepEClass");

    }

    /**
     * Wraps a clone of the given object, not the object itself, so later changes to live command
     * state do not alter what the client receives. An IOException from cloning or setting the
     * value is traced and rethrown, and the finally traces exit on both paths.
     */
    private EObjectSerializer createEObjSerializer(EObject val) throws IOException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createEObjSerializer", val);

        EObjectSerializer eObjSerClient = new EObjectSerializer();
        try {
            // The clone is taken before it is stored, so the serializer never holds the caller's
            // instance.
            EObject clScmd = CommandUtility.clone(val);
            eObjSerClient.setEObjectValue(clScmd);
            return eObjSerClient;
        } catch (IOException ioe) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "Exception caught", ioe);
            throw ioe;
        } finally {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "createEObjSerializer");
        }
    }

}
