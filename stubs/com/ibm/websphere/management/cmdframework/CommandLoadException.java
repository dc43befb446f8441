/*
 * Stand-in for the command framework's exception for command data that cannot be loaded.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandLoadException extends Exception {
    public CommandLoadException(Throwable cause) {
        super(cause);
    }
}
