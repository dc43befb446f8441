package com.ibm.ws.management.cmdframework.impl;

import com.ibm.websphere.management.cmdframework.commanddata.CommandData;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataPackage;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadataPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Carries an EObject (a copy of it) as EMF XML text, so that it can travel over JMX. For command
 * data, getName() names the command, whose parameter classes must exist before the value is read
 * back; an empty serializer gives null.
 */
public class EObjectSerializer implements Serializable {

    static {
        CommandMetadataPackage.eINSTANCE.getName();
        CommandDataPackage.eINSTANCE.getName();
    }

    private String name;

    private byte[] xml;

    public void setEObjectValue(EObject value) throws IOException {
        name = value instanceof CommandData ? ((CommandData) value).getName() : null;
        Resource resource = new XMIResourceImpl();
        resource.getContents().add(EcoreUtil.copy(value));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resource.save(out, null);
        xml = out.toByteArray();
    }

    public EObject getEObjectValue() throws IOException {
        if (xml == null)
            return null;
        Resource resource = new XMIResourceImpl();
        resource.load(new ByteArrayInputStream(xml), null);
        return resource.getContents().get(0);
    }

    public String getName() {
        return name;
    }
}
