/*
 * Stand-in for the security runtime's context manager (reached through its factory): keeps
 * the root exception of the thread's last failed security operation.
 */
package com.ibm.ws.security.core;

public class ContextManagerFactory {
    private static final ContextManagerFactory instance = new ContextManagerFactory();
    private final ThreadLocal root = new ThreadLocal();

    public static ContextManagerFactory getInstance() {
        return instance;
    }

    public void setRootException(Throwable t) {
        root.set(t);
    }

    public Throwable getRootException() {
        return (Throwable) root.get();
    }
}
