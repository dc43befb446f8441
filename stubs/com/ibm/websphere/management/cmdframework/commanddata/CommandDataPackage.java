/*
 * Stand-in for the command framework's command-data model (the values a command runs with),
 * registered under eNS_URI. The EClasses of the parameter objects are added to this package at run
 * time (CommandMetadataMgr.createParamDataEClass) and CommandDataFactory makes their instances.
 */
package com.ibm.websphere.management.cmdframework.commanddata;

import com.ibm.websphere.management.cmdframework.commandmetadata.ModelPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

public class CommandDataPackage extends ModelPackage {
    public static final String eNS_URI = "urn:cmdframework:commanddata";
    public static final CommandDataPackage eINSTANCE = new CommandDataPackage();

    private CommandDataPackage() {
        super("commanddata", eNS_URI, CommandDataFactory.eINSTANCE);
        EClass cmd = cls(CommandData.class, null);
        add(cmd, "name", EcorePackage.Literals.ESTRING, false);
        add(cmd, "params", EcorePackage.Literals.EOBJECT, false);
        EClass step = cls(CommandStepData.class, null);
        add(step, "name", EcorePackage.Literals.ESTRING, false);
        add(step, "cmdParams", EcorePackage.Literals.EOBJECT, true);
        add(step, "enabled", EcorePackage.Literals.EBOOLEAN, false).setDefaultValueLiteral("true");
        add(cls(TaskCommandData.class, cmd), "steps", step, true);
    }
}
