/*
 * Sample command provider, standing in for a product component that contributes admin commands:
 * META-INF/admin-command-def.xml declares them, SampleCommands*.properties hold their strings.
 * Extension stands in for a second component that extends the first one's groups and tasks.
 * listServers computes its result from its parameter, stopServer takes a moment, checkConfig
 * fails, and the task deployApp (and deployWebApp made from it) reports its steps' values.
 */
package sample.admin;

import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.AbstractTaskCommand;
import com.ibm.websphere.management.cmdframework.provider.CommandProvider;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.ecore.EAttribute;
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

        /** With a context root the application is one web module: the module mapping is then off. */
        public void processTaskParameters() {
            try {
                ((AbstractCommandStep) getCommandStep("mapModules")).getCommandStepData()
                        .setEnabled(getCommandStep("options").getParameter("contextRoot") == null);
            } catch (Exception e) {
                // a task without these steps keeps its steps
            }
        }

        /** The values of the enabled steps, row by row. */
        protected Object executeCommand() {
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
