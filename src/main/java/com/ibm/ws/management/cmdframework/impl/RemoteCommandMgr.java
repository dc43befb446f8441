/*
 * Its methods carry EMF objects as EObjectSerializer, which copies them into XML text so they can
 * pass through JMX. Commands that the server keeps between calls are named by TaskCommandSession
 * handles. ClientCommandMgr reaches these operations through AdminClient.invoke, using the
 * operation name and a signature of parameter class names, so any change to a name or parameter
 * type here must match those strings.
 */
package com.ibm.ws.management.cmdframework.impl;

import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandLoadException;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * The operations of the server's command manager MBean (RemoteCommandMgrImpl) that the clients
 * invoke.
 */
public interface RemoteCommandMgr {

    ArrayList listCommandGroups();

    ArrayList listAllCommands();

    /**
     * ClientCommandMgr invokes this form with the signature {"java.lang.String"} and the form
     * below with an empty signature, casting each result to ArrayList.
     */
    ArrayList listCommands(String groupName);

    ArrayList listCommands();

    EObjectSerializer getCommandGroupMetaInfo(String commandGroupName, Locale locale) throws CommandNotFoundException;

    Collection getAllCommandGrpMetaInfo(Locale locale) throws CommandNotFoundException;

    /**
     * ClientCommandMgr invokes this, and the group form above, with the signature
     * {"java.lang.String", "java.util.Locale"} and the client's default locale; the client turns
     * any failure into CommandNotFoundException.
     */
    EObjectSerializer getCommandMetaInfo(String commandName, Locale locale) throws CommandNotFoundException;

    Collection getAllCommandMetaInfo(Locale locale) throws CommandNotFoundException;

    CommandResult execute(EObjectSerializer eObjSerializer) throws CommandNotFoundException, CommandLoadException;

    TaskCommandSession getCmdSession(String commandName) throws CommandNotFoundException, CommandException;

    CommandResult executeAsync(TaskCommandSession session, EObjectSerializer eObjSerializer) throws CommandNotFoundException, CommandLoadException;

    ArrayList contructSteps(String taskCommandName);

    EObjectSerializer getCurrentStep(TaskCommandSession session, EObjectSerializer clientData, Integer aClientOperation, String aClientCommandStep);

    ArrayList getCurrentStepInList(TaskCommandSession session, EObjectSerializer clientData, Integer aClientOperation, String aClientCommandStep);

    ArrayList processTaskParameters(TaskCommandSession session, EObjectSerializer tskCmd) throws CommandNotFoundException, CommandLoadException;

    CommandResult execute(TaskCommandSession session, EObjectSerializer eObjSer) throws CommandNotFoundException, CommandLoadException;
}
