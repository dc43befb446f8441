/*
 * Stand-in for a class of the command framework's command-data model (see CommandDataPackage):
 * a command's name and its parameter object (an instance of the command's parameter EClass).
 */
package com.ibm.websphere.management.cmdframework.commanddata;

import com.ibm.websphere.management.cmdframework.commandmetadata.ModelObject;

import org.eclipse.emf.ecore.EObject;

public class CommandData extends ModelObject {
    public String getName() {
        return str("name");
    }

    public void setName(String value) {
        set("name", value);
    }

    public EObject getParams() {
        return (EObject) get("params");
    }

    public void setParams(EObject value) {
        set("params", value);
    }
}
