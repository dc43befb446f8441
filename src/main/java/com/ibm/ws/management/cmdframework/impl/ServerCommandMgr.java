package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;

/**
 * The command manager of the server process: it makes commands through their providers, keeps
 * the task command sessions and owns the RemoteCommandMgrImpl MBean that serves the clients. The
 * metadata it hands out are copies, so callers such as the MBean's translation do not change the
 * registered metadata.
 */
public class ServerCommandMgr extends CommandMgr {

    private static TraceComponent tc = Tr.register(ServerCommandMgr.class, "ServerCommandMgr", "com.ibm.ws.management.cmdframework.impl");

    private TaskCommandSessionMgr taskCommandSessionMgr = new TaskCommandSessionMgr();

    private RemoteCommandMgrImpl remoteCommandMgr;

    public ServerCommandMgr() throws Exception {
        remoteCommandMgr = new RemoteCommandMgrImpl();
    }

    public TaskCommandSessionMgr getTaskCommandSessionMgr() {
        return taskCommandSessionMgr;
    }

    public RemoteCommandMgrImpl getRemoteCommandMgr() {
        return remoteCommandMgr;
    }

    public AbstractAdminCommand createCommand(String name) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createCommand", name);
        AbstractAdminCommand cmd = CommandMetadataMgr.getInstance().getCommandProvider(name).createCommand(getCommandMetadata(name));
        if (tc.isEntryEnabled())
            Tr.exit(tc, "createCommand", cmd);
        return cmd;
    }

    public CommandMetadata getCommandMetadata(String name) throws CommandNotFoundException {
        return (CommandMetadata) CommandUtility.clone(CommandMetadataMgr.getInstance().getCommandMetadata(name));
    }

    public CommandGroupMetadata getCommandGroupMetadata(String name) throws CommandNotFoundException {
        return (CommandGroupMetadata) CommandUtility.clone(CommandMetadataMgr.getInstance().getCommandGroupMetadata(name));
    }
}
