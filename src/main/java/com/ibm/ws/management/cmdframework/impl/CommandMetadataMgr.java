/*
 * Builds and serves one process-wide registry of administrative command metadata. On the first
 * getInstance call, the constructor finds every META-INF/admin-command-def.xml on the thread
 * context class loader and then in the bundles of the Eclipse extension registry. It parses each
 * file into a Metadata tree, creates each declared CommandProvider, and fills name-keyed tables of
 * groups, commands, provider entries and resource bundles. Group and task extensions are only
 * queued while the files are read; they are applied afterward in a fixed order, and then the
 * queues are cleared. Callers look up metadata and providers by command name or by "task+step"
 * name, and get parameter-data EObjects whose EClasses are built on demand and cached in the
 * shared command-data package.
 */
package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceNLS;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataFactory;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataPackage;
import com.ibm.websphere.management.cmdframework.commandmetadata.BaseMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupExtension;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandGroupMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadataFactory;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandMetadataPackage;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandProviderMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.Metadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.ParameterMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandExtension;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.websphere.management.cmdframework.provider.CommandProvider;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.util.AccessController;
import com.ibm.wsspi.extension.ExtensionRegistryFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLMapImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.osgi.framework.Bundle;

/**
 * This class handles command registration and provide find and load capablity
 */
public class CommandMetadataMgr {

    /**
     * Trace variable
     */
    private static TraceComponent tc = Tr.register(CommandMetadataMgr.class,
            "CommandMetadataMgr", "com.ibm.ws.management.resources.cmdframework");
    /**
     * An instance for the Command Metadata Manager
     */
    private static CommandMetadataMgr commandMetadataMgr = null;
    /**
     * Defines if the factory has been initialized
     */
    private static boolean initialized = false;
    /**
     * List of registered group metadata.  the key is group name, and value is
     * the metadata object
     */
    private HashMap cmdGroupMetadataTable = new HashMap();
    /**
     * List of registered group commands.  They key is the group name and
     * value is commands belong to that group
     */
    private HashMap cmdGroupCommandTable = new HashMap();
    /**
     * List of registered command provider.  The key is the command provider
     * name, the value is the instance of the command provider
     */
    private HashMap cmdProviderInstanceTable = new HashMap();
    /**
     * List of registered command command provider table.  The key is command
     * name or its sub step, value is the command provider entry
     */
    private HashMap cmdCommandProviderTable = new HashMap();
    /**
     * Command group and its resource bundle, the key is command group name, the value is
     * the corresponding resource bundle
     */
    private HashMap cmdGroupResBundleTable = new HashMap();
    /**
     * List of registered command metadata.  The key is the command name, the
     * value is the command metadata object
     */
    private HashMap cmdMetadataTable = new HashMap();
    /**
     * Options used during xml load
     */
    private Map loadOptions = new HashMap(1);
    /**
     * List to hold task command extension
     */
    private ArrayList cmdTaskExtsList = new ArrayList();
    /**
     * List to hold new task command extension
     */
    private ArrayList cmdNewTaskExtsList = new ArrayList();
    /**
     * List to hold command group extension
     */
    private ArrayList cmdGrpExtList = new ArrayList();
    /**
     * Factory used by createParamDataEClass to build the EClass, EReference and EAttribute objects
     * that describe a command's parameters.
     */
    private EcoreFactory fac = EcoreFactory.eINSTANCE;
    private EcorePackage pkg = EcorePackage.eINSTANCE;

    /**
     * initialize runs even when skipRegistration is true. It sets the static EMF packages and
     * factories, the XML load option, and the LocalModeGroup entries that registerCommandMetadata
     * later casts and appends to, so any lookup works on an instance that has no registrations.
     */
    private CommandMetadataMgr(boolean skipRegistration) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "CommandMetadataMgr", new Boolean(skipRegistration));

        // initialize the class level variables
        initialize();

        // Load the commands and register it with the framework
        if (!skipRegistration) {
            // Both XML passes register groups and commands at once, but they only queue
            // extensions. The extensions are applied after every file has been read, so an
            // extension in one file can target a group or task declared in any other file. Because
            // the class-loader pass runs first, a command name it registers wins over the same
            // name from a bundle, unless the later copy has a numerically lower priority.
            try {
                // name of the file in the srcpath to be processed.
                String resource = "META-INF/admin-command-def.xml";

                // We have a mechanism to find and register resources
                // by file name. We need this because we have this
                // file being loaded with both  classloaders.
                // Old mechanism first.
                registerMetaDataUsingv6Mechanism(resource);

                // New Eclipse mechanism dependent on Eclipse within the OSGI
                // framework.
                registerMetaDataUsingOSGiMechanism(resource);

                // Group extensions go first, then new-task extensions, then task extensions.
                // registerNewTaskExtensions moves extensions whose name already exists, and those
                // with no base task, into cmdTaskExtsList, which registerTaskExtensions then
                // applies.
                registerCommandGroupExtensions();
                registerNewTaskExtensions();
                registerTaskExtensions();

                // Empties the three pending extension lists once they are applied; the registry
                // tables stay filled. A Throwable thrown earlier skips this call, and the catch
                // only traces it, so the caller still gets the instance, possibly only partly
                // populated.
                cleanup();
            } catch (Throwable e) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "Exception caught ", e);
            }
        }
    }

    /**
     * Finds the extensions of the point "<default plugin id>.admin-command-def" and registers
     * every copy of the resource in each contributing bundle. Each copy uses a BundleClassLocator,
     * so that bundle loads the provider classes named in its own XML.
     */
    private void registerMetaDataUsingOSGiMechanism(String resource) throws IOException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerMetaDataUsingOSGiMechanism", resource);

        // A list of the bundles already processed
        Set processedBundles = new HashSet();

        // Obtain Eclipse registry.
        IExtensionRegistry er = ExtensionRegistryFactory.instance().getExtensionRegistry();

        // Needs both a registry and isEclipse(); if either is missing, the pass only traces and
        // returns, and the class-loader pass remains the only source of metadata.
        if (er != null && ExtensionRegistryFactory.instance().isEclipse()) {

            //  The extension point that we will be looking for
            String extensionPointId = ExtensionRegistryFactory.instance().getDefaultPluginID() + ".admin-command-def";

            //  Now we obtain the extension point
            IExtensionPoint ep = er.getExtensionPoint(extensionPointId);

            // We got something, so process it.
            if (ep != null) {
                // obtain the associated IExtension objects.
                IExtension[] extensions = ep.getExtensions();


                // Iterate over all the objects associated
                // with the extesnion point.
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Processing extension point " + extensionPointId);
                    Tr.debug(tc, "There are " + extensions.length + " extensions");
                }
                // Several extensions can name the same bundle, so processedBundles makes sure that
                // bundle's resources are parsed and registered only once.
                for (int ii = 0; ii < extensions.length; ii++) {

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Processing extension " + extensions[ii].getNamespace());

                    // Locate the bundle of the extension.
                    Bundle current = Platform.getBundle(extensions[ii].getNamespace());
                    // The locator is created for every extension, including those whose bundle is
                    // then skipped as already processed.
                    ClassLocator locator = new BundleClassLocator(current);

                    // Have we processed this bundle already?
                    if (!processedBundles.contains(current)) {

                        // Find all copies of the specified resource.
                        Enumeration resources = locator.locateResources(resource);

                        // Could you find the resource?
                        if (resources == null) {

                            // Trace that the specified
                            // resource could not be located.
                            if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "Unable to locate resource: " + resource);
                            }

                        }
                        // Resource was found. So insert the bundle
                        // into our processed set and process the
                        // located resources.
                        else {

                            // We have now processed this
                            // bundle. Indicate this by inserting
                            // the bundle into our processed set.
                            processedBundles.add(current);

                            // Process all the located resources.
                            while (resources.hasMoreElements()) {
                                // The failure of one file, whether in parsing, a bad root cast or
                                // registration, is traced, and the loop moves on to the next URL.
                                try {
                                    registerMetadata(getMetadata((URL) resources.nextElement()), locator);
                                } catch (Throwable e) {
                                    if (tc.isDebugEnabled()) Tr.debug(tc, "Exception caught ", e);
                                }
                            }
                        }
                    }
                }

            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Unable to find extension point " + extensionPointId);
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Unable to get eclipse registry");
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "registerMetaDataUsingOSGiMechanism", resource);
    }

    /**
     * Asks the thread context class loader for every copy of the resource on its path. Each copy
     * is registered with a ClassLoaderClassLocator, so provider classes load through that same
     * loader.
     */
    private void registerMetaDataUsingv6Mechanism(String resource) throws IOException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerMetaDataUsingv6Mechanism", resource);

        // Obtain the base classloader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Logs which loader is used, since the context loader depends on the calling thread.
        if (tc.isDebugEnabled())
            Tr.debug(tc, "ClassLoader being used is " + loader);

        // Obtain a classlocator to process the resources into a classloader.
        ClassLocator locator = new ClassLoaderClassLocator(loader);
        // Find all copies of the spedified resource.
        Enumeration resources = locator.locateResources(resource);

        // Could you find the resource?
        if (resources == null) {

            // Trace that the specified
            // resource could not be located.
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Unable to locate resource: " + resource);
            }

        }
        // Resource was found. So process the
        // located resources.
        else {

            // Process all the located resources.
            while (resources.hasMoreElements()) {
                // Each URL is handled on its own; an exception from one file is traced and does
                // not stop the remaining copies from loading.
                try {
                    URL url = (URL) resources.nextElement();
                    if (tc.isDebugEnabled()) Tr.debug(tc, "loading data from " + url);
                    registerMetadata(getMetadata(url), locator);
                } catch (Throwable e) {
                    if (tc.isDebugEnabled()) Tr.debug(tc, "Exception caught ", e);
                }
            }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "registerMetaDataUsingv6Mechanism", resource);
    }

    /**
     * Load the xml that represent command metadata
     *
     * @param url Location of the xml which contains command metadata
     */
    protected Metadata getMetadata(URL url) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "get Metadata " + url.getFile());
        // Each file gets its own XMLResourceImpl, loaded with the XML_MAP option that initialize
        // put in loadOptions. The URI is set from the URL first so the resource has an identity
        // before its contents are read.
        Resource xmiResource = new XMLResourceImpl();
        try {

            // Create an URI from the URL representing the XMI metadata.
            xmiResource.setURI(URI.createURI(url.toString()));
            // Load the associated metadata into the xmi resource.
            InputStream in = url.openStream();
            try {
                xmiResource.load(in, loadOptions);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Report the errors recorded by the xmi resource.
            for (Iterator ei = xmiResource.getErrors().iterator(); ei.hasNext(); ) {
                Exception ex = (Exception) ei.next();
                FFDCFilter.processException(ex, "com.ibm.ws.management.cmdframework.impl.CommandMetadataMgr", "59", this);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Exception caught " + ex.getMessage());
                }
            }
        }
        // Returns the first root object as Metadata, which holds the file's command providers. If
        // the load produced no contents, get(0) throws, and the catch in the calling register loop
        // skips that file.
        return (Metadata) xmiResource.getContents().get(0);
    }

    /**
     * Method registerMetadata.
     *
     * @param meta    The command metadata to process
     * @param locator The locator to load the implementation class with
     */
    protected void registerMetadata(Metadata meta, ClassLocator locator) {
        // Calls registerCommandProviderMetadata and traces any checked exception it throws, so one
        // bad file never stops the caller's loop.
        try {
            if (tc.isDebugEnabled()) Tr.debug(tc, "Register commands");

            //Register command provider metadata
            registerCommandProviderMetadata(meta, locator);
        } catch (Exception e) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "Exception thrown during metadata", e);
        }
    }

    /**
     * register the command provider metadata
     *
     * @param metaFile Command file metadata
     * @param locator  The locator to load the implementation class with
     */
    protected void registerCommandProviderMetadata(Metadata metaFile,
                                                   ClassLocator locator)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "get Command Provider Metadata");

        // Each file may declare several providers; each is handled on its own in the loop below.
        EList list = metaFile.getCommandProvider();

        if (tc.isDebugEnabled())
            Tr.debug(tc, "provider metadata list size is " + list.size());

        if (list != null && !list.isEmpty()) {
            // For each provider, in this order: localize its strings, create its class, store the
            // instance under its class name, register its groups, commands and task commands, then
            // queue its extensions.
            for (int i = 0; i < list.size(); i++) {
                CommandProviderMetadata provider =
                        (CommandProviderMetadata) list.get(i);
                // Localization runs before the provider class is loaded, so titles and
                // descriptions are filled in even if creating the class then fails.
                translate(provider);
                try {
                    // The class comes from the locator that found this XML and is built with
                    // newInstance. If two providers name the same implementation class, the later
                    // put replaces the earlier instance in cmdProviderInstanceTable.
                    CommandProvider cmdProvider =
                            (CommandProvider) locator.locateClass(provider.getImplClass()).newInstance();
                    cmdProviderInstanceTable.put(provider.getImplClass(),
                            cmdProvider);

                    //Command group metadata
                    registerCommandGroupMetadata(provider.getCommandGroups());

                    //Command metadata
                    registerCommandMetadata(cmdProvider.initCommandMetadata(provider.getCommands()));
                    // The provider's initCommandMetadata hook gets the declared lists, and
                    // whatever it returns is registered. Task commands also go through
                    // validateTaskCommand, and any that fail are dropped.
                    registerTaskCommandMetadata(cmdProvider.initCommandMetadata(provider.getTaskCommands()));

                    // The extensions are only queued here. They are applied once all files are
                    // loaded, so their target groups and tasks may come from providers read later.
                    addCommandGroupExtensions(provider.getCommandGroupExts());
                    addTaskCommandExtensions(provider.getTaskCommandExts());
                } catch (ClassNotFoundException ex) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command Provider class not found.", ex);
                } catch (InstantiationException ex) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command Provider class not be instantiated.", ex);
                } catch (IllegalAccessException ex) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command Provider class instantiated illegal access exception..", ex);
                } catch (Throwable th) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command Provider class: " + provider.getImplClass() + " cannot be invocated", th);
                }
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No Command Provider is defined");
        }
    }

    /**
     * Localizes the strings of every object the provider contains, using the provider's bundle and
     * the default locale, and does nothing when the provider names no bundle. The two instanceof
     * checks are separate, so an object of both kinds gets both its title and description and its
     * target-object strings.
     */
    private void translate(CommandProviderMetadata provider) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "translate", provider);

        String resourceBundle = provider.getResourceBundle();
        if (resourceBundle != null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "resourceBundle", resourceBundle);
            for (Iterator itr = provider.eAllContents(); itr.hasNext(); ) {
                Object o = itr.next();
                if (o instanceof BaseMetadata) {
                    translate((BaseMetadata) o, resourceBundle, Locale.getDefault());
                }
                if (o instanceof CommandMetadata) {
                    translate((CommandMetadata) o, resourceBundle, Locale.getDefault());
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "translate");
    }

    /**
     * translate java resource files into command readable information
     */
    protected void translate(BaseMetadata meta, String resBundle, Locale locale) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "translate", new Object[]{meta, resBundle, locale});

        //if command group resouce bundle is null or empty, get it from the command provider
        if ((resBundle == null || resBundle.equals("")) && meta instanceof CommandGroupMetadata) {
            resBundle = (String) cmdGroupResBundleTable.get(meta.getName());
        }

        if (resBundle != null) {
            String keyString = meta.getDescriptionKey();
            if (keyString != null) {
                // Each localized value is set only when its key is non-null, so a missing title
                // key leaves any existing title in place.
                meta.setDescription(TraceNLS.getStringFromBundle(resBundle, keyString, locale));
            }
            keyString = meta.getTitleKey();
            if (keyString != null) {
                meta.setTitle(TraceNLS.getStringFromBundle(resBundle, keyString, locale));
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "translate");
        }

    }

    protected void translate(CommandMetadata meta, String resourceBundle, Locale locale) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "translate", meta);

        // A command with no bundle uses the bundle of its registered provider entry. During
        // provider loading that entry exists only if the command name was registered earlier;
        // otherwise the command is only traced and left untranslated.
        if (resourceBundle == null || resourceBundle.equals("")) {
            ProviderTableEntry providerEntry =
                    (ProviderTableEntry) cmdCommandProviderTable.get(meta.getName());
            if (providerEntry != null) {
                resourceBundle = providerEntry.getResouceBundle();
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cannot find command provider");

            }
        }
        if (resourceBundle != null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "resourceBundle", resourceBundle);
            translate((BaseMetadata) meta, resourceBundle, locale);
            String keyString = meta.getTargetObjectDescriptionKey();
            if (keyString != null) {
                // Target-object title and description are resolved from the same bundle and locale
                // as the other strings.
                meta.setTargetObjectDescription(TraceNLS.getStringFromBundle(resourceBundle, keyString, locale));
            }
            keyString = meta.getTargetObjectTitleKey();
            if (keyString != null) {
                meta.setTargetObjectTitle(TraceNLS.getStringFromBundle(resourceBundle, keyString, locale));
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "translate");
        }
    }


    /**
     * register the command group metadata
     *
     * @param groups List of command group
     */
    protected void registerCommandGroupMetadata(List groups) {
        // Merges a provider's groups into the shared tables by name. The first group with a given
        // name keeps the metadata slot, but the commands of every group with that name pile up
        // into one deduplicated list.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerCommandGroupMetadata");
        CommandGroupMetadata cmdGroup = null;

        if (tc.isDebugEnabled())
            Tr.debug(tc, "group metadata list size is " + groups.size());

        if (groups != null && !groups.isEmpty()) {
            for (int i = 0; i < groups.size(); i++) {
                cmdGroup = (CommandGroupMetadata) groups.get(i);
                String group_name = cmdGroup.getName();
                // Example: provider A declares group G with [x, y], and provider B declares G with
                // [y, z]. G's metadata stays A's object, and cmdGroupCommandTable ends up with [x,
                // y, z] for G.
                if (!cmdGroupMetadataTable.containsKey(group_name)) {
                    cmdGroupMetadataTable.put(group_name, cmdGroup);
                } else if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Command Group already exist in the group, possibly Command Group name conflict");
                }


                if (!cmdGroupCommandTable.containsKey(group_name)) {
                    cmdGroupCommandTable.put(group_name, new ArrayList());
                } else if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Command Group already exist in the command group, possibly Command Group name conflict");
                }

                EList list = cmdGroup.getCommands();
                for (int j = 0; j < list.size(); j++) {
                    String command_name = (String) list.get(j);

                    // Null or empty command names in a group are skipped and only traced.
                    if (command_name != null && command_name.length() != 0) {
                        ArrayList cmdList = (ArrayList) cmdGroupCommandTable.get(group_name);
                        if (!cmdList.contains(command_name)) {
                            cmdList.add(command_name);
                        } else if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "Command already exist in this group " +
                                    group_name + ", possibly command name conflict");
                        }
                    } else if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "No command specified for this group");
                    }
                }

                // Assumes the group sits directly inside a CommandProviderMetadata. A non-empty
                // bundle is recorded by group name, and a later provider with the same group name
                // and its own bundle replaces the earlier one.
                String resBundle =
                        ((CommandProviderMetadata) cmdGroup.eContainer()).getResourceBundle();

                if (resBundle != null && !resBundle.equals("")) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "resouce bundle is " + group_name);
                    cmdGroupResBundleTable.put(group_name, resBundle);
                }
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No Command Group is defined");
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerCommandGroupMetadata, ");
    }


    /**
     * register the command group extensions
     */
    protected void registerCommandGroupExtensions() {
        // Applies the queued group extensions to groups that are now registered. An extension
        // whose group name is unknown is traced and dropped, not kept for later.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerCommandGroupExtension");

        CommandGroupMetadata targetedGroup = null;

        if (tc.isDebugEnabled())
            Tr.debug(tc, "group extension metadata list size is " +
                    cmdGrpExtList.size());

        if (cmdGrpExtList != null && !cmdGrpExtList.isEmpty()) {
            for (int i = 0; i < cmdGrpExtList.size(); i++) {
                CommandGroupExtension cmdGrpExt =
                        (CommandGroupExtension) cmdGrpExtList.get(i);
                String group_name = cmdGrpExt.getName();

                if (cmdGroupMetadataTable.containsKey(group_name)) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "group to add extension is " + group_name);

                    try {
                        // containsKey has already passed, so this lookup normally succeeds; the
                        // catch only guards the call's declared exception.
                        targetedGroup = getCommandGroupMetadata(group_name);

                        // Each added name goes into two places: the deduplicated name list in
                        // cmdGroupCommandTable and the group metadata's own command EList, so
                        // callers of listCommands and of getCommandGroupMetadata both see the
                        // extension.
                        EList cmdGrpList = targetedGroup.getCommands();
                        EList list = cmdGrpExt.getCommands();
                        for (int j = 0; j < list.size(); j++) {
                            String command_name = (String) list.get(j);

                            if (command_name != null && command_name.length() != 0) {
                                ArrayList cmdList =
                                        (ArrayList) cmdGroupCommandTable.get(group_name);
                                if (!cmdList.contains(command_name)) {
                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "add command " + command_name);
                                    cmdList.add(command_name);
                                } else if (tc.isDebugEnabled()) {
                                    Tr.debug(tc, "Command already exist in this group " +
                                            group_name + ", possibly command name conflict");
                                }


                                cmdGrpList.add(command_name);
                            } else if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "No command specified for this extension");
                            }
                        }
                    } catch (CommandNotFoundException exc) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Command Group " + group_name +
                                    " does not exist");
                    }
                } else if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command Group " + group_name + " does not exist");
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No Command Group Extension defined");
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerCommandGroupExtension");
    }

    /**
     * register the command group extensions
     *
     * @param cmdGrpExts List of command group extension
     */
    protected void addCommandGroupExtensions(List cmdGrpExts) {
        // Only queues the extensions; a null or empty list adds nothing. They take effect in
        // registerCommandGroupExtensions during construction.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addCommandGroupExtension");

        if (cmdGrpExts != null && !cmdGrpExts.isEmpty()) {
            for (int i = 0; i < cmdGrpExts.size(); i++) {
                cmdGrpExtList.add(cmdGrpExts.get(i));
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "addCommandGroupExtension");
    }

    /**
     * register the task command metadata
     *
     * @param list Task command metadata
     */
    protected void registerTaskCommandMetadata(List list)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Filters task commands through validateTaskCommand and hands the survivors to
        // registerCommandMetadata. An invalid task is dropped entirely, not registered without its
        // steps.
        if (tc.isDebugEnabled())
            Tr.debug(tc, "register Task Command Metadata");

        List tmpList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            TaskCommandMetadata target = (TaskCommandMetadata) list.get(i);
            if (validateTaskCommand(target))
                tmpList.add(target);
        }

        registerCommandMetadata(tmpList);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerTaskCommandMetadata");
    }

    /**
     * register the task extension metadata
     */
    protected void registerNewTaskExtensions() {
        // Sorts each queued extension. If its name is already a command, or it has no base task,
        // it is deferred to cmdTaskExtsList. Otherwise it creates a new task by cloning the base
        // task, renaming the clone, registering it under the extension's provider and merging the
        // extension's steps into it.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerNewTaskExtensions");

        TaskCommandMetadata targetedCmd = null;
        List cmdMetaList = null;

        if (cmdNewTaskExtsList != null && !cmdNewTaskExtsList.isEmpty()) {

            for (int i = 0; i < cmdNewTaskExtsList.size(); i++) {
                TaskCommandExtension cmdTaskExt =
                        (TaskCommandExtension) cmdNewTaskExtsList.get(i);
                try {
                    String task_name = cmdTaskExt.getName();

                    // The name is already registered, so this is an extension of an existing task;
                    // registerTaskExtensions merges its steps later.
                    if (cmdMetadataTable.containsKey(task_name)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Task command " + task_name + " extension base exists.  Add to cmdTaskExtsList");
                        cmdTaskExtsList.add(cmdTaskExt);
                    } else {
                        String base_task_name = cmdTaskExt.getBaseTaskCommand();
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "New task command extension to add is  " +
                                    task_name + " Task base command name is " + base_task_name);

                        // With no base task named, the extension is also deferred. If its name is
                        // still unknown when registerTaskExtensions runs, it is traced and skipped
                        // there.
                        if (base_task_name == null || base_task_name.equals("")) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "Base Task command not found " + base_task_name + ".  Add to exist list for further processing");

                            cmdTaskExtsList.add(cmdTaskExt);
                            continue;
                        }

                        // Cloning leaves the base task's registered metadata unchanged. An unknown
                        // base name throws CommandNotFoundException, which is caught below, and
                        // the extension is dropped. A base that is itself a new-task extension
                        // works only if it was handled earlier in this same loop.
                        targetedCmd = (TaskCommandMetadata)
                                CommandUtility.clone((TaskCommandMetadata) getCommandMetadata(cmdTaskExt.getBaseTaskCommand()));

                        targetedCmd.setName(task_name);

                        targetedCmd.setPrivate(cmdTaskExt.isPrivate());

                        CommandProviderMetadata provider =
                                (CommandProviderMetadata) cmdTaskExt.eContainer();
                        // The provider entry is stored before registerCommandMetadata runs. That
                        // method adds an entry only when none exists, so the new task stays mapped
                        // to the extension's provider. Example: extension "newTask" with base
                        // "baseTask" maps "newTask" to the extension's provider and each step to
                        // "newTask+<step>".
                        cmdCommandProviderTable.put(task_name,
                                new ProviderTableEntry(provider.getImplClass(), provider.getResourceBundle()));

                        //Add the steps to command provider table
                        addTaskExtStepProvider(cmdTaskExt);

                        //Register the new task extension command metadata
                        cmdMetaList = new ArrayList();
                        cmdMetaList.add(targetedCmd);
                        // Registration goes through the normal path, so the clone still faces
                        // validation, LocalModeGroup handling and the priority rules.
                        registerCommandMetadata(cmdMetaList);

                        //Update the steps in command metadata
                        updateTaskExtStep(targetedCmd, cmdTaskExt);
                    }

                } catch (CommandNotFoundException exc) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command " + cmdTaskExt.getName() + " not found.");
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerTaskExtensions");
    }


    /**
     * register the task extension metadata
     */
    protected void registerTaskExtensions() {
        // Merges each deferred extension into the task now registered under its name. The merge
        // changes the registered metadata object in place, because getCommandMetadata returns the
        // table's own object.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerTaskExtensions");

        if (cmdTaskExtsList != null && !cmdTaskExtsList.isEmpty()) {
            //Ordering the list
            Collections.sort(cmdTaskExtsList, new TaskCommandExtComparator());

            for (int i = 0; i < cmdTaskExtsList.size(); i++) {
                TaskCommandExtension cmdTaskExt =
                        (TaskCommandExtension) cmdTaskExtsList.get(i);

                String task_name = cmdTaskExt.getName();

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Task command extension to add is  " + task_name);
                try {
                    TaskCommandMetadata targetedCmd =
                            (TaskCommandMetadata) getCommandMetadata(task_name);

                    //Add the steps to command provider table
                    addTaskExtStepProvider(cmdTaskExt);
                    //Update the steps in command metadata
                    updateTaskExtStep(targetedCmd, cmdTaskExt);
                } catch (CommandNotFoundException exc) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "task Command not found " + task_name + ".  Proceed to add new task cmd");
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerTaskExtensions");
    }

    /**
     * Maps every step of the extension, under "task+step", to the extension's provider and bundle.
     * This makes getCommandProvider(task, step) send that step to the extension's provider, and it
     * replaces any entry already stored for the same step name.
     */
    private void addTaskExtStepProvider(TaskCommandExtension anExt) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addTaskExtStepProvider", anExt.getName());

        String cmdName = anExt.getName();
        CommandProviderMetadata provider =
                (CommandProviderMetadata) anExt.eContainer();

        List steps = anExt.getSteps();
        CommandStepMetadata currStp = null;
        String stpName = null;
        for (int i = 0; i < steps.size(); i++) {
            currStp = (CommandStepMetadata) steps.get(i);
            stpName = getStepEClassName(cmdName, currStp.getName());
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Step name to add to provider table is " + stpName);

            cmdCommandProviderTable.put(stpName, new ProviderTableEntry(provider.getImplClass(),
                    provider.getResourceBundle()));
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "addTaskExtStepProvider");
    }

    /**
     * Merges the extension's steps into the target task by name. A step with the same name is
     * replaced or kept based on priority, and a step with a new name is appended.
     */
    private void updateTaskExtStep(TaskCommandMetadata targetedCmd, TaskCommandExtension cmdTaskExt) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateTaskExtStep", targetedCmd.getName());

        //List of steps from task command metadata
        List targetSteps = targetedCmd.getSteps();
        //List of steps from extenstions
        EList srcSteps = cmdTaskExt.getSteps();

        // The loop runs over a copy. This keeps it stable even if moving a step into the task's
        // list changes the extension's own EList, as EMF does for containment references.
        ArrayList stepList = new ArrayList(srcSteps);

        CommandStepMetadata tmpStp = null;
        CommandStepMetadata currStp = null;
        int index = -1;
        String stpName = null;
        //Add/modify the steps
        for (int i = 0; i < stepList.size(); i++) {
            tmpStp = (CommandStepMetadata) stepList.get(i);
            //Check if it exists in the steps of the task command
            index = getStepIndexFromTask(targetSteps, tmpStp);

            if (index >= 0) {
                currStp = (CommandStepMetadata) targetSteps.get(index);
                // Priorities are compared as integers, and the extension wins ties. Example:
                // extension priority "1" against an existing "5" replaces the step at the same
                // index. Priority "7" against "5" keeps the original, and so does a step of
                // either side that declares no priority, as for commands.
                String extPriority = tmpStp.getPriority(), origPriority = currStp.getPriority();
                if (extPriority != null && !extPriority.equals("") && origPriority != null && !origPriority.equals("")
                        && Integer.valueOf(extPriority).intValue() <= Integer.valueOf(origPriority).intValue()) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Update step " + tmpStp.getName() +
                                " at index " + index);

                    //Update step in task metadata
                    targetSteps.remove(index);
                    targetSteps.add(index, tmpStp);
                } else {
                    //Remove the step from provider table if exist
                    stpName = getStepEClassName(cmdTaskExt.getName(), tmpStp.getName());
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "remove stepname " + stpName + " in provider table");

                    // When the original step is kept, the "task+step" entry that
                    // addTaskExtStepProvider just added is removed. getCommandProvider(task, step)
                    // then falls back to the task's own provider.
                    cmdCommandProviderTable.remove(stpName);
                }
            } else {
                //It is a new step, so add to task metadata
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "add new step " + tmpStp.getName() + " to " +
                            targetedCmd.getName());
                // New steps are appended after all existing ones, in the extension's order.
                targetSteps.add(tmpStp);
            }

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateTaskExtStep");

    }

    /**
     * Linear search by exact step name. It returns the index of the first match, or -1 when the
     * task has no step of that name.
     */
    private int getStepIndexFromTask(List targetSteps, CommandStepMetadata step) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getStepIndexFromTask");

        int index = -1;

        for (int i = 0; i < targetSteps.size(); i++) {
            CommandStepMetadata tmp = (CommandStepMetadata) targetSteps.get(i);


            if (tmp.getName().equals(step.getName())) {
                index = i;
                break;
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getStepIndexFromTask " + index);
        return index;
    }

    /**
     * add the task command extensions in the list to process
     *
     * @param taskExts List of task command extension
     */
    protected void addTaskCommandExtensions(List taskExts) {
        // Only extensions that pass validateTaskCommand are queued, so an extension with a table
        // step lacking a key field never reaches the merge passes.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addTaskCommandExtensions");

        if (taskExts != null && !taskExts.isEmpty()) {
            for (int i = 0; i < taskExts.size(); i++) {
                TaskCommandExtension tmp = (TaskCommandExtension) taskExts.get(i);
                if (validateTaskCommand(tmp))
                    cmdNewTaskExtsList.add(tmp);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "addTaskCommandExtensions");
    }

    /**
     * register the command metadata without provider lookup
     *
     * @param cmdList List of command metadata
     */
    void registerCommandMetadataRemote(List cmdList) {
        // Stores each valid command directly under its name and replaces any existing entry. No
        // priority check, provider entry or LocalModeGroup update is made, so getCommandProvider
        // for these names depends on entries created elsewhere.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerCommandMetadataRemote", cmdList);

        CommandMetadata cmdMetadata = null;

        if (cmdList != null && !cmdList.isEmpty()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Size of meta list is " + cmdList.size());
            for (int i = 0; i < cmdList.size(); i++) {
                cmdMetadata = (CommandMetadata) cmdList.get(i);

                //Do the validity check
                if (!validateCmdMetadata(cmdMetadata))
                    continue;

                String cmdName = cmdMetadata.getName();

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Command registering is " + cmdName);

                cmdMetadataTable.put(cmdName, cmdMetadata);

            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerCommandMetadataRemote");
    }

    /**
     * register the command metadata
     *
     * @param cmdList List of command metadata
     */
    protected void registerCommandMetadata(List cmdList) {
        // Adds validated commands to cmdMetadataTable. The first registration of a name also
        // creates its provider entry, and a later one with the same name replaces it only by
        // priority. Commands that allow local mode are also listed in LocalModeGroup.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "registerCommandMetadata", cmdList);

        CommandMetadata cmdMetadata = null;

        if (cmdList != null && !cmdList.isEmpty()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Size of meta list is " + cmdList.size());

            for (int i = 0; i < cmdList.size(); i++) {
                cmdMetadata = (CommandMetadata) cmdList.get(i);

                //Do the validity check
                if (!validateCmdMetadata(cmdMetadata))
                    continue;

                String cmdName = cmdMetadata.getName();

                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Command registering is " + cmdName + ", metadata: @" + Integer.toHexString(cmdMetadata.hashCode()));
                }

                // This relies on initialize having created the LocalModeGroup list. The name is
                // added even when this copy later loses the priority contest, but the list holds
                // each name only once.
                if (cmdMetadata.isSupportLocalMode()) {
                    ArrayList localModeCmdList =
                            (ArrayList) cmdGroupCommandTable.get("LocalModeGroup");
                    if (!localModeCmdList.contains(cmdName)) {
                        localModeCmdList.add(cmdName);
                    } else if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "Command already exist in Local Mode Group, possibly command name conflict");
                    }
                }


                if (!cmdMetadataTable.containsKey(cmdName)) {
                    cmdMetadataTable.put(cmdName, cmdMetadata);
                    // A provider entry already stored for this name, for example by
                    // registerNewTaskExtensions, is kept instead of being replaced by this
                    // command's container.
                    if (!cmdCommandProviderTable.containsKey(cmdName)) {
                        CommandProviderMetadata provider =
                                (CommandProviderMetadata) cmdMetadata.eContainer();
                        cmdCommandProviderTable.put(cmdName, new ProviderTableEntry(provider.getImplClass(), provider.getResourceBundle()));
                    }
                } else {

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command name conflict, Prioirty will be used");

                    String currPriority = cmdMetadata.getPriority();

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Command priority is " + currPriority);

                    // A replacement needs both priorities to be non-empty, with the new one
                    // numerically smaller. Example: existing "10" and new "3" means the new
                    // metadata replaces the old. A new "" or an existing "" keeps the original.
                    if (currPriority != null && !currPriority.equals("")) {
                        String origPriority =
                                ((CommandMetadata) cmdMetadataTable.get(cmdName)).getPriority();

                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Original command priority is " + origPriority);

                        if (origPriority != null && !origPriority.equals("")) {
                            // A lower value means a higher priority
                            if (Integer.valueOf(currPriority).intValue() < Integer.valueOf(origPriority).intValue()) {
                                cmdMetadataTable.put(cmdName, cmdMetadata);

                                    CommandProviderMetadata provider =
                                            (CommandProviderMetadata) cmdMetadata.eContainer();
                                    cmdCommandProviderTable.put(cmdName, new ProviderTableEntry(provider.getImplClass(), provider.getResourceBundle()));
                            }
                        }
                    }
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "registerCommandMetadata");
    }

    /**
     * Return the EClass object associated with the command that contains all the
     * command's parameter data. Notes, there is no command step associated with
     * this EClass object.
     *
     * @param commandName Command name
     * @return Returns an EClass object
     * @throws CommandNotFoundException Thrown if no command exist with the same name in the system
     */
    public EClass getParamDataEClass(String commandName) throws
            CommandNotFoundException {
        // Parameter-data EClasses are cached in the shared cmddataPackage under the command name.
        // The lookup, and on a miss the build from the registered command's parameters, are
        // synchronized on that package, so one class is built per command. An unknown command
        // throws CommandNotFoundException.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getParamDataEClass", commandName);
        EClass cmdDataClass = null;
        synchronized (cmddataPackage) {
            cmdDataClass =
                    (EClass) cmddataPackage.getEClassifier(commandName);

            if (cmdDataClass == null) {
                cmdDataClass = createParamDataEClass(commandName,
                        getCommandMetadata(commandName).getParameters());
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getParamDataEClass");
        return cmdDataClass;
    }

    /**
     * Builds one EClass for a parameter list and adds it to cmddataPackage, so later
     * getEClassifier calls by the same name find it. An empty or null list gives a class with no
     * features.
     */
    public EClass createParamDataEClass(String className, List params) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createParamDataEClass", className);
        ParameterMetadata param = null;
        EStructuralFeature feature = null;
        EClass cmdDataClass = fac.createEClass();
        cmdDataClass.setName(className);
        if (params != null && !params.isEmpty()) {
            List feats = cmdDataClass.getEStructuralFeatures();
            for (int i = 0; i < params.size(); i++) {
                param = (ParameterMetadata) params.get(i);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Attribute Name " + i + " is " +
                            param.getName());
                String type = param.getType();
                // "GenericObject", "javax.management.ObjectName" and every type that
                // ParameterTypeTable does not call primitive become containment references. Other
                // types become attributes, with their EType taken from ParameterTypeTable.
                if (type.equals("GenericObject") || type.equals("javax.management.ObjectName") || !ParameterTypeTable.isPrimitive(type)) {
                    feature = fac.createEReference();
                    ((EReference) feature).setContainment(true);
                } else {
                    feature = fac.createEAttribute();
                }
                feature.setName(param.getName());
                feature.setEType(ParameterTypeTable.getParamEClassifierType(param.getType()));

                // A default value is set only when the parameter declares one; otherwise the
                // feature keeps EMF's default.
                if (param.getDefaultValue() != null)
                    feature.setDefaultValue(param.getDefaultValue());

                // Features are added while holding the package lock, the same lock
                // getParamDataEClass uses for its lookup.
                synchronized (cmddataPackage) {
                    feats.add(feature);
                }
            }
        }
        synchronized (cmddataPackage) {
            cmddataPackage.getEClassifiers().add(cmdDataClass);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "createParamDataEClass");
        return cmdDataClass;
    }

    /**
     * Method createParamDataEObject.
     *
     * @param commandName Command name to get the EObject
     * @return EObject The EObject reference to the ParamData object
     * @throws CommandNotFoundException if the command does not exist in the system
     */
    public EObject createParamDataEObject(String commandName)
            throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createParamDataEObject", commandName);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "createParamDataEObject");
        // Creates an instance of the command's parameter-data class, building and caching the
        // class first if needed.
        return eFactory.create(getParamDataEClass(commandName));
    }


    /**
     * Method createParamDataEObject.  Creates the parameter data object of a
     * step inside the task command.
     *
     * @param commandName Command name to get the EObject
     * @param stepName    Command step name
     * @return EObject The EObject reference to the ParamData object
     * @throws CommandNotFoundException if the command or the step does not exist in the system
     */
    public EObject createParamDataEObject(String commandName, String stepName)
            throws CommandNotFoundException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "createParamDataEObject",
                    new Object[]{commandName, stepName});

        // Step parameter classes are cached under the name "command+step", separate from the
        // command's own class.
        String className = getStepEClassName(commandName, stepName);
        EClass cmdDataClass =
                (EClass) cmddataPackage.getEClassifier(className);

        if (cmdDataClass == null) {

            //Load metadata for the step
            CommandMetadata tmpMetadata = getCommandMetadata(commandName);
            CommandStepMetadata targetStep = null;

            // The command must be a TaskCommandMetadata for this cast. The step is matched by
            // exact name, and a missing step throws CommandNotFoundException carrying both names.
            List list = ((TaskCommandMetadata) tmpMetadata).getSteps();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Steps are " + list);


            Iterator stepIter = list.iterator();
            while (stepIter.hasNext()) {
                CommandStepMetadata step = (CommandStepMetadata) stepIter.next();
                if (step.getName().equals(stepName)) {
                    targetStep = step;
                    break;
                }
            }

            if (targetStep == null)
                throw new CommandNotFoundException(commandName, stepName);

            List params = targetStep.getParameters();

            // The class is built from the step's own parameters only, not the task's, and is
            // registered under the step name for later calls.
            cmdDataClass = createParamDataEClass(
                    getStepEClassName(commandName, stepName), params);

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "createParamDataEObject", cmdDataClass.getName());

        return eFactory.create(cmdDataClass);
    }

    /**
     * Creates the parameter data object of a step using the given task command metadata.
     *
     * @param commandName Command name
     * @param stepName    Command step name
     * @param tmpMetadata Metadata of the task command
     * @return EObject The EObject reference to the ParamData object
     * @throws CommandNotFoundException if the step does not exist in the command
     */
    public EObject createParamDataEObject(String commandName, String stepName,
                                          CommandMetadata tmpMetadata) throws CommandNotFoundException {
        // Works like the two-name overload but takes the steps from the given metadata instead of
        // the registry. The cache key is still "command+step", so an EClass already built under
        // that name is reused even if this metadata's step parameters differ.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createParamDataEObject",
                    new Object[]{commandName, stepName, tmpMetadata});

        String className = getStepEClassName(commandName, stepName);
        EClass cmdDataClass =
                (EClass) cmddataPackage.getEClassifier(className);

        if (cmdDataClass == null) {

            //Load metadata for the step
            CommandStepMetadata targetStep = null;

            List list = ((TaskCommandMetadata) tmpMetadata).getSteps();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Steps are " + list);


            Iterator stepIter = list.iterator();
            while (stepIter.hasNext()) {
                CommandStepMetadata step = (CommandStepMetadata) stepIter.next();
                if (step.getName().equals(stepName)) {
                    targetStep = step;
                    break;
                }
            }

            if (targetStep == null)
                throw new CommandNotFoundException(commandName, stepName);

            List params = targetStep.getParameters();

            cmdDataClass = createParamDataEClass(
                    getStepEClassName(commandName, stepName), params);

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "createParamDataEObject", cmdDataClass.getName());

        return eFactory.create(cmdDataClass);
    }

    /**
     * Return list of all the command groups registered in the system
     *
     * @return List List of Strings representing command group names
     */
    public Collection listCommandGroups() {

        // Includes LocalModeGroup and every group name ever registered. The read-only view is
        // backed by the live key set.
        return Collections.unmodifiableCollection(cmdGroupCommandTable.keySet());
    }

    /**
     * Return list of all the commands that is associated with the group
     *
     * @param groupName Command group name
     * @return List List of Strings representing commands that is associated
     * with the group
     */
    public Collection listCommands(String groupName) {
        // An unknown group gives an empty set. For a known group, its names are filtered through
        // filterCommandsList, which drops private commands and names with no registered metadata.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "listCommands", groupName);

        Collection tmpList = null;
        if (cmdGroupCommandTable.containsKey(groupName)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "listCommands");
            return Collections.unmodifiableCollection(filterCommandsList((Collection) cmdGroupCommandTable.get(groupName)));
        }

        tmpList = Collections.EMPTY_SET;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "listCommands");

        return tmpList;
    }

    /**
     * Return list of all commands that are not private in the system
     *
     * @return List List of Strings representing all commands in the system
     */
    public Collection listCommands() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "listCommands");

        // Returns the public commands only; private ones are dropped by filterCommandsList.
        Collection tmpList = filterCommandsList(cmdMetadataTable.keySet());

        if (tc.isEntryEnabled())
            Tr.exit(tc, "listCommands");
        return Collections.unmodifiableCollection(tmpList);
    }

    /**
     * Return list of all registed command names
     *
     * @return List List of Strings representing all commands
     */
    public Collection listAllCommands() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "listAllCommands");

        // Unlike listCommands, private commands are included. The read-only view reflects later
        // changes to cmdMetadataTable.
        Set tmpSet = cmdMetadataTable.keySet();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "listAllCommands");
        return Collections.unmodifiableCollection(tmpSet);
    }

    /**
     * Filters out the private commands.
     *
     * @param tmpList Command names
     * @return Names of the commands that are not private
     */
    private Collection filterCommandsList(Collection tmpList) {
        // Keeps only non-private commands. A name with no registered metadata throws in
        // getCommandMetadata, which is traced and skipped, so group lists may quietly shrink here.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "filterCommandsList", tmpList);
        ArrayList outList = new ArrayList();
        CommandMetadata tmpCmd = null;
        Iterator iter = tmpList.iterator();

        while (iter.hasNext()) {

            try {
                tmpCmd = getCommandMetadata((String) iter.next());
                if (!tmpCmd.isPrivate())
                    outList.add(tmpCmd.getName());
            } catch (Throwable th) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Exception caught while filtering commands", th);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "filterCommandsList", outList);

        return outList;

    }

    /**
     * Returns the CommandProvider object associated with this command
     *
     * @param commandName Command name
     * @return CommandProvider A CommandProvider class to invoke the command
     * @throws CommandNotFoundException if the command does not exist in the system
     */
    public CommandProvider getCommandProvider(String commandName)
            throws CommandNotFoundException {
        // Resolves in two steps, from the command name to its ProviderTableEntry, then from that
        // entry's class name to the shared provider instance. It returns whatever the instance
        // table holds for that class, and throws CommandNotFoundException only when no provider
        // entry exists.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandProvider", commandName);

        ProviderTableEntry provider =
                (ProviderTableEntry) cmdCommandProviderTable.get(commandName);
        if (provider != null) {
            String providerName = provider.getImplClass();

            CommandProvider cmdProvider = null;
            cmdProvider = (CommandProvider) cmdProviderInstanceTable.get(providerName);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandProvider", cmdProvider);
            return cmdProvider;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCommandProvider");


        throw new CommandNotFoundException(commandName);
    }

    /**
     * This method will get the command provider associated with the step of
     * the task command.  If the step has no provider of its own, the provider
     * of the task command is returned.
     *
     * @param taskName Task command name
     * @param taskStep The step inside the task command
     * @return CommandProvider Object to invoke the command
     * @throws CommandNotFoundException Thrown if no provider is found
     */
    public CommandProvider getCommandProvider(String taskName, String taskStep)
            throws CommandNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandProvider", new Object[]{taskName, taskStep});

        // A step that has its own "task+step" entry, added by a task extension, uses that
        // provider; otherwise the task's provider is used. Example: if "deploy+stepA" is in the
        // table, that entry is used; if not, "deploy" is used.
        String stepName = getStepEClassName(taskName, taskStep);
        String cmdName = null;


        if (!cmdCommandProviderTable.containsKey(stepName)) {
            cmdName = taskName;
        } else
            cmdName = stepName;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCommandProvider", cmdName);

        return getCommandProvider(cmdName);
    }


    /**
     * Return a CommandMetadata object associated with the command
     *
     * @param commandName Command name
     * @return CommandMetadata The command metadata
     */
    public CommandMetadata getCommandMetadata(String commandName)
            throws CommandNotFoundException {

        // Returns the registered object itself, so changes made by callers, such as the step merge
        // in updateTaskExtStep, change the registry. An unknown name throws
        // CommandNotFoundException.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCommandMetadata( " + commandName + " )");

        CommandMetadata cmdMetadata = null;

        if (cmdMetadataTable.containsKey(commandName)) {
            cmdMetadata = (CommandMetadata) cmdMetadataTable.get(commandName);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Command Provider is " +
                        (CommandProviderMetadata) cmdMetadata.eContainer());

            if (tc.isEntryEnabled())
                Tr.exit(tc, "getCommandMetadata( " + commandName + " ) return cmd metadata: @" + Integer.toHexString(cmdMetadata.hashCode()), cmdMetadata);

            return cmdMetadata;
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "CommandName " + commandName +
                        " does not exist");
            throw new CommandNotFoundException(commandName);
        }
    }

    /**
     * Return a CommandGroupMetadata object associated with specified group
     * name
     *
     * @param groupName Command Group name
     * @return CommandGroupMetadata The command group metadata
     */
    public CommandGroupMetadata getCommandGroupMetadata(String groupName)
            throws CommandNotFoundException {

        // LocalModeGroup is always present, as an empty group created in initialize; every other
        // name comes from registerCommandGroupMetadata.
        if (tc.isDebugEnabled())
            Tr.entry(tc, "getCommandGroupMetadata", groupName);


        if (!cmdGroupMetadataTable.containsKey(groupName))
            throw new CommandNotFoundException(groupName);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCommandGroupMetadata");

        return (CommandGroupMetadata) cmdGroupMetadataTable.get(groupName);
    }

    /**
     * validation check
     */
    private boolean validateCmdMetadata(CommandMetadata metadata) {
        if (tc.isDebugEnabled())
            Tr.entry(tc, "validateCmdMetadata", metadata);

        boolean valid = true;

        // A command that allows a target object must name a non-empty target object type. If it
        // does not, a warning keyed by the command name is logged and the command is rejected.
        if (metadata.isTargetObjectAllowed() &&
                (metadata.getTargetObjectType() == null || metadata.getTargetObjectType().equals(""))) {

            Tr.warning(tc, "ADMF0001W", new Object[]{metadata.getName()});
            valid = false;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "validateCmdMetadata," + valid);
        return valid;
    }

    /**
     * Accepts either a task command or a task extension. Every step marked as a table needs at
     * least one key-field parameter, and the first step without one ends the check with false.
     * Example: a table step with parameters a (not key) and b (key) passes.
     */
    private boolean validateTaskCommand(EObject metadata) {
        if (tc.isDebugEnabled())
            Tr.entry(tc, "validateTaskCommand", metadata);

        List steps = null;
        String name = "";
        boolean valid = true;

        if (metadata instanceof TaskCommandMetadata) {
            steps = ((TaskCommandMetadata) metadata).getSteps();
            name = ((TaskCommandMetadata) metadata).getName();
        } else if (metadata instanceof TaskCommandExtension) {
            steps = ((TaskCommandExtension) metadata).getSteps();
            name = ((TaskCommandExtension) metadata).getName();
        }

        //Check all the steps
        for (int i = 0; i < steps.size(); i++) {
            CommandStepMetadata step = (CommandStepMetadata) steps.get(i);
            //If the step defines a table, then check if it has key field
            if (step.isTable()) {
                //Check if any parameters are key fields
                List parms = step.getParameters();
                boolean hasKeyField = false;
                for (int j = 0; j < parms.size(); j++) {
                    ParameterMetadata parm =
                            (ParameterMetadata) parms.get(j);
                    if (parm.isKeyField()) {
                        hasKeyField = true;
                        break;
                    }
                }

                //We did not find any parameter define as keyfield
                if (hasKeyField == false) {
                    Tr.warning(tc, "ADMF0002W", new Object[]{name});
                    valid = false;
                    break;
                }

            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "validateTaskCommand", new Boolean(valid));
        return valid;
    }

    /**
     * Method initialize.
     */
    private void initialize() {
        // Sets the shared static EMF package and factories from their singleton instances, and
        // gives XML loading an XMLMapImpl. Setting initialized here, during construction, keeps
        // getInstance from building a second manager even if registration later fails.
        if (tc.isDebugEnabled())
            Tr.entry(tc, "initialize");

        // Make sure the package is initialized correctly
        CommandMetadataPackage cmdMetadataPackage = CommandMetadataPackage.eINSTANCE;
        cmddataPackage = CommandDataPackage.eINSTANCE;
        cmdMetadataFactory = CommandMetadataFactory.eINSTANCE;
        eFactory = CommandDataFactory.eINSTANCE;

        XMLMapImpl xmlMap = new XMLMapImpl();
        loadOptions.put("XML_MAP", xmlMap);
        cmdGroupCommandTable.put("LocalModeGroup", new ArrayList());
        // LocalModeGroup gets both a name list and an empty metadata object, so lookups by that
        // name never fail.
        cmdGroupMetadataTable.put("LocalModeGroup", cmdMetadataFactory.createCommandGroupMetadata());
        initialized = true;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "initialize");
    }

    /**
     * Method getStepEClassName.
     *
     * @param commandName Command name
     * @param stepName    Command step name
     * @return String
     */
    public String getStepEClassName(String commandName, String stepName) {
        // Joins a task and a step with '+', for example "deploy" and "stepA" become
        // "deploy+stepA". The result is both the EClass name of the step's parameters and its key
        // in the provider table.
        return commandName + '+' + stepName;
    }

    /**
     * Method getTaskStepName.
     *
     * @param stepEClassName Command step name
     * @return String[]
     */
    public String[] getTaskStepName(String stepEClassName) {
        // Splits "deploy+stepA" into ["deploy", "stepA"]. A name with no '+' makes the second
        // nextToken throw NoSuchElementException. Segments after the second are ignored, so
        // "a+b+c" gives ["a", "b"].
        String[] name = new String[2];
        StringTokenizer token = new StringTokenizer(stepEClassName, "+");
        name[0] = token.nextToken();
        name[1] = token.nextToken();
        return name;
    }
    /**
     * Method: private String[] resolveStep(String taskStep)
     *
     * @input String taskStep
     * @output String[] with the task name and the step name, or null as step name
     */
    private String[] resolveStep(String taskStep) {
        // Splits at the first '+': "a+b+c" gives ["a", "b+c"], and a name with no '+' gives [name,
        // null].
        if (tc.isDebugEnabled())
            Tr.entry(tc, "resolveStep", taskStep);


        String[] step = new String[2];

        int index = taskStep.indexOf('+');

        if (index == -1) {
            step[0] = taskStep;
            step[1] = null;
        } else {
            step[0] = taskStep.substring(0, index);
            step[1] = taskStep.substring(index + 1);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "resolveStep");

        return step;
    }

    /**
     * Keeps the text after the last dot, for example "javax.management.ObjectName" becomes
     * "ObjectName". A name without a dot comes back unchanged.
     */
    private String getShortTypeName(String longName) {
        if (tc.isDebugEnabled())
            Tr.entry(tc, "getShortTypeName", longName);

        String shortName = "";
        int index = longName.lastIndexOf('.');
        if (index != -1)
            shortName = longName.substring(index + 1);
        else
            shortName = longName;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "resolveStep", shortName);

        return shortName;
    }


    /**
     * Clears only the pending extension queues once they are applied. The registry tables keep
     * everything that was registered.
     */
    private void cleanup() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "cleanup");

        cmdTaskExtsList.clear();
        cmdNewTaskExtsList.clear();
        cmdGrpExtList.clear();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "cleanup");

    }

    /**
     * Every feature that is not a reference, such as an attribute, counts as composite; a
     * reference counts only when it is a containment.
     */
    private static boolean isComposite(EStructuralFeature feature) {
        boolean composite = true;
        if (feature instanceof EReference)
            composite = ((EReference) feature).isContainment();
        return composite;
    }

    /**
     * Set in initialize and shared by all instances; it creates the parameter-data EObjects from
     * the generated EClasses.
     */
    static EFactory eFactory;

    /**
     * Shared package that holds every generated parameter-data EClass. It also serves as the lock
     * for classifier lookups and feature additions.
     */
    static EPackage cmddataPackage;

    /**
     * Set in initialize; used to create the empty LocalModeGroup metadata.
     */
    static CommandMetadataFactory cmdMetadataFactory;

    /**
     * Gets the manager with full registration from class-loader and bundle resources.
     */
    public static CommandMetadataMgr getInstance() {
        return getInstance(false);
    }

    /**
     * getInstance method -
     * <p/>
     * <p/>
     * This returns a reference to the singleton object that references the
     * command Manager
     *
     * @return A command framework command Manager
     */


    protected static synchronized CommandMetadataMgr getInstance(boolean skipRegistration) {
        // Synchronized so only one thread builds the manager. The skipRegistration flag of the
        // first call decides for the whole process, and later calls get that same instance
        // whatever flag they pass.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "cleanup", new Boolean(initialized));

        // Create the command metadata manager only once
        if (!initialized)
            commandMetadataMgr = new CommandMetadataMgr(skipRegistration);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getInstance", commandMetadataMgr);

        return commandMetadataMgr;
    }

    /**
     * This is a container class for CommandProvider class name and its corresponding resource bundle
     */
    private class ProviderTableEntry {
        /**
         * Records which provider class serves a command or step, and which bundle translates its
         * strings; getCommandProvider resolves the class name through cmdProviderInstanceTable.
         */
        private String implClass = null;
        private String resouceBundle = null;

        public ProviderTableEntry(String implClass, String resBundle) {
            this.implClass = implClass;
            this.resouceBundle = resBundle;
        }


        /**
         * Returns the implClass.
         *
         * @return String
         */
        public String getImplClass() {
            return implClass;
        }

        /**
         * Returns the resouceBundle.
         *
         * @return String
         */
        public String getResouceBundle() {
            return resouceBundle;
        }

        /**
         * Sets the implClass.
         *
         * @param implClass The implClass to set
         */
        public void setImplClass(String implClass) {
            this.implClass = implClass;
        }

        /**
         * Sets the resouceBundle.
         *
         * @param resouceBundle The resouceBundle to set
         */
        public void setResouceBundle(String resouceBundle) {
            this.resouceBundle = resouceBundle;
        }

    }

    /**
     * Hides where provider classes and XML resources come from, so the same registration code
     * works for a plain class loader and for an OSGi bundle.
     */
    private interface ClassLocator {
        public Class locateClass(String name) throws ClassNotFoundException;

        public Enumeration locateResources(String name) throws IOException;
    }

    /**
     * Loads classes and resources through one OSGi bundle, so providers declared in that bundle's
     * XML load with the bundle's own visibility.
     */
    private class BundleClassLocator
            implements ClassLocator {
        private org.osgi.framework.Bundle _bundle;


	public BundleClassLocator(org.osgi.framework.Bundle bundle){
		_bundle = bundle;
	}
	
	
	public Class locateClass(final String className) throws ClassNotFoundException
	{
		Object rc = null;
		try{
			// Loads inside a privileged action. The ClassNotFoundException thrown by run comes
			// back wrapped in PrivilegedActionException, and its cause is rethrown as the original
			// type.
			rc = AccessController.doPrivileged( new PrivilegedExceptionAction() {
				 public Object run() throws ClassNotFoundException {
					 return _bundle.loadClass(className);
				}
			});
		}
		catch(PrivilegedActionException pae){
			throw (ClassNotFoundException)pae.getCause();
		}
		
		return (Class)rc;
	}
	
	public Enumeration locateResources(final String resourceName) throws IOException
	{
		try{
			return (Enumeration)AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws IOException {
					// Bundle.getResources returns null when the bundle has no such resource; the
					// registration loop checks for that null.
					return _bundle.getResources(resourceName);
				}
			});
		}
		catch(PrivilegedActionException pae){
			throw (IOException)pae.getCause();
		}
	}
}
    /**
     * Loads classes and resources through a given ClassLoader; the constructor uses the thread
     * context loader.
     */
    private class ClassLoaderClassLocator
            implements ClassLocator {
        private ClassLoader _loader;


	public ClassLoaderClassLocator(ClassLoader loader){
		_loader = loader;
	}
	

	public Class locateClass(final String name) throws ClassNotFoundException
	{
		Object rc = null;
		try{
			// Same privileged pattern as the bundle locator: run throws the checked exception, and
			// the catch unwraps the cause so callers see a plain ClassNotFoundException.
			rc = AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws ClassNotFoundException {
					return _loader.loadClass(name);
				}
			});
		}
		catch(PrivilegedActionException pae){
			throw (ClassNotFoundException)pae.getCause();
		}
		
		return (Class)rc;
	}
	
	
	public Enumeration locateResources(final String resourceName) throws IOException
	{
		try{
			return (Enumeration)AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws IOException {
					// ClassLoader.getResources returns every matching URL across the loader's
					// path, so duplicate copies of the resource are each registered.
					return _loader.getResources(resourceName);
				}				 
			});
		}
		catch(PrivilegedActionException pae){
			throw (IOException)pae.getCause();
		}
	}
}
}
