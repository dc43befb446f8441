/*
 * Stand-in for the application server's trace service. Entry, exit and debug lines go to
 * stderr when the component's trace is on (see TraceComponent); error and warning always print.
 */
package com.ibm.ejs.ras;

import java.util.Arrays;

public class Tr {
    public static TraceComponent register(Class c, String group, String bundle) {
        return new TraceComponent(c.getName());
    }

    private static String text(Object o) {
        return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
    }

    private static void print(TraceComponent tc, String kind, String msg, Object data) {
        if (!tc.isDebugEnabled() && !kind.equals("error") && !kind.equals("warning"))
            return;
        System.err.println("[" + kind + "] " + tc.name + " " + msg + (data == null ? "" : " " + text(data)));
    }

    public static void entry(TraceComponent tc, String method) {
        print(tc, "entry", method, null);
    }

    public static void entry(TraceComponent tc, String method, Object data) {
        print(tc, "entry", method, data);
    }

    public static void exit(TraceComponent tc, String method) {
        print(tc, "exit", method, null);
    }

    public static void exit(TraceComponent tc, String method, Object data) {
        print(tc, "exit", method, data);
    }

    public static void debug(TraceComponent tc, String msg) {
        print(tc, "debug", msg, null);
    }

    public static void debug(TraceComponent tc, String msg, Object data) {
        print(tc, "debug", msg, data);
    }

    public static void error(TraceComponent tc, String key) {
        print(tc, "error", key, null);
    }

    public static void error(TraceComponent tc, String key, Object data) {
        print(tc, "error", key, data);
    }

    public static void warning(TraceComponent tc, String key) {
        print(tc, "warning", key, null);
    }

    public static void warning(TraceComponent tc, String key, Object data) {
        print(tc, "warning", key, data);
    }
}
