/*
 * Ids come from a counter starting at 1, and each id keys its command in one map and its last-use
 * time in another. Creating a session first sweeps out expired entries, and each lookup checks the
 * time, renews it and, for an async session, hands the session to the command. The maps are plain
 * HashMaps, so every access goes through a synchronized method.
 */
package com.ibm.ws.management.cmdframework.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.cmdframework.provider.AbstractAdminCommand;
import com.ibm.websphere.management.exception.SessionTimeoutException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the commands of the open sessions by session id. A session that has not been used for
 * the timeout (milliseconds, system property cmdframework.sessionTimeout, 30 minutes by default)
 * expires; an unknown or expired session gives SessionTimeoutException.
 */
public class TaskCommandSessionMgr {

    private static TraceComponent tc = Tr.register(TaskCommandSessionMgr.class, "TaskCommandSessionMgr", "com.ibm.ws.management.cmdframework.impl");

    /**
     * Read once when the class loads, so a later change to the property has no effect; a value
     * that is not a number also gives the default.
     */
    private static final long timeout = Long.getLong("cmdframework.sessionTimeout", 1800000L).longValue();

    private long lastSessionId = 0;

    private HashMap commands = new HashMap();

    private HashMap lastUsed = new HashMap();

    public synchronized TaskCommandSession createTaskCommandSession(AbstractAdminCommand cmd) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createTaskCommandSession", cmd.getName());
        long now = System.currentTimeMillis();
        // The sweep prunes lastUsed first and then drops from commands every id no longer there,
        // so both maps keep the same ids; for example, with a timeout of 1800000, a session last
        // used at t=0 is removed by a create at t=1800001, but kept at exactly t=1800000.
        for (Iterator i = lastUsed.values().iterator(); i.hasNext();) {
            if (now - ((Long) i.next()).longValue() > timeout)
                i.remove();
        }
        commands.keySet().retainAll(lastUsed.keySet());
        // The pre-increment makes the first id 1, and ids are never reused within this instance.
        TaskCommandSession session = new TaskCommandSession(++lastSessionId);
        commands.put(Long.valueOf(lastSessionId), cmd);
        lastUsed.put(Long.valueOf(lastSessionId), Long.valueOf(now));
        if (tc.isEntryEnabled())
            Tr.exit(tc, "createTaskCommandSession", session);
        return session;
    }

    public synchronized AbstractAdminCommand getAdminCommand(TaskCommandSession session) throws SessionTimeoutException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getAdminCommand", session);
        Long id = Long.valueOf(session.getSessionId());
        Long used = (Long) lastUsed.get(id);
        long now = System.currentTimeMillis();
        // An expired session's entries are removed here as well, so a later lookup with the same
        // handle fails as unknown.
        if (used == null || now - used.longValue() > timeout) {
            removeTaskCommand(session);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getAdminCommand");
            throw new SessionTimeoutException("Command session " + id + " is unknown or expired");
        }
        lastUsed.put(id, Long.valueOf(now));
        AbstractAdminCommand cmd = (AbstractAdminCommand) commands.get(id);
        if (session.isAsync())
            cmd.setAsyncSession(session);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAdminCommand", cmd.getName());
        return cmd;
    }

    public AbstractAdminCommand getTaskCommand(TaskCommandSession session) throws SessionTimeoutException {
        return getAdminCommand(session);
    }

    public synchronized void removeTaskCommand(TaskCommandSession session) {
        commands.remove(Long.valueOf(session.getSessionId()));
        lastUsed.remove(Long.valueOf(session.getSessionId()));
    }
}
