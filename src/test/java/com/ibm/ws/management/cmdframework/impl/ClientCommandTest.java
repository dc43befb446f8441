/*
 * Runs the client command classes against a CommandServer started once, in a second JVM on a free
 * port, and shared by all tests through one ClientCommandMgr built on an AdminClient for that
 * port. Parameters are set by name through EMF reflection on the parameter object of a command or
 * step. runAsync turns an asynchronous run into a wait on the first notification. The tests cover
 * plain and concurrent admin commands, the step moves of a task command, file parameters in both
 * run modes, and an unknown command name.
 */
package com.ibm.ws.management.cmdframework.impl;

import static org.junit.Assert.*;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandHistory;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandStep;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.cmdframework.provider.AbstractCommandStep;
import com.ibm.websphere.management.cmdframework.provider.CommandNotification;
import com.ibm.ws.management.cmdframework.host.CommandServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.ecore.EObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the client commands, run against CommandServer started in a JVM of its own. */
public class ClientCommandTest {
    private static Process server;
    private static ClientCommandMgr mgr;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server process can bind the same number.
        ServerSocket s = new ServerSocket(0);
        String port = String.valueOf(s.getLocalPort());
        s.close();
        // The server runs on the same JRE and class path as the tests (the surefire property
        // first, else java.class.path) and takes the port as a system property; its error stream
        // goes to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dcmdserver.port=" + port, CommandServer.class.getName()).redirectError(Redirect.INHERIT).start();
        // readLine blocks until the server prints its first line, so no test uses mgr before the
        // server answers.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // its URL: it serves
        mgr = new ClientCommandMgr(new AdminClient("localhost", port));
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server JVM, which would otherwise keep running after the tests.
        server.destroy();
    }

    /** Sets a parameter of a command, or of a step (in its first parameter object). */
    private static void set(Object cmdOrStep, String name, Object value) {
        // A command keeps one parameter object; a step keeps a list of them, and only its first
        // entry is set here. The value goes through eSet, so its type must fit the feature of that
        // name.
        EObject params = cmdOrStep instanceof AbstractAdminCommand ? ((AbstractAdminCommand) cmdOrStep).getCommandData().getParams()
                : (EObject) ((AbstractCommandStep) cmdOrStep).getCommandStepData().getCmdParams().get(0);
        params.eSet(params.eClass().getEStructuralFeature(name), value);
    }

    private static boolean runAsync(AbstractAdminCommand cmd, final List heard) throws Exception {
        // The latch opens on the first notification heard; later ones are still added to the list
        // but nothing waits on them. The result is false when nothing arrives within 20 seconds,
        // so callers wrap it in assertTrue.
        final CountDownLatch done = new CountDownLatch(1);
        cmd.executeAsync(n -> {
            heard.add(n);
            done.countDown();
        });
        return done.await(20, TimeUnit.SECONDS);
    }

    @Test
    public void runsAdminCommand() throws Exception {
        ClientAdminCommand cmd = (ClientAdminCommand) mgr.createCommand("listServers");
        set(cmd, "node", "node1");
        // With node set to node1 the server lists one server, and the history records the command
        // data that ran.
        CommandHistory history = new CommandHistory();
        cmd.execute(history);
        assertEquals(Arrays.asList("node1/server1"), cmd.getCommandResult().getResult());
        assertEquals(Arrays.asList(cmd.getCommandData()), history);
        // Without a node the run itself does not throw: the missing required parameter comes back
        // as the exception inside the command result.
        cmd = (ClientAdminCommand) mgr.createCommand("listServers");
        cmd.execute();
        assertTrue(cmd.getCommandResult().getException().getMessage().contains("node")); // required, unset
    }

    @Test
    public void runsAdminCommandsAsync() throws Exception {
        // Both commands stop a server, each in its own session: fast, with force set, runs on
        // another thread and answers at once, while slow runs here and waits for its stop.
        AbstractAdminCommand slow = mgr.createCommand("stopServer"), fast = mgr.createCommand("stopServer");
        set(fast, "force", Boolean.TRUE);
        List heardFast = new Vector(), heardSlow = new Vector();
        Thread other = new Thread(() -> {
            try {
                runAsync(fast, heardFast);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        Thread.sleep(100); // slow starts later, so its listener also hears fast's notification
        assertTrue(runAsync(slow, heardSlow));
        other.join();
        assertNotEquals(slow.getCommandSession().getSessionId(), fast.getCommandSession().getSessionId());
        assertEquals(1, heardSlow.size()); // fast's notification was ignored
        CommandNotification n = (CommandNotification) heardSlow.get(0);
        // The one notification slow heard reports its completion under its own session id.
        assertEquals(Arrays.asList("Completed", slow.getCommandSession().getSessionId()), Arrays.asList(n.getCmdStatus(), n.getSessionID()));
        assertEquals("stopped within 30 s", slow.getCommandResult().getResult());
        assertEquals("stopped at once", fast.getCommandResult().getResult());

        // A command whose session is null must fail at once in executeAsync with a
        // CommandException.
        ClientAdminCommand lost = new ClientAdminCommand(mgr.getCommandMetadata("stopServer")) {
            public TaskCommandSession getCommandSession() {
                return null; // the server gave no session
            }
        };
        assertThrows(CommandException.class, () -> lost.executeAsync(heard -> {}));
    }

    @Test
    public void walksTaskCommand() throws Exception {
        // deployApp has the steps options, mapModules and validate; the one-argument
        // getCurrentStep returns options, the current step before any move.
        ClientTaskCommand task = (ClientTaskCommand) mgr.createCommand("deployApp");
        AbstractCommandStep options = (AbstractCommandStep) task.getCurrentStep(0);
        CommandStepData local = options.getCommandStepData();
        set(options, "appName", "shop");
        assertSame(options, task.getCommandStep("options"));
        assertNotSame(local, options.getCommandStepData()); // refreshed from the server, value kept
        assertEquals("shop", options.getParameter("appName"));

        // The two-argument form moves: 0 goes to the next step, 1 to the previous one, 2 to the
        // step named by the second argument.
        CommandStep modules = task.getCurrentStep(0, null);
        assertEquals("mapModules", modules.getName());
        set(modules, "module", "web.war");
        assertEquals("validate", task.getCurrentStep(0, null).getName());
        // Going back to mapModules shows that the module set on it before the move was kept.
        assertEquals("web.war", task.getCurrentStep(1, null).getParameter("module"));
        assertEquals("options", task.getCurrentStep(2, "options").getName());
        set(options, "contextRoot", "/shop");
        // With a context root set, processTaskParameters turns mapModules off and adds a fourth
        // step, webModule, both in the task data and in this JVM's registered metadata.
        task.processTaskParameters();
        assertFalse(((AbstractCommandStep) task.getCommandStep("mapModules")).getCommandStepData().isEnabled());
        assertEquals("webModule", ((CommandStepData) task.getTaskCommandData().getSteps().get(3)).getName());
        assertEquals(4, ((TaskCommandMetadata) CommandMetadataMgr.getInstance().getCommandMetadata("deployApp")).getSteps().size());
        task.execute();
        // The result names appName and contextRoot only; the module of the disabled mapModules
        // step is left out.
        assertEquals("deployApp: appName=shop contextRoot=/shop", task.getCommandResult().getResult());

        // A fresh deployApp run asynchronously reports only the one parameter set on it.
        task = (ClientTaskCommand) mgr.createCommand("deployApp");
        set(task.getCurrentStep(0), "appName", "bank");
        assertTrue(runAsync(task, new Vector()));
        assertEquals("deployApp: appName=bank", task.getCommandResult().getResult());
    }

    @Test
    public void transfersFiles() throws Exception {
        // apps is a local file listing two application names; report is the local path the command
        // writes its result to.
        File apps = tmp.newFile(), report = new File(tmp.getRoot(), "report.txt");
        Files.write(apps.toPath(), Arrays.asList("shop", "bank"));
        for (int async = 0; async < 2; async++) {
            // Deleting the report first makes the check read the output of this pass, synchronous
            // (0) or asynchronous (1).
            report.delete();
            AbstractAdminCommand cmd = mgr.createCommand("appStatus");
            set(cmd, "apps", apps.getPath());
            set(cmd, "report", report.getPath());
            if (async == 0)
                cmd.execute();
            else
                assertTrue(runAsync(cmd, new Vector()));
            assertEquals(Arrays.asList("shop: started", "bank: started"), Files.readAllLines(report.toPath()));
            // The local apps file still exists, so the parameter must now hold another path, the
            // copy sent to the server.
            assertFalse(new File((String) cmd.getParameter("apps")).exists()); // the server's copy is gone
        }
    }

    @Test(expected = CommandNotFoundException.class)
    public void unknownCommand() throws Exception {
        mgr.createCommand("noCommand");
    }
}
