/*
 * Stand-in for a class of the command framework's command-data model (see CommandDataPackage):
 * a step's name, its parameter objects (one per row of a table step) and whether it is enabled.
 */
package com.ibm.websphere.management.cmdframework.commanddata;

import com.ibm.websphere.management.cmdframework.commandmetadata.ModelObject;

import org.eclipse.emf.common.util.EList;

public class CommandStepData extends ModelObject {
    public String getName() {
        return str("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public EList getCmdParams() {
        return list("cmdParams");
    }

    public boolean isEnabled() {
        return is("enabled");
    }

    public void setEnabled(boolean value) {
        set("enabled", Boolean.valueOf(value));
    }
}
