/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

public abstract class BaseMetadata extends ModelObject {
    public String getName() {
        return str("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public String getTitleKey() {
        return str("titleKey");
    }

    public String getDescriptionKey() {
        return str("descriptionKey");
    }

    public void setTitle(String value) {
        set("title", value);
    }

    public void setDescription(String value) {
        set("description", value);
    }
}
