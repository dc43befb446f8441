/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class TaskCommandMetadata extends CommandMetadata {
    public EList getSteps() {
        return list("steps");
    }
}
