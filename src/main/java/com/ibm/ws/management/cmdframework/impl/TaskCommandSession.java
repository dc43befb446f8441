package com.ibm.ws.management.cmdframework.impl;

import java.io.Serializable;

/**
 * The handle by which a client names a command that the server keeps for it between calls (a
 * task command while its steps are walked, or an admin command run in the background). A client
 * that runs its command in the background marks the session async.
 */
public class TaskCommandSession implements Serializable {

    private long sessionId;

    private boolean async;

    public TaskCommandSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public String toString() {
        return "TaskCommandSession " + sessionId;
    }
}
