/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class CommandProviderMetadata extends ModelObject {
    public String getImplClass() {
        return str("implClass");
    }

    public String getResourceBundle() {
        return str("resourceBundle");
    }

    public EList getCommandGroups() {
        return list("commandGroups");
    }

    public EList getCommands() {
        return list("commands");
    }

    public EList getTaskCommands() {
        return list("taskCommands");
    }

    public EList getCommandGroupExts() {
        return list("commandGroupExts");
    }

    public EList getTaskCommandExts() {
        return list("taskCommandExts");
    }
}
