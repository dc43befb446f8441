package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commanddata.TaskCommandData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.ParameterMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.filetransfer.FileTransfer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.ObjectName;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helpers shared by the command metadata manager and the server and client command classes.
 */
public class CommandUtility {

    private static TraceComponent tc = Tr.register(CommandUtility.class,
            "CommandUtility", "com.ibm.ws.management.resources.cmdframework");

    /**
     * Returns a deep copy of the object: its attributes and all it contains, with references inside
     * the copied tree pointing at the copies. The copy belongs to no container and no resource.
     */
    public static EObject clone(EObject obj) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "clone", obj);

        EObject copy = EcoreUtil.copy(obj);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "clone");
        return copy;
    }

    /**
     * Returns the name of the server's command manager MBean (RemoteCommandMgrImpl), found through
     * the admin client by its type key.
     */
    public static ObjectName getRemoteCmdMgrMbean(AdminClient adminClient) throws JMException, ConnectorException {
        Set names = adminClient.queryNames(new ObjectName("*:type=RemoteCommandMgr,*"), null);
        if (names.isEmpty())
            throw new InstanceNotFoundException("RemoteCommandMgr");
        return (ObjectName) names.iterator().next();
    }

    /**
     * Sends the client files named by the command's upload file parameters to the server and
     * sets those parameters to the paths of the server's copies.
     */
    public static void handleUploadFileParamsBeforeExecute(AbstractAdminCommand cmd, AdminClient adminClient) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleUploadFileParamsBeforeExecute", cmd.getName());
        for (Iterator i = getFileParams(cmd, true).iterator(); i.hasNext();) {
            Object[] param = (Object[]) i.next();
            File file = new File((String) param[2]);
            Object serverPath = adminClient.invoke(new ObjectName(FileTransfer.NAME), "uploadFile",
                    new Object[] { file.getName(), Files.readAllBytes(file.toPath()) }, new String[] { "java.lang.String", "[B" });
            ((EObject) param[0]).eSet((EStructuralFeature) param[1], serverPath);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleUploadFileParamsBeforeExecute");
    }

    /**
     * Sets the command's download file parameters to new server paths for the command to write
     * and returns the client path of each server path, for downloadFiles after the run.
     */
    public static HashMap handleDownloadFileParamsBeforeExecute(AbstractAdminCommand cmd, AdminClient adminClient) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleDownloadFileParamsBeforeExecute", cmd.getName());
        HashMap files = new HashMap();
        for (Iterator i = getFileParams(cmd, false).iterator(); i.hasNext();) {
            Object[] param = (Object[]) i.next();
            Object serverPath = adminClient.invoke(new ObjectName(FileTransfer.NAME), "createFilePath",
                    new Object[] { new File((String) param[2]).getName() }, new String[] { "java.lang.String" });
            files.put(serverPath, param[2]);
            ((EObject) param[0]).eSet((EStructuralFeature) param[1], serverPath);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleDownloadFileParamsBeforeExecute", files);
        return files;
    }

    /**
     * Fetches each server file of the map (server path to client path) to its client path.
     */
    public static void downloadFiles(AdminClient adminClient, HashMap files) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "downloadFiles", files);
        if (files != null) {
            for (Iterator i = files.entrySet().iterator(); i.hasNext();) {
                Map.Entry file = (Map.Entry) i.next();
                byte[] content = (byte[]) adminClient.invoke(new ObjectName(FileTransfer.NAME), "downloadFile",
                        new Object[] { file.getKey() }, new String[] { "java.lang.String" });
                Files.write(new File((String) file.getValue()).toPath(), content);
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "downloadFiles");
    }

    /**
     * Returns {parameter object, feature, value} for each set parameter of the command and of its
     * enabled steps that the metadata marks as a file to upload (or else to download).
     */
    public static List getFileParams(AbstractAdminCommand cmd, boolean upload) {
        ArrayList found = new ArrayList();
        CommandMetadata metadata = cmd.getCommandMetadata();
        addFileParams(found, metadata.getParameters(), cmd.getCommandData().getParams(), upload);
        if (metadata instanceof TaskCommandMetadata) {
            for (Iterator s = ((TaskCommandMetadata) metadata).getSteps().iterator(); s.hasNext();) {
                CommandStepMetadata step = (CommandStepMetadata) s.next();
                for (Iterator d = ((TaskCommandData) cmd.getCommandData()).getSteps().iterator(); d.hasNext();) {
                    CommandStepData data = (CommandStepData) d.next();
                    if (data.isEnabled() && data.getName().equals(step.getName())) {
                        for (Iterator p = data.getCmdParams().iterator(); p.hasNext();)
                            addFileParams(found, step.getParameters(), (EObject) p.next(), upload);
                    }
                }
            }
        }
        return found;
    }

    private static void addFileParams(List found, List params, EObject paramData, boolean upload) {
        for (Iterator i = params.iterator(); i.hasNext();) {
            ParameterMetadata param = (ParameterMetadata) i.next();
            if (upload ? param.isUploadFile() : param.isDownloadFile()) {
                EStructuralFeature feature = paramData.eClass().getEStructuralFeature(param.getName());
                if (paramData.eGet(feature) != null)
                    found.add(new Object[] { paramData, feature, paramData.eGet(feature) });
            }
        }
    }
}
