/*
 * Stand-in for the application server's trace component: one per registered class.
 * Entry/exit and debug trace are off unless the system property "trace" is "all" or names
 * a prefix of the class (for example -Dtrace=com.ibm.ws.security).
 */
package com.ibm.ejs.ras;

public class TraceComponent {
    final String name;
    final String bundle;

    TraceComponent(String name, String bundle) {
        this.name = name;
        this.bundle = bundle;
    }

    private boolean enabled() {
        String spec = System.getProperty("trace");
        return spec != null && (spec.equals("all") || name.startsWith(spec));
    }

    public boolean isEntryEnabled() {
        return enabled();
    }

    public boolean isDebugEnabled() {
        return enabled();
    }
}
