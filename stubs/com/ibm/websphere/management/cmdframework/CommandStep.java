/*
 * Stand-in for the command framework's step of a task command; its parameters are those of the
 * step's first parameter object.
 */
package com.ibm.websphere.management.cmdframework;

public interface CommandStep {
    String getName();

    Object getParameter(String name);
}
