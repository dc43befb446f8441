/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class CommandStepMetadata extends BaseMetadata {
    public EList getParameters() {
        return list("parameters");
    }

    public String getPriority() {
        return str("priority");
    }

    public boolean isTable() {
        return is("table");
    }
}
