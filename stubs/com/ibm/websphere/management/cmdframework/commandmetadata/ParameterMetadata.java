/*
 * Stand-in for a class of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

public class ParameterMetadata extends BaseMetadata {
    public boolean isRequired() {
        return is("required");
    }

    public String getType() {
        return str("type");
    }

    public String getDefaultValue() {
        return str("defaultValue");
    }

    public boolean isKeyField() {
        return is("keyField");
    }

    /** The value is a client file's path: the file goes to the server before the command runs. */
    public boolean isUploadFile() {
        return is("uploadFile");
    }

    /** The value is a client file's path: the file the command writes comes back there. */
    public boolean isDownloadFile() {
        return is("downloadFile");
    }
}
