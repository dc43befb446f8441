/*
 * Drives the RemoteCommandMgrImpl MBean through a JMX connection to a CommandServer started in
 * this JVM, invoking each operation by name with a signature taken from the argument classes. EMF
 * objects travel both ways wrapped in EObjectSerializer. Failures arrive as MBeanException, with
 * the operation's exception as cause. The tests cover listing, localized metadata, execution of
 * admin commands, a task command's step session, task parameter processing, and asynchronous
 * execution reported by JMX notification. Command data is built locally with CommandMgr and then
 * sent to the server.
 */
package com.ibm.ws.management.cmdframework.impl;

import static org.junit.Assert.*;

import com.ibm.websphere.management.cmdframework.*;
import com.ibm.websphere.management.cmdframework.commanddata.*;
import com.ibm.websphere.management.cmdframework.commandmetadata.*;
import com.ibm.websphere.management.cmdframework.provider.*;
import com.ibm.ws.management.cmdframework.host.CommandServer;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

import javax.management.*;
import javax.management.remote.JMXConnectorFactory;

import org.eclipse.emf.ecore.EObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the RemoteCommandMgrImpl MBean, called over a JMX connection to CommandServer. */
public class RemoteCommandMgrImplTest {
    private static MBeanServerConnection conn;
    private static ObjectName name;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 yields a free port number, which is released again before the server binds it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // CommandServer.start gives the address the connector connects to; all tests share this
        // one connection and MBean name.
        conn = JMXConnectorFactory.connect(CommandServer.start(port)).getMBeanServerConnection();
        name = new ObjectName(CommandServer.NAME);
    }

    private static Object call(String op, Object... args) throws Exception {
        // The signature uses each argument's runtime class, and a null stands for a String, as
        // with an absent step name. An operation is therefore found only if it declares these
        // exact types, which is why numbers are passed as Integer.
        String[] sig = new String[args.length];
        for (int i = 0; i < args.length; i++)
            sig[i] = args[i] == null ? "java.lang.String" : args[i].getClass().getName();
        return conn.invoke(name, op, args, sig);
    }

    /**
     * An operation's own exception comes wrapped in MBeanException and is returned unwrapped; fail
     * throws an AssertionError, which is not caught, so a call that succeeds fails the test.
     */
    private static Throwable failure(String op, Object... args) throws Exception {
        try {
            call(op, args);
            fail(op);
            return null;
        } catch (MBeanException e) {
            return e.getCause();
        }
    }

    private static EObjectSerializer ser(EObject o) throws Exception {
        EObjectSerializer s = new EObjectSerializer();
        s.setEObjectValue(o);
        return s;
    }

    private static EObject value(Object serializer) throws Exception {
        return ((EObjectSerializer) serializer).getEObjectValue();
    }

    private static Object get(EObject o, String feature) {
        return o.eGet(o.eClass().getEStructuralFeature(feature));
    }

    private static void set(EObject o, String feature, Object value) {
        o.eSet(o.eClass().getEStructuralFeature(feature), value);
    }

    /**
     * Builds the command locally; only its command data is sent to the server.
     */
    private static AbstractAdminCommand command(String cmd) throws Exception {
        return CommandMgr.getCommandMgr().createCommand(cmd);
    }

    @Test
    public void listsGroupsAndCommands() throws Exception {
        assertTrue(((List) call("listCommandGroups")).containsAll(Arrays.asList("ServerGroup", "AppGroup", "LocalModeGroup")));
        assertEquals(new HashSet(Arrays.asList("listServers", "stopServer")), new HashSet((List) call("listCommands", "ServerGroup")));
        // checkConfig is listed only by listAllCommands.
        assertFalse(((List) call("listCommands")).contains("checkConfig"));
        assertTrue(((List) call("listCommands")).contains("deployApp"));
        assertTrue(((List) call("listAllCommands")).contains("checkConfig"));
    }

    @Test
    public void handsOutMetadata() throws Exception {
        Locale fr = Locale.FRENCH;
        assertEquals("Arr\u00eater le serveur", get(value(call("getCommandMetaInfo", "stopServer", fr)), "title"));
        EObject cmd = value(call("getCommandMetaInfo", "stopServer", Locale.getDefault()));
        assertEquals("Stop server", get(cmd, "title")); // the French request left the registered metadata as it was
        assertEquals("Server", get(cmd, "targetObjectTitle"));
        assertEquals("Commandes de serveur", get(value(call("getCommandGroupMetaInfo", "ServerGroup", fr)), "title"));
        assertEquals("Server commands", get(value(call("getCommandGroupMetaInfo", "ServerGroup", Locale.getDefault())), "title"));
        // The bulk operations give one entry per command and one per group.
        assertEquals(((List) call("listAllCommands")).size(), ((Collection) call("getAllCommandMetaInfo", fr)).size());
        assertEquals(((List) call("listCommandGroups")).size(), ((Collection) call("getAllCommandGrpMetaInfo", fr)).size());
        assertTrue(failure("getCommandMetaInfo", "noCommand", fr) instanceof CommandNotFoundException);
        assertTrue(failure("getCommandGroupMetaInfo", "noGroup", fr) instanceof CommandNotFoundException);
    }

    @Test
    public void executesAdminCommands() throws Exception {
        AbstractAdminCommand cmd = command("listServers");
        set(cmd.getCommandData().getParams(), "node", "node1");
        assertEquals(Arrays.asList("node1/server1"), ((CommandResult) call("execute", ser(cmd.getCommandData()))).getResult());
        // The error of a run comes back inside the result rather than as an MBean failure; only an
        // unknown command name is thrown, as checked last.
        CommandResult result = (CommandResult) call("execute", ser(command("listServers").getCommandData()));
        assertTrue(result.getException().getMessage().contains("node")); // a required parameter is unset
        result = (CommandResult) call("execute", ser(command("checkConfig").getCommandData()));
        assertFalse(result.isSuccessful());
        assertEquals("No configuration repository to check", result.getException().getMessage());
        CommandData unknown = CommandDataFactory.eINSTANCE.createCommandData();
        unknown.setName("noCommand");
        assertTrue(failure("execute", ser(unknown)) instanceof CommandNotFoundException);
    }

    /**
     * getCurrentStepInList returns the task metadata, the serialized step data and the step's
     * index; the helper checks the metadata and returns the step data, step name and index. An op
     * of 0 moves to the next step, 1 to the previous, 2 to the named step, and 3 returns the named
     * step.
     */
    private static List step(TaskCommandSession s, EObject data, int op, String stepName) throws Exception {
        List l = (List) call("getCurrentStepInList", s, ser(data), Integer.valueOf(op), stepName);
        assertEquals("deployApp", ((TaskCommandMetadata) value(l.get(0))).getName());
        CommandStepData stepData = (CommandStepData) value(l.get(1));
        return Arrays.asList(stepData, stepData.getName(), l.get(2));
    }

    @Test
    public void walksTaskCommandInSession() throws Exception {
        // contructSteps opens a session for the task and returns it with the serialized task data
        // whose steps the client fills.
        List l = (List) call("contructSteps", "deployApp");
        TaskCommandSession s = (TaskCommandSession) l.get(0);
        TaskCommandData data = (TaskCommandData) value(l.get(1));
        EObject options = (EObject) ((CommandStepData) data.getSteps().get(0)).getCmdParams().get(0);
        set(options, "appName", "shop");

        // before the first move the first step is current: next goes to the second
        List next = step(s, data, 0, null);
        assertEquals(Arrays.asList("mapModules", 1), next.subList(1, 3));
        // Step data sent back to the server carries the values set on it, here the module.
        CommandStepData modules = (CommandStepData) next.get(0);
        set((EObject) modules.getCmdParams().get(0), "module", "web.war");
        assertEquals(Arrays.asList("validate", 2), step(s, modules, 0, null).subList(1, 3));
        CommandStepData validate = (CommandStepData) step(s, modules, 0, null).get(0); // no step beyond: it stays
        // Worked moves: from validate (2), previous gives mapModules (1), and a named move from
        // mapModules gives options (0).
        assertEquals(Arrays.asList("mapModules", 1), step(s, validate, 1, null).subList(1, 3));
        assertEquals(Arrays.asList("options", 0), step(s, modules, 2, "options").subList(1, 3));
        List peek = step(s, data, 3, "mapModules");
        assertEquals(Arrays.asList("mapModules", 1), peek.subList(1, 3));
        // getCurrentStep with op 3 returns just the step data, without the list around it.
        assertEquals("mapModules", ((CommandStepData) value(call("getCurrentStep", s, ser(data), Integer.valueOf(3), "mapModules"))).getName());

        // the peek reset the task data: the module mapping the client sent before is gone
        assertEquals("deployApp: appName=shop", ((CommandResult) call("execute", s, ser(data))).getResult());
        // After execute the session is closed: step calls return null data and a second execute
        // fails.
        assertTrue(failure("execute", s, ser(data)) instanceof CommandLoadException); // the session has ended
        assertNull(((List) call("getCurrentStepInList", s, ser(data), Integer.valueOf(0), null)).get(0));
        assertNull(value(call("getCurrentStep", s, ser(data), Integer.valueOf(0), null)));
        // An unknown task gives null from contructSteps rather than a failure.
        assertNull(call("contructSteps", "noTask"));
    }

    @Test
    public void processesTaskParameters() throws Exception {
        List l = (List) call("contructSteps", "deployApp");
        TaskCommandSession s = (TaskCommandSession) l.get(0);
        TaskCommandData data = (TaskCommandData) value(l.get(1));
        set((EObject) ((CommandStepData) data.getSteps().get(1)).getCmdParams().get(0), "module", "web.war");
        set((EObject) ((CommandStepData) data.getSteps().get(0)).getCmdParams().get(0), "contextRoot", "/shop");
        // processTaskParameters returns the updated task metadata and task data, which replace the
        // client's copy.
        l = (List) call("processTaskParameters", s, ser(data));
        assertEquals(4, ((TaskCommandMetadata) value(l.get(0))).getSteps().size()); // webModule added
        data = (TaskCommandData) value(l.get(1));
        assertFalse(((CommandStepData) data.getSteps().get(1)).isEnabled()); // a context root turns the module mapping off
        // Worked move: from options (0), next skips mapModules (1) and lands on validate (2).
        assertEquals(Arrays.asList("validate", 2), step(s, data, 0, null).subList(1, 3)); // moves skip the disabled step
        // appName was never set in this session, so only contextRoot appears.
        assertEquals("deployApp: contextRoot=/shop", ((CommandResult) call("execute", s, ser(data))).getResult());
    }

    @Test
    public void runsCommandAsynchronously() throws Exception {
        final BlockingQueue received = new LinkedBlockingQueue();
        // The listener is added before executeAsync so the completion notification cannot arrive
        // unheard.
        NotificationListener listener = (n, handback) -> received.add(n);
        conn.addNotificationListener(name, listener, null, null);
        // getCmdSession opens a session for a single command; it is used once here and refused on
        // a second executeAsync.
        TaskCommandSession s = (TaskCommandSession) call("getCmdSession", "stopServer");
        AbstractAdminCommand cmd = command("stopServer");
        set(cmd.getCommandData().getParams(), "force", Boolean.TRUE);
        assertNull(call("executeAsync", s, ser(cmd.getCommandData()))); // still running
        // poll waits up to 20 seconds for the notification; the listener is then removed so later
        // tests receive nothing.
        Notification n = (Notification) received.poll(20, TimeUnit.SECONDS);
        conn.removeNotificationListener(name, listener);
        assertEquals("CmdNotification", n.getType());
        assertEquals(name, n.getSource());
        // The notification's user data is the CommandNotification carrying the command name,
        // status, session id and command result.
        CommandNotification cn = (CommandNotification) n.getUserData();
        assertEquals(Arrays.asList("stopServer", "Completed", s.getSessionId(), "stopped at once"),
                Arrays.asList(cn.getCmdName(), cn.getCmdStatus(), cn.getSessionID(), cn.getResult().getResult()));
        assertTrue(failure("executeAsync", s, ser(cmd.getCommandData())) instanceof CommandLoadException);
        assertTrue(failure("getCmdSession", "noCommand") instanceof CommandNotFoundException);
    }
}
