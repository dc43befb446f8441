/*
 * Stand-in for the factory of the command framework's command-data model (see CommandDataPackage):
 * create(EClass) also makes the parameter objects of the EClasses added at run time.
 */
package com.ibm.websphere.management.cmdframework.commanddata;

import com.ibm.websphere.management.cmdframework.commandmetadata.ModelFactory;

public class CommandDataFactory extends ModelFactory {
    public static final CommandDataFactory eINSTANCE = new CommandDataFactory();

    public CommandData createCommandData() {
        return (CommandData) create(CommandDataPackage.eINSTANCE, "CommandData");
    }

    public TaskCommandData createTaskCommandData() {
        return (TaskCommandData) create(CommandDataPackage.eINSTANCE, "TaskCommandData");
    }

    public CommandStepData createCommandStepData() {
        return (CommandStepData) create(CommandDataPackage.eINSTANCE, "CommandStepData");
    }
}
