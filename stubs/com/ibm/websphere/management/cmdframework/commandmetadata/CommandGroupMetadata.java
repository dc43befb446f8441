/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class CommandGroupMetadata extends BaseMetadata {
    public EList getCommands() {
        return list("commands");
    }
}
