/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class TaskCommandExtension extends ModelObject {
    public String getName() {
        return str("name");
    }

    public String getBaseTaskCommand() {
        return str("baseTaskCommand");
    }

    public boolean isPrivate() {
        return is("private");
    }

    public EList getSteps() {
        return list("steps");
    }
}
