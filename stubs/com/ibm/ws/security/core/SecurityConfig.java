/*
 * Stand-in for the security runtime's configuration: holds the settings the host gives it
 * and hands them out by name; a setting never given is null.
 */
package com.ibm.ws.security.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecurityConfig {
    private static final SecurityConfig config = new SecurityConfig();
    private final Map values = Collections.synchronizedMap(new HashMap());

    public static SecurityConfig getConfig() {
        return config;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
