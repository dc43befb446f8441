/*
 * Stand-in for the server's access to the Eclipse extension registry: hands on the registry that
 * the Eclipse runtime has set as default (none in a plain JVM), and says isEclipse() only when
 * this class was loaded by an OSGi bundle.
 */
package com.ibm.wsspi.extension;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.FrameworkUtil;

public class ExtensionRegistryFactory {
    private static final ExtensionRegistryFactory instance = new ExtensionRegistryFactory();

    public static ExtensionRegistryFactory instance() {
        return instance;
    }

    public IExtensionRegistry getExtensionRegistry() {
        return RegistryFactory.getRegistry();
    }

    public boolean isEclipse() {
        return FrameworkUtil.getBundle(ExtensionRegistryFactory.class) != null;
    }

    /** The plug-in that declares the server's extension points. */
    public String getDefaultPluginID() {
        return "com.ibm.wsspi.extension";
    }
}
