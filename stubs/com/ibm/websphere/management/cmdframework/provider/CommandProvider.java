/*
 * Stand-in for the base class of a command provider, the component that declares commands in its
 * META-INF/admin-command-def.xml. initCommandMetadata lets a provider adjust its declared commands
 * before they are registered; by default they are registered as declared.
 */
package com.ibm.websphere.management.cmdframework.provider;

import java.util.List;

public abstract class CommandProvider {
    public List initCommandMetadata(List cmdMetadata) {
        return cmdMetadata;
    }
}
