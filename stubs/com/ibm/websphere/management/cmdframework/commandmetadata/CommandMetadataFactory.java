/*
 * Stand-in for the factory of the command framework's metadata model (see CommandMetadataPackage).
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

public class CommandMetadataFactory extends ModelFactory {
    public static final CommandMetadataFactory eINSTANCE = new CommandMetadataFactory();

    public CommandGroupMetadata createCommandGroupMetadata() {
        return (CommandGroupMetadata) create(CommandMetadataPackage.eINSTANCE, "CommandGroupMetadata");
    }
}
