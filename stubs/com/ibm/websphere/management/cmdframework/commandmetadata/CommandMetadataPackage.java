/*
 * Stand-in for the command framework's metadata model (the commands, groups and extensions that
 * META-INF/admin-command-def.xml declares), registered under eNS_URI. The root element of such a
 * file is a Metadata in this namespace; features are XML attributes and child elements by name.
 */
package com.ibm.websphere.management.cmdframework.commandmetadata;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;

public class CommandMetadataPackage extends ModelPackage {
    public static final String eNS_URI = "urn:cmdframework:commandmetadata";
    public static final CommandMetadataPackage eINSTANCE = new CommandMetadataPackage();

    private CommandMetadataPackage() {
        super("commandmetadata", eNS_URI, CommandMetadataFactory.eINSTANCE);
        EDataType str = EcorePackage.Literals.ESTRING, bool = EcorePackage.Literals.EBOOLEAN;
        EClass base = cls(BaseMetadata.class, null);
        add(base, "name", str, false);
        add(base, "titleKey", str, false);
        add(base, "descriptionKey", str, false);
        add(base, "title", str, false);
        add(base, "description", str, false);
        EClass param = cls(ParameterMetadata.class, base);
        add(param, "required", bool, false);
        add(param, "type", str, false);
        add(param, "defaultValue", str, false);
        add(param, "keyField", bool, false);
        add(param, "uploadFile", bool, false);
        add(param, "downloadFile", bool, false);
        EClass step = cls(CommandStepMetadata.class, base);
        add(step, "parameters", param, true);
        add(step, "priority", str, false);
        add(step, "table", bool, false);
        EClass cmd = cls(CommandMetadata.class, base);
        add(cmd, "parameters", param, true);
        add(cmd, "priority", str, false);
        add(cmd, "private", bool, false);
        add(cmd, "supportLocalMode", bool, false);
        add(cmd, "targetObjectAllowed", bool, false);
        add(cmd, "targetObjectType", str, false);
        add(cmd, "targetObjectTitleKey", str, false);
        add(cmd, "targetObjectDescriptionKey", str, false);
        add(cmd, "targetObjectTitle", str, false);
        add(cmd, "targetObjectDescription", str, false);
        EClass task = cls(TaskCommandMetadata.class, cmd);
        add(task, "steps", step, true);
        EClass group = cls(CommandGroupMetadata.class, base);
        add(group, "commands", str, true);
        EClass groupExt = cls(CommandGroupExtension.class, null);
        add(groupExt, "name", str, false);
        add(groupExt, "commands", str, true);
        EClass taskExt = cls(TaskCommandExtension.class, null);
        add(taskExt, "name", str, false);
        add(taskExt, "baseTaskCommand", str, false);
        add(taskExt, "private", bool, false);
        add(taskExt, "steps", step, true);
        EClass provider = cls(CommandProviderMetadata.class, null);
        add(provider, "implClass", str, false);
        add(provider, "resourceBundle", str, false);
        add(provider, "commandGroups", group, true);
        add(provider, "commands", cmd, true);
        add(provider, "taskCommands", task, true);
        add(provider, "commandGroupExts", groupExt, true);
        add(provider, "taskCommandExts", taskExt, true);
        add(cls(Metadata.class, null), "commandProvider", provider, true);
    }
}
