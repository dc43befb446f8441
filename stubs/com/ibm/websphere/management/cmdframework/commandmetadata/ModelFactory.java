/*
 * Part of the stand-in for the command framework's two EMF models: the EFactory that makes each
 * modelled object of its EClass's Java class, and a dynamic object for classes added at run time.
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class ModelFactory extends EFactoryImpl {
    public EObject create(EClass eClass) {
        Class c = eClass.getInstanceClass();
        if (c == null)
            return super.create(eClass);
        try {
            InternalEObject o = (InternalEObject) c.getDeclaredConstructor().newInstance();
            o.eSetClass(eClass);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(eClass.getName(), e);
        }
    }

    protected EObject create(EPackage pkg, String className) {
        return create((EClass) pkg.getEClassifier(className));
    }
}
