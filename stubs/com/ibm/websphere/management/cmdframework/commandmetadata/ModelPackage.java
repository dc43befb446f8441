/*
 * Part of the stand-in for the command framework's two EMF models (commandmetadata, commanddata):
 * an EPackage built with EcoreFactory when its class loads and registered under its own namespace
 * URI, so that XML resources find it. Each EClass names the Java class its objects are made of.
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import java.lang.reflect.Modifier;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public abstract class ModelPackage extends EPackageImpl {
    protected ModelPackage(String name, String nsURI, EFactory factory) {
        setName(name);
        setNsPrefix(name);
        setNsURI(nsURI);
        setEFactoryInstance(factory);
        EPackage.Registry.INSTANCE.put(nsURI, this);
    }

    protected EClass cls(Class instanceClass, EClass superType) {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(instanceClass.getSimpleName());
        c.setInstanceClass(instanceClass);
        c.setAbstract(Modifier.isAbstract(instanceClass.getModifiers()));
        if (superType != null)
            c.getESuperTypes().add(superType);
        getEClassifiers().add(c);
        return c;
    }

    /** An attribute for a data type, a containment reference for a class. */
    protected EStructuralFeature add(EClass c, String name, EClassifier type, boolean many) {
        EStructuralFeature f = type instanceof EClass ? EcoreFactory.eINSTANCE.createEReference()
                : (EStructuralFeature) EcoreFactory.eINSTANCE.createEAttribute();
        if (f instanceof EReference)
            ((EReference) f).setContainment(true);
        f.setName(name);
        f.setEType(type);
        f.setUpperBound(many ? -1 : 1);
        c.getEStructuralFeatures().add(f);
        return f;
    }
}
