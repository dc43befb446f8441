package com.ibm.ws.management.cmdframework.impl;

import com.ibm.websphere.management.cmdframework.commandmetadata.CommandProviderMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandExtension;

import java.util.Comparator;

/**
 * Orders the task command extensions before they are applied: by the name of the task they
 * extend, then by the class of the provider that declares them, so the steps they add and the
 * ties between equal step priorities do not depend on the order of the class path.
 */
public class TaskCommandExtComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        int order = key(o1, false).compareTo(key(o2, false));
        return order != 0 ? order : key(o1, true).compareTo(key(o2, true));
    }

    private static String key(Object o, boolean provider) {
        TaskCommandExtension ext = (TaskCommandExtension) o;
        return String.valueOf(provider ? ((CommandProviderMetadata) ext.eContainer()).getImplClass() : ext.getName());
    }
}
