/*
 * Stand-in for a class of the command framework's command-data model (see CommandDataPackage):
 * a task command's data with the data of its steps.
 */
package com.ibm.websphere.management.cmdframework.commanddata;

import org.eclipse.emf.common.util.EList;

public class TaskCommandData extends CommandData {
    public EList getSteps() {
        return list("steps");
    }
}
