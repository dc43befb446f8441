package com.ibm.ws.management.cmdframework.impl;

import java.util.HashMap;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Maps the parameter type names of the command metadata to the EMF types of the parameter-data
 * features. String, the Java primitive types and their wrappers, by short or full name, are
 * primitive and map to EMF's data types. Every other type, such as "GenericObject" or
 * "javax.management.ObjectName", is held by a reference to an EObject.
 */
public class ParameterTypeTable {

    /**
     * Type name to EDataType
     */
    private static HashMap typeTable = new HashMap();

    static {
        EcorePackage pkg = EcorePackage.eINSTANCE;
        put(pkg.getEString(), "String", "java.lang.String");
        put(pkg.getEBoolean(), "boolean", null);
        put(pkg.getEBooleanObject(), "Boolean", "java.lang.Boolean");
        put(pkg.getEInt(), "int", null);
        put(pkg.getEIntegerObject(), "Integer", "java.lang.Integer");
        put(pkg.getELong(), "long", null);
        put(pkg.getELongObject(), "Long", "java.lang.Long");
        put(pkg.getEShort(), "short", null);
        put(pkg.getEShortObject(), "Short", "java.lang.Short");
        put(pkg.getEByte(), "byte", null);
        put(pkg.getEByteObject(), "Byte", "java.lang.Byte");
        put(pkg.getEFloat(), "float", null);
        put(pkg.getEFloatObject(), "Float", "java.lang.Float");
        put(pkg.getEDouble(), "double", null);
        put(pkg.getEDoubleObject(), "Double", "java.lang.Double");
        put(pkg.getEChar(), "char", null);
        put(pkg.getECharacterObject(), "Character", "java.lang.Character");
    }

    private static void put(EClassifier type, String shortName, String longName) {
        typeTable.put(shortName, type);
        if (longName != null)
            typeTable.put(longName, type);
    }

    /**
     * Tells whether a parameter of this type is held by an attribute.
     */
    public static boolean isPrimitive(String type) {
        return typeTable.containsKey(type);
    }

    /**
     * Returns the EDataType of a primitive type, and the EObject class for any other type.
     */
    public static EClassifier getParamEClassifierType(String type) {
        EClassifier classifier = (EClassifier) typeTable.get(type);
        return classifier != null ? classifier : EcorePackage.eINSTANCE.getEObject();
    }
}
