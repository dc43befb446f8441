/*
 * Stand-in for the command framework's command manager: getCommandMgr() returns the manager made
 * last in this process (the server program makes a ServerCommandMgr).
 */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;

public abstract class CommandMgr {
    private static CommandMgr commandMgr;

    protected CommandMgr() {
        commandMgr = this;
    }

    public static CommandMgr getCommandMgr() {
        return commandMgr;
    }

    public abstract AbstractAdminCommand createCommand(String name) throws CommandNotFoundException, CommandException;

    public abstract CommandMetadata getCommandMetadata(String name) throws CommandNotFoundException;

    public abstract CommandGroupMetadata getCommandGroupMetadata(String name) throws CommandNotFoundException;
}
