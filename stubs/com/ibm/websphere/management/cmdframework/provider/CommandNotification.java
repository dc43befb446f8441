/*
 * Stand-in for the command framework's notification about a command run asynchronously (the user
 * data of a JMX notification of type "CmdNotification"); status "Completed" ends the run.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandResult;

import java.io.Serializable;

public class CommandNotification implements Serializable {
    private String cmdName, cmdStatus, message;
    private long sessionID;
    private CommandResult result;

    public CommandNotification(String cmdName, String cmdStatus, String message, long sessionID, CommandResult result) {
        this.cmdName = cmdName;
        this.cmdStatus = cmdStatus;
        this.message = message;
        this.sessionID = sessionID;
        this.result = result;
    }

    public String getCmdName() {
        return cmdName;
    }

    public String getCmdStatus() {
        return cmdStatus;
    }

    public String getMessage() {
        return message;
    }

    public long getSessionID() {
        return sessionID;
    }

    public CommandResult getResult() {
        return result;
    }
}
