/*
 * Sample command provider, standing in for a product component that contributes admin commands:
 * META-INF/admin-command-def.xml declares them, SampleCommands*.properties hold their strings.
 * Extension stands in for a second component that extends the first one's groups and tasks.
 */
package sample.admin;

import com.ibm.websphere.management.cmdframework.provider.CommandProvider;

public class SampleCommandProvider extends CommandProvider {

    public static class Extension extends CommandProvider {
    }
}
