package com.ibm.ws.management.cmdframework.impl;

import java.io.Serializable;

/**
 * The handle by which a client names a command that the server keeps for it between calls (a
 * task command while its steps are walked, or an admin command run in the background).
 */
public class TaskCommandSession implements Serializable {

    private long sessionId;

    public TaskCommandSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String toString() {
        return "TaskCommandSession " + sessionId;
    }
}
