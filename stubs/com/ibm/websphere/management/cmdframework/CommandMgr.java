/*
 * Stand-in for the command framework's command manager: getCommandMgr() returns the manager made
 * last in this process (the server program makes a ServerCommandMgr, an admin client a
 * ClientCommandMgr, whose provider helper holds its AdminClient).
 */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandProviderHelper;

public abstract class CommandMgr {
    private static CommandMgr commandMgr;

    protected CommandProviderHelper commandProviderHelper;

    protected CommandMgr() {
        commandMgr = this;
    }

    public static CommandMgr getCommandMgr() {
        return commandMgr;
    }

    public CommandProviderHelper getCommandProviderHelper() {
        return commandProviderHelper;
    }

    public abstract AbstractAdminCommand createCommand(String name) throws CommandNotFoundException, CommandException;

    public abstract CommandMetadata getCommandMetadata(String name) throws CommandNotFoundException;

    public abstract CommandGroupMetadata getCommandGroupMetadata(String name) throws CommandNotFoundException;
}
