/*
 * Stand-in for the command framework's exception for an unknown command, group or task step.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandNotFoundException extends Exception {
    public CommandNotFoundException(String name) {
        super(name);
    }

    public CommandNotFoundException(String commandName, String stepName) {
        super(commandName + "+" + stepName);
    }
}
