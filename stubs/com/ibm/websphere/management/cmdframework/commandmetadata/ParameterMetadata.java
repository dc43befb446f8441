/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

public class ParameterMetadata extends BaseMetadata {
    public String getType() {
        return str("type");
    }

    public String getDefaultValue() {
        return str("defaultValue");
    }

    public boolean isKeyField() {
        return is("keyField");
    }
}
