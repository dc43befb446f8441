/*
 * Stand-in for the command framework's result of a command: its value, or the exception it
 * ended with.
 */
package com.ibm.websphere.management.cmdframework;

public interface CommandResult {
    boolean isSuccessful();

    Object getResult();

    Throwable getException();
}
