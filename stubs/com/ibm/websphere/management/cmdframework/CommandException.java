/*
 * Stand-in for the command framework's exception for a command that cannot be made or run.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }
}
