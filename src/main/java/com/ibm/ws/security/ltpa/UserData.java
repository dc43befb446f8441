package com.ibm.ws.security.ltpa;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user data of a token: named attributes, each with one or more values. The text form
 * (toString) lists the attributes sorted by name as name=value,value;name=value, with the
 * delimiters inside names and values escaped; LTPATokenizer.parseUserData reads it back.
 */
public class UserData implements java.io.Serializable {
    /** The attribute that holds the user id. */
    public static final String USER = "u";
    private TreeMap attributes = new TreeMap();

    public UserData(String userId) {
        addAttribute(USER, userId);
    }

    /** Takes the attributes of a map of names to String[] values, as parseUserData gives. */
    public UserData(Map attributes) {
        this.attributes.putAll(attributes);
    }

    /** Adds the value after the name's present values; returns the former values (null if none). */
    public String[] addAttribute(String name, String value) {
        String[] old = (String[]) attributes.get(name);
        String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
        values[values.length - 1] = value;
        return (String[]) attributes.put(name, values);
    }

    public String[] getAttributes(String name) {
        return (String[]) attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public Object clone() {
        return new UserData(attributes);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String[] values = (String[]) e.getValue();
            sb.append(LTPATokenizer.escape((String) e.getKey())).append(LTPATokenizer.NAME_DELIM);
            for (int j = 0; j < values.length; j++) {
                if (j > 0)
                    sb.append(LTPATokenizer.VALUE_DELIM);
                sb.append(LTPATokenizer.escape(values[j]));
            }
            if (i.hasNext())
                sb.append(LTPATokenizer.ATTR_DELIM);
        }
        return sb.toString();
    }
}
