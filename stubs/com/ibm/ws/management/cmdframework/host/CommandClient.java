/*
 * Start program of an admin client, standing in for the application server's admin client tool:
 * it connects to CommandServer's JMX RMI connector (-Dcmdserver.host, default localhost, and
 * -Dcmdserver.port, default 9809), makes the process's ClientCommandMgr and, as the arguments ask:
 *   list                                  prints the groups with their commands, and the commands
 *   run <command> [name=value ...]        runs an admin command and prints its result
 *   async <command> [name=value ...]      runs it in the background, printing each notification
 *   task <task> [name=value | next | previous | goto=<step> ...]
 *                                         sets the current step's parameters and walks the steps,
 *                                         printing each, then processTaskParameters and execute
 */
package com.ibm.ws.management.cmdframework.host;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.cmdframework.CommandStep;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.AbstractTaskCommand;
import com.ibm.websphere.management.cmdframework.provider.CmdNotificationHandler;
import com.ibm.websphere.management.cmdframework.provider.CommandNotification;
import com.ibm.ws.management.cmdframework.impl.ClientCommandMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CommandClient {
    public static void main(String[] args) throws Exception {
        ClientCommandMgr mgr = new ClientCommandMgr(new AdminClient(System.getProperty("cmdserver.host", "localhost"),
                System.getProperty("cmdserver.port", "9809")));
        if (args[0].equals("list")) {
            for (Iterator i = mgr.listCommandGroups().iterator(); i.hasNext();) {
                String group = (String) i.next();
                System.out.println("Group " + group + ": " + mgr.listCommands(group));
            }
            System.out.println("Commands: " + mgr.listCommands());
        } else if (args[0].equals("task")) {
            AbstractTaskCommand task = (AbstractTaskCommand) mgr.createCommand(args[1]);
            CommandStep step = task.getCurrentStep(0);
            print(step);
            for (int i = 2; i < args.length; i++) {
                int op = args[i].equals("next") ? 0 : args[i].equals("previous") ? 1 : args[i].startsWith("goto=") ? 2 : -1;
                if (op < 0) {
                    set((EObject) ((AbstractCommandStep) step).getCommandStepData().getCmdParams().get(0), args[i]);
                    continue;
                }
                CommandStep moved = task.getCurrentStep(op, args[i].substring(args[i].indexOf('=') + 1));
                print(moved);
                step = moved == null ? step : moved;
            }
            System.out.println("processTaskParameters");
            task.processTaskParameters();
            for (Iterator i = task.getTaskCommandData().getSteps().iterator(); i.hasNext();)
                print(task.getCommandStep(((CommandStepData) i.next()).getName()));
            task.execute();
            print(task.getCommandResult());
        } else {
            AbstractAdminCommand cmd = mgr.createCommand(args[1]);
            for (int i = 2; i < args.length; i++)
                set(cmd.getCommandData().getParams(), args[i]);
            if (args[0].equals("async")) {
                final CountDownLatch done = new CountDownLatch(1);
                cmd.executeAsync(new CmdNotificationHandler() {
                    public void handleCmdNotification(CommandNotification n) {
                        System.out.println("Notification: " + n.getCmdName() + " " + n.getCmdStatus() + " (session "
                                + n.getSessionID() + "): " + n.getMessage());
                        if (n.getCmdStatus().equals("Completed"))
                            done.countDown();
                    }
                });
                done.await();
            } else {
                cmd.execute();
            }
            print(cmd.getCommandResult());
        }
        System.exit(0);
    }

    /** Sets name=value on the parameter object, the value read as the parameter's type. */
    private static void set(EObject params, String arg) {
        EAttribute attr = (EAttribute) params.eClass().getEStructuralFeature(arg.substring(0, arg.indexOf('=')));
        params.eSet(attr, EcoreUtil.createFromString(attr.getEAttributeType(), arg.substring(arg.indexOf('=') + 1)));
    }

    private static void print(CommandStep step) {
        if (step == null) {
            System.out.println("No step");
            return;
        }
        CommandStepData data = ((AbstractCommandStep) step).getCommandStepData();
        ArrayList rows = new ArrayList();
        for (Iterator i = data.getCmdParams().iterator(); i.hasNext();) {
            EObject row = (EObject) i.next();
            ArrayList values = new ArrayList();
            for (Iterator a = row.eClass().getEAllAttributes().iterator(); a.hasNext();) {
                EAttribute attr = (EAttribute) a.next();
                values.add(attr.getName() + "=" + row.eGet(attr));
            }
            rows.add(values);
        }
        System.out.println("Step " + data.getName() + (data.isEnabled() ? "" : " (disabled)") + ": " + rows);
    }

    private static void print(CommandResult result) {
        System.out.println(result.isSuccessful() ? "Result: " + result.getResult() : "Failed: " + result.getException());
    }
}
