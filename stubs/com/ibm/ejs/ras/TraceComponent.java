/*
 * Stand-in for the application server's trace component: one per registered class.
 * Entry/exit and debug trace are off unless the system property "trace" is "all" or names
 * a prefix of the class (for example -Dtrace=com.ibm.ws.security).
 */
package com.ibm.ejs.ras;

public class TraceComponent {
    final String name;

    TraceComponent(String name) {
        this.name = name;
    }

    public boolean isEntryEnabled() {
        return isDebugEnabled();
    }

    public boolean isDebugEnabled() {
        String spec = System.getProperty("trace");
        return spec != null && (spec.equals("all") || name.startsWith(spec));
    }
}
