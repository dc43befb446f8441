/*
 * Stand-in for the base class of a command provider, the component that declares commands in its
 * META-INF/admin-command-def.xml. initCommandMetadata lets a provider adjust its declared commands
 * before they are registered; by default they are registered as declared. createCommand makes the
 * command object of a declared command; loadCommand makes the one named by command data and gives
 * it that data.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commanddata.CommandData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.ws.management.cmdframework.impl.CommandMetadataMgr;

import java.util.List;

public abstract class CommandProvider {
    public List initCommandMetadata(List cmdMetadata) {
        return cmdMetadata;
    }

    public abstract AbstractAdminCommand createCommand(CommandMetadata metadata) throws CommandNotFoundException;

    public AbstractAdminCommand loadCommand(CommandData data) throws CommandNotFoundException {
        AbstractAdminCommand cmd = createCommand(CommandMetadataMgr.getInstance().getCommandMetadata(data.getName()));
        cmd.resetCommandData(data);
        return cmd;
    }
}
