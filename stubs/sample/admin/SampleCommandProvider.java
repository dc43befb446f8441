/*
 * Sample command provider, standing in for a product component that contributes admin commands:
 * META-INF/admin-command-def.xml declares them, SampleCommands*.properties hold their strings.
 * Extension stands in for a second component that extends the first one's groups and tasks.
 * listServers computes its result from its parameter, stopServer takes a moment, checkConfig
 * fails, appStatus reads application names from an uploaded file and writes their status to a
 * file for download, and the task deployApp (and deployWebApp made from it) reports its steps'
 * values.
 */
package sample.admin;

import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataFactory;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadataFactory;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadataPackage;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.AbstractTaskCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class SampleCommandProvider extends CommandProvider {

    public AbstractAdminCommand createCommand(CommandMetadata metadata) throws CommandNotFoundException {
        String name = metadata.getName();
        if (name.equals("listServers"))
            return new AbstractAdminCommand(metadata) {
                protected Object executeCommand() {
                    ArrayList servers = new ArrayList();
                    servers.add(getParameter("node") + "/server1");
                    return servers;
                }
            };
        if (name.equals("stopServer"))
            return new AbstractAdminCommand(metadata) {
                protected Object executeCommand() throws Exception {
                    Thread.sleep(500);
                    return Boolean.TRUE.equals(getParameter("force")) ? "stopped at once"
                            : "stopped within " + getParameter("timeout") + " s";
                }
            };
        if (name.equals("checkConfig"))
            return new AbstractAdminCommand(metadata) {
                protected Object executeCommand() throws Exception {
                    throw new CommandException("No configuration repository to check");
                }
            };
        if (name.equals("appStatus"))
            return new AbstractAdminCommand(metadata) {
                protected Object executeCommand() throws Exception {
                    List report = new ArrayList();
                    for (Iterator i = Files.readAllLines(Paths.get((String) getParameter("apps"))).iterator(); i.hasNext();)
                        report.add(i.next() + ": started");
                    Files.write(Paths.get((String) getParameter("report")), report);
                    return Integer.valueOf(report.size());
                }
            };
        if (name.startsWith("deploy"))
            return new DeployApp((TaskCommandMetadata) metadata);
        throw new CommandNotFoundException(name);
    }

    public static class Extension extends SampleCommandProvider {
    }

    static class DeployApp extends AbstractTaskCommand {
        DeployApp(TaskCommandMetadata metadata) throws CommandNotFoundException {
            super(metadata);
        }

        private boolean webModule;

        /**
         * With a context root the application is one web module: the module mapping is then off,
         * and a last step webModule (without parameters) is added.
         */
        public void processTaskParameters() {
            try {
                boolean web = getCommandStep("options").getParameter("contextRoot") != null;
                ((AbstractCommandStep) getCommandStep("mapModules")).getCommandStepData().setEnabled(!web);
                if (web && !webModule) {
                    webModule = true;
                    CommandStepMetadata step = (CommandStepMetadata) CommandMetadataFactory.eINSTANCE.create(
                            (EClass) CommandMetadataPackage.eINSTANCE.getEClassifier("CommandStepMetadata"));
                    step.setName("webModule");
                    getTaskCommandMetadata().getSteps().add(step);
                    CommandStepData data = CommandDataFactory.eINSTANCE.createCommandStepData();
                    data.setName("webModule");
                    addNewStep(getTaskCommandMetadata(), data, getTaskCommandData().getSteps().size());
                }
            } catch (Exception e) {
                // a task without these steps keeps its steps
            }
        }

        /** The values of the enabled steps, row by row; in the background it takes a moment. */
        protected Object executeCommand() throws Exception {
            if (isAsyncCommand())
                Thread.sleep(500);
            StringBuffer result = new StringBuffer(getName() + ":");
            for (Iterator i = getTaskCommandData().getSteps().iterator(); i.hasNext();) {
                CommandStepData step = (CommandStepData) i.next();
                for (Iterator r = step.getCmdParams().iterator(); r.hasNext() && step.isEnabled();) {
                    EObject row = (EObject) r.next();
                    for (Iterator a = row.eClass().getEAllAttributes().iterator(); a.hasNext();) {
                        EAttribute attr = (EAttribute) a.next();
                        if (row.eGet(attr) != null)
                            result.append(' ').append(attr.getName()).append('=').append(row.eGet(attr));
                    }
                }
            }
            return result.toString();
        }
    }
}
