/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;

public class CommandMetadata extends BaseMetadata {
    public EList getParameters() {
        return list("parameters");
    }

    public String getPriority() {
        return str("priority");
    }

    public boolean isPrivate() {
        return is("private");
    }

    public void setPrivate(boolean value) {
        set("private", Boolean.valueOf(value));
    }

    public boolean isSupportLocalMode() {
        return is("supportLocalMode");
    }

    public boolean isTargetObjectAllowed() {
        return is("targetObjectAllowed");
    }

    public String getTargetObjectType() {
        return str("targetObjectType");
    }

    public String getTargetObjectTitleKey() {
        return str("targetObjectTitleKey");
    }

    public String getTargetObjectDescriptionKey() {
        return str("targetObjectDescriptionKey");
    }

    public void setTargetObjectTitle(String value) {
        set("targetObjectTitle", value);
    }

    public void setTargetObjectDescription(String value) {
        set("targetObjectDescription", value);
    }
}
