package com.ibm.ws.security.ltpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the text forms of the tokens: the token fields split at "%" (user data, expiration,
 * signature) and the user data (name=value,value;name=value). A backslash escapes the next
 * character; escape() writes the escapes for every delimiter of both forms and of
 * AuthzPropToken ("|").
 */
public class LTPATokenizer {
    static final char ATTR_DELIM = ';', NAME_DELIM = '=', VALUE_DELIM = ',';

    static String escape(String s) {
        return s.replaceAll("([\\\\%|;=,])", "\\\\$1");
    }

    static String unescape(String s) {
        return s.replaceAll("(?s)\\\\(.)", "$1");
    }

    /** Splits at each unescaped delimiter; the parts keep their escapes. */
    static String[] split(String s, char delim) {
        ArrayList parts = new ArrayList();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length())
                part.append(c).append(s.charAt(++i));
            else if (c == delim) {
                parts.add(part.toString());
                part.setLength(0);
            } else
                part.append(c);
        }
        parts.add(part.toString());
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /** The fields of a token's text, split at unescaped "%"; the user data field stays escaped. */
    public static String[] parseToken(String token) {
        return split(token, '%');
    }

    /** Maps each attribute name of the user data text to its String[] values. */
    public static Map parseUserData(String userData) {
        Map map = new HashMap();
        String[] attrs = split(userData, ATTR_DELIM);
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i].length() == 0)
                continue;
            String[] nameValues = split(attrs[i], NAME_DELIM);
            String[] values = split(nameValues[1], VALUE_DELIM);
            for (int j = 0; j < values.length; j++)
                values[j] = unescape(values[j]);
            map.put(unescape(nameValues[0]), values);
        }
        return map;
    }
}
