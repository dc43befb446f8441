/*
 * Part of the stand-in for the command framework's two EMF models: the base of the modelled
 * objects, whose getters and setters go through eGet/eSet by feature name.
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public abstract class ModelObject extends DynamicEObjectImpl {
    protected Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected String str(String feature) {
        return (String) get(feature);
    }

    protected boolean is(String feature) {
        return ((Boolean) get(feature)).booleanValue();
    }

    protected EList list(String feature) {
        return (EList) get(feature);
    }

    protected void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }
}
