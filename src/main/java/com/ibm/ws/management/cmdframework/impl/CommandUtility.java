package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import org.eclipse.emf.ecore.EObject;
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
}
