/*
 * Checks the singleton CommandMetadataMgr against the sample command definitions on the test class
 * path. It covers the group and command lists, the effect of extensions on groups, priorities and
 * task steps, and the lookup of metadata and of providers. It also covers the EMF classes built
 * for parameter data and the translation of titles and descriptions. Every test uses the one
 * shared instance, so anything a test registers stays for the others. Lists are sorted or compared
 * with containsAll so the registry's order does not matter.
 */
package com.ibm.ws.management.cmdframework.impl;

import static org.junit.Assert.*;

import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataPackage;
import com.ibm.websphere.management.cmdframework.commandmetadata.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.*;

import org.eclipse.emf.ecore.*;
import org.junit.Test;

import sample.admin.SampleCommandProvider;

/** The jobs of CommandMetadataMgr on the sample definitions (stubs/META-INF/admin-command-def.xml). */
public class CommandMetadataMgrTest {
    private final CommandMetadataMgr mgr = CommandMetadataMgr.getInstance();

    /**
     * Sorting makes the comparison independent of the order in which the registry returns names.
     */
    private List names(Collection c) {
        List l = new ArrayList(c);
        Collections.sort(l);
        return l;
    }

    /**
     * Each step becomes name:priority in the task's step order, so one list checks order and
     * priority together, for example options:1.
     */
    private List stepNames(String task) throws Exception {
        List l = new ArrayList();
        for (Object s : ((TaskCommandMetadata) mgr.getCommandMetadata(task)).getSteps())
            l.add(((CommandStepMetadata) s).getName() + ":" + ((CommandStepMetadata) s).getPriority());
        return l;
    }

    private static Object get(EObject o, String feature) {
        return o.eGet(o.eClass().getEStructuralFeature(feature));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * fail() throws an AssertionError, which the catch does not take, so a call that returns
     * normally fails the test; any other exception passes through unchanged.
     */
    private void assertNotFound(Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (CommandNotFoundException expected) {
        }
    }

    @Test
    public void registersAndListsCommands() {
        // containsAll leaves room for further groups.
        assertTrue(mgr.listCommandGroups().containsAll(Arrays.asList("ServerGroup", "AppGroup", "LocalModeGroup")));
        assertEquals(Arrays.asList("listServers", "stopServer"), names(mgr.listCommands("ServerGroup")));
        assertEquals(Arrays.asList("listServers"), names(mgr.listCommands("LocalModeGroup")));
        assertTrue(mgr.listCommands("noGroup").isEmpty());
        // listAllCommands adds checkConfig and deployWebApp to what listCommands gives;
        // deployWebApp is private, as checked below.
        assertEquals(Arrays.asList("appStatus", "deployApp", "listServers", "showVersion", "stopServer"),
                names(mgr.listCommands()));
        assertEquals(Arrays.asList("appStatus", "checkConfig", "deployApp", "deployWebApp", "listServers",
                "showVersion", "stopServer"), names(mgr.listAllCommands()));
    }

    @Test
    public void appliesExtensionsAndPriorities() throws Exception {
        assertEquals(Arrays.asList("appStatus", "deployApp"), names(mgr.listCommands("AppGroup")));
        assertTrue(mgr.getCommandGroupMetadata("AppGroup").getCommands().contains("appStatus"));
        // the new task is cloned from its base before the base's own extension is applied
        assertEquals(Arrays.asList("options:5", "mapModules:5", "webSettings:5"), stepNames("deployWebApp"));
        assertTrue(mgr.getCommandMetadata("deployWebApp").isPrivate());
        // Worked case: deployApp's extension gives options priority 1 and adds validate.
        // deployWebApp still shows options:5 and no validate because it was cloned before that
        // extension ran, and webSettings is its own step.
        assertEquals(Arrays.asList("options:1", "mapModules:5", "validate:5"), stepNames("deployApp"));
        // The priority is kept as a string.
        assertEquals("2", mgr.getCommandMetadata("showVersion").getPriority());

        // the rejected definitions, registered again, are refused with their warnings
        Metadata file = mgr.getMetadata(getClass().getClassLoader().getResource("META-INF/admin-command-def.xml"));
        CommandProviderMetadata provider = (CommandProviderMetadata) file.getCommandProvider().get(0);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Warnings go to System.err, so it is swapped for a buffer while registering; finally
        // restores it even when registration throws.
        System.setErr(new PrintStream(out, true));
        try {
            mgr.registerCommandMetadata(provider.getCommands());
            mgr.registerTaskCommandMetadata(provider.getTaskCommands());
        } finally {
            System.setErr(err);
        }
        // The captured text is the assertion message, so a failure shows what was written.
        assertTrue(out.toString(), out.toString().contains("ADMF0001W [badTarget]"));
        assertTrue(out.toString(), out.toString().contains("ADMF0002W [brokenTask]"));
        assertFalse(mgr.listAllCommands().contains("badTarget") || mgr.listAllCommands().contains("brokenTask"));
    }

    @Test
    public void looksUpMetadataAndProviders() throws Exception {
        assertEquals("stopServer", mgr.getCommandMetadata("stopServer").getName());
        assertEquals("ServerGroup", mgr.getCommandGroupMetadata("ServerGroup").getName());
        assertNotFound(() -> mgr.getCommandMetadata("noCommand"));
        assertNotFound(() -> mgr.getCommandGroupMetadata("noGroup"));
        assertNotFound(() -> mgr.getCommandProvider("noCommand"));
        // Providers resolve per command and per step: in deployApp, options and validate come from
        // the extension class, mapModules from the base.
        Class base = SampleCommandProvider.class, ext = SampleCommandProvider.Extension.class;
        assertSame(base, mgr.getCommandProvider("stopServer").getClass());
        assertSame(ext, mgr.getCommandProvider("showVersion").getClass());
        assertSame(ext, mgr.getCommandProvider("deployApp", "options").getClass());
        assertSame(base, mgr.getCommandProvider("deployApp", "mapModules").getClass());
        assertSame(ext, mgr.getCommandProvider("deployApp", "validate").getClass());
        assertSame(ext, mgr.getCommandProvider("deployWebApp", "options").getClass());
    }

    @Test
    public void buildsParameterData() throws Exception {
        // The parameter class is built once per command name and registered in CommandDataPackage
        // under that name.
        EClass c = mgr.getParamDataEClass("stopServer");
        assertSame(c, mgr.getParamDataEClass("stopServer"));
        assertSame(c, CommandDataPackage.eINSTANCE.getEClassifier("stopServer"));
        EObject data = mgr.createParamDataEObject("stopServer");
        assertSame(c, data.eClass());
        // A new parameter object starts at the declared defaults: force false, timeout 30.
        assertEquals(Boolean.FALSE, data.eGet(c.getEStructuralFeature("force")));
        assertEquals(Integer.valueOf(30), data.eGet(c.getEStructuralFeature("timeout")));
        for (String ref : new String[]{"server", "options"}) {
            EReference r = (EReference) c.getEStructuralFeature(ref);
            assertTrue(r.isContainment());
            assertSame(EcorePackage.Literals.EOBJECT, r.getEType());
        }
        EObject step = mgr.createParamDataEObject("deployApp", "mapModules");
        // A step's class is named task+step and is reused across calls.
        assertEquals("deployApp+mapModules", step.eClass().getName());
        assertSame(step.eClass(), mgr.createParamDataEObject("deployApp", "mapModules").eClass());
        assertTrue(step.eClass().getEStructuralFeature("module") instanceof EAttribute);
        // The three-argument form uses the task metadata it is given instead of a registered one,
        // so a clone of deployWebApp serves under the unregistered name otherTask.
        TaskCommandMetadata other = (TaskCommandMetadata) CommandUtility.clone(mgr.getCommandMetadata("deployWebApp"));
        EObject web = mgr.createParamDataEObject("otherTask", "webSettings", other);
        assertEquals("default_host", web.eGet(web.eClass().getEStructuralFeature("virtualHost")));
        assertNotFound(() -> mgr.createParamDataEObject("deployApp", "noStep"));
    }

    @Test
    public void translatesStrings() throws Exception {
        // The registered metadata holds the default-locale strings.
        CommandMetadata cmd = mgr.getCommandMetadata("stopServer");
        assertEquals("Stop server", get(cmd, "title"));
        assertEquals("Stops a running server", get(cmd, "description"));
        assertEquals("Server", get(cmd, "targetObjectTitle"));
        assertEquals("The server to stop", get(cmd, "targetObjectDescription"));
        assertEquals("Server commands", get(mgr.getCommandGroupMetadata("ServerGroup"), "title"));
        assertEquals("Deployment options", get((EObject) ((TaskCommandMetadata) mgr.getCommandMetadata("deployApp")).getSteps().get(0), "title"));

        // Translation writes into the object passed in, so a clone is translated to keep the
        // shared registered metadata in English for the other tests.
        cmd = (CommandMetadata) CommandUtility.clone(cmd);
        mgr.translate(cmd, null, Locale.FRENCH);
        assertEquals("Arr\u00eater le serveur", get(cmd, "title"));
        assertEquals("Le serveur \u00e0 arr\u00eater", get(cmd, "targetObjectDescription"));
        CommandGroupMetadata group = (CommandGroupMetadata) CommandUtility.clone(mgr.getCommandGroupMetadata("ServerGroup"));
        mgr.translate(group, null, Locale.FRENCH);
        assertEquals("Commandes qui g\u00e8rent les serveurs", get(group, "description"));
    }
}
