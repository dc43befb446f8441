package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandProviderHelper;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.emf.ecore.EObject;

/**
 * The command manager of an admin client process, made for the AdminClient connected to the
 * server: it lists the server's commands, fetches their metadata from the server's
 * RemoteCommandMgr MBean (registering it with this process's CommandMetadataMgr), and makes the
 * client commands (ClientTaskCommand for a task, ClientAdminCommand otherwise) that run there.
 */
public class ClientCommandMgr extends CommandMgr {

    private static TraceComponent tc = Tr.register(ClientCommandMgr.class, "ClientCommandMgr", "com.ibm.ws.management.cmdframework.impl");

    public ClientCommandMgr(AdminClient adminClient) {
        commandProviderHelper = new CommandProviderHelper(adminClient);
        // the client knows the server's commands only, not the definitions on its own class path
        CommandMetadataMgr.getInstance(true);
    }

    private Object invoke(String operation, Object[] params, String[] signature) throws Exception {
        AdminClient adminClient = commandProviderHelper.getAdminClient();
        return adminClient.invoke(CommandUtility.getRemoteCmdMgrMbean(adminClient), operation, params, signature);
    }

    /**
     * Fetches the metadata of the named command or group, in this process's locale; whatever
     * fails (an unknown name, the connection) gives CommandNotFoundException.
     */
    private EObject getMetaInfo(String operation, String name) throws CommandNotFoundException {
        try {
            return ((EObjectSerializer) invoke(operation, new Object[] { name, Locale.getDefault() },
                    new String[] { "java.lang.String", "java.util.Locale" })).getEObjectValue();
        } catch (Exception e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception caught", e);
            CommandNotFoundException cnfe = new CommandNotFoundException(name);
            cnfe.initCause(e);
            throw cnfe;
        }
    }

    public ArrayList listCommandGroups() throws Exception {
        return (ArrayList) invoke("listCommandGroups", new Object[0], new String[0]);
    }

    public ArrayList listCommands() throws Exception {
        return (ArrayList) invoke("listCommands", new Object[0], new String[0]);
    }

    public ArrayList listCommands(String groupName) throws Exception {
        return (ArrayList) invoke("listCommands", new Object[] { groupName }, new String[] { "java.lang.String" });
    }

    public CommandMetadata getCommandMetadata(String name) throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandMetadata", name);
        CommandMetadata metadata = (CommandMetadata) getMetaInfo("getCommandMetaInfo", name);
        ArrayList list = new ArrayList(1);
        list.add(metadata);
        CommandMetadataMgr.getInstance().registerCommandMetadataRemote(list);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCommandMetadata", metadata);
        return metadata;
    }

    public CommandGroupMetadata getCommandGroupMetadata(String name) throws CommandNotFoundException {
        return (CommandGroupMetadata) getMetaInfo("getCommandGroupMetaInfo", name);
    }

    public AbstractAdminCommand createCommand(String name) throws CommandNotFoundException, CommandException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createCommand", name);
        CommandMetadata metadata = getCommandMetadata(name);
        AbstractAdminCommand cmd;
        if (metadata instanceof TaskCommandMetadata) {
            // the steps' parameter classes must exist before the server's task data is read
            for (Iterator i = ((TaskCommandMetadata) metadata).getSteps().iterator(); i.hasNext();)
                CommandMetadataMgr.getInstance().createParamDataEObject(name, ((CommandStepMetadata) i.next()).getName(), metadata);
            try {
                cmd = new ClientTaskCommand((TaskCommandMetadata) metadata);
            } catch (ConnectorException e) {
                throw new CommandException(e);
            }
        } else {
            cmd = new ClientAdminCommand(metadata);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "createCommand", cmd);
        return cmd;
    }
}
