/*
 * Represents an authorization propagation token that carries user attributes and an expiration
 * time, and converts between that object form and UTF-8 bytes laid out as expiration, a '|'
 * delimiter, then the user data text. A token is built either from received bytes, which decode
 * parses at once, or from a user ID or a cloned UserData, whose bytes are produced lazily by
 * encode on the first getBytes call. The cached tokenData is the state these paths share:
 * addAttribute clears it so the next getBytes rebuilds it. isValid reports expiry by throwing, and
 * clone copies the user data and expiration into a new token after pulling current keys from
 * LTPAServerObject.
 */
package com.ibm.ws.security.ltpa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.auth.InvalidTokenException;
import com.ibm.websphere.security.auth.TokenCreationFailedException;
import com.ibm.websphere.security.auth.TokenExpiredException;
import com.ibm.wsspi.security.ltpa.Token;

import java.util.Date;
import java.util.Map;

public class AuthzPropToken implements Token, java.io.Serializable {
    private static final TraceComponent tc = Tr.register(com.ibm.ws.security.ltpa.AuthzPropToken.class,
            (String) null,
            "com.ibm.ejs.resources.security");
    
    /**
     * Pattern gives a two-digit year and hour-of-day 1 to 24 (kk); it is used only in getLogInfo.
     */
    private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yy.MM.dd kk:mm:ss:SSS z");
    private UserData userData; // holds userid|cred
    
    
    private long expiration; // expiration in milliseconds since the epoch (UTC)
    
    private final static char DELIM = '|';
    
    private int defaultExpirationMins = 10; // default 10 minutes
    
    /**
     * Cached encoded form; null means encode must run before getBytes can return bytes.
     */
    private byte[] tokenData = null;
    private byte[] sharedKey = null; // LTPA shared key
    private LTPAPrivateKey privateKey = null;
    private LTPAPublicKey publicKey = null;
    
    private short version = 1; // version number
    
    public AuthzPropToken(byte[] tokenData, byte[] sharedKey, // LTPA sharedkey
    	LTPAPrivateKey privateKey,
        LTPAPublicKey publicKey)
        throws InvalidTokenException, TokenExpiredException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "AuthzPropToken from byte[]");
        // Reset before decode, which sets expiration and userData from the bytes; a missing
        // delimiter or a bad number ends in InvalidTokenException.
        this.expiration = 0;
        this.tokenData = tokenData;
        decode();
        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());
        if (tc.isEntryEnabled())
            Tr.exit(tc, "AuthzPropToken from byte[]");
    }
    
    
    public AuthzPropToken(String userID,
    	long expirationMins,
        byte[] sharedKey, // LTPA sharedkey
        LTPAPrivateKey privateKey,
        LTPAPublicKey publicKey)
        throws TokenCreationFailedException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "AuthzPropToken from accessID");
        // set expiration = currentTime + expirationMins.
        expiration = java.lang.System.currentTimeMillis() +
            (expirationMins * 60 * 1000);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new java.util.Date(expiration));
        // Expiration above is now plus expirationMins in milliseconds, e.g. 10 minutes adds
        // 10*60*1000 = 600000; bytes stay null until getBytes calls encode.
        tokenData = null;
        userData = new UserData(userID);
        
        if (tc.isEntryEnabled())
            Tr.exit(tc, "AuthzPropToken from accessID");
    }
    
    /**
     * Constructor providing control over user data; the token keeps the given
     * expiration (milliseconds since the epoch) of the token it is cloned from.
     */
    protected AuthzPropToken(long tokenExpiration,
        byte[] sharedKey, // LTPA sharedkey
        LTPAPrivateKey privateKey,
        LTPAPublicKey publicKey,
        UserData userData)
        throws TokenCreationFailedException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "AuthzPropToken from userData");
        // Taken as is rather than recomputed from minutes, so a clone expires at the same instant
        // as its source.
        expiration = tokenExpiration;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new java.util.Date(expiration));
        tokenData = null;
        this.userData = userData;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "AuthzPropToken from userData");
    }
    
    protected void encode() {
        
        String userDataToken = userData.toString();
        StringBuffer sb = new StringBuffer();
        // The layout is the decimal expiration, a '|', then UserData's text, e.g. expiration
        // 600000 and user text abc give 600000|abc, which decode splits at the first unescaped
        // '|'.
        sb.append(expiration).append(DELIM).append(userDataToken);
        String tokenString = sb.toString();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "tokenString before encode: " + tokenString);
        // Overwrites any cached bytes; a null result from toBytes leaves tokenData null.
        tokenData = toBytes(tokenString);
    }
    
    protected void decode()
        throws InvalidTokenException {
        String tokenString = toStrings(tokenData);
        int tokenStringLen = tokenString.length();
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Before parsing, length: " + tokenStringLen,
                ", string: " + tokenString);
        
        int startH = 0; // start position of header
        char ch;
        try {
            int savedPos = -1;
            // Scans for the first '|' not preceded by a backslash; the bound stops one short of
            // the end, so a '|' in the last position is never taken as the delimiter. For 1234|abc
            // the '|' sits at index 4, so savedPos becomes 5.
            for (int i = 0; i < tokenStringLen - 1; i++) {
                ch = tokenString.charAt(i);
                if ((i > 0) && (tokenString.charAt(i - 1) == '\\')) // handle escaped
                    continue;
                if ((ch == DELIM) && (savedPos == -1)) {
                    savedPos = i + 1; // found |, user data starts at the next position
                    break;
                }
            }
            
            if (savedPos != -1) {
                // expiration.
                String exp = tokenString.substring(startH, savedPos - 1);
                // For 1234|abc, exp is substring(0, 4) = 1234; a non-numeric prefix makes
                // parseLong throw NumberFormatException, which is rewrapped below.
                expiration = Long.parseLong(exp);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Expiration set to: " + new Date(expiration));
                // Everything after the delimiter, abc in the example, goes to LTPATokenizer and is
                // wrapped in a new UserData that replaces any previous one.
                Map userDataMap = LTPATokenizer.parseUserData(tokenString.substring(savedPos, tokenStringLen));
                userData = new UserData(userDataMap);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "userData after decode: " + userData.toString());
            }
            else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "UserData delimiter not found.");
                throw new InvalidTokenException("UserData delimiter not found.");
            }
        } catch (Exception e) {
            // Funnels every failure inside the try, including the delimiter-not-found case thrown
            // just above and parse errors, into InvalidTokenException while keeping the cause.
            throw new InvalidTokenException(e.getMessage(), e);
        }
    }
    
    public boolean isValid()
        throws InvalidTokenException, TokenExpiredException {
        boolean valid = true;
        java.util.Date currentTime = new Date();
        java.util.Date tokenExpirationTime = new java.util.Date(this.expiration);
        
        // An expiration equal to the current millisecond already counts as expired, since before()
        // is strict.
        boolean currentTokenExpired = !currentTime.before(tokenExpirationTime);
        if (currentTokenExpired) {
            valid = false;
            StringBuffer sb = getLogInfo();
            sb.insert(0, "token expired ");
            if (tc.isDebugEnabled())
                Tr.debug(tc, sb.toString());
            // Expiry is reported by throwing, with the expiration carried in the exception, so a
            // normal return is always true.
            throw new com.ibm.websphere.security.auth.TokenExpiredException(this.expiration, "Token expiration Date: " + tokenExpirationTime + ", current Date: " + currentTime);
        }
        return valid;
    }
    
    private static String toStrings(byte[] input) {
        String output = null;
        try {
            // UTF8 is a charset every Java runtime supports; if it failed, the error would only be
            // traced and null returned.
            output = new String(input, "UTF8");
        } catch (java.io.UnsupportedEncodingException usee) {
            Tr.debug(tc, "to UTF8 Strings =" + usee.toString());
        }
        return output;
    }
    
    private static byte[] toBytes(String input) {
        byte[] output = null;
        try {
            output = input.getBytes("UTF8");
        } catch (java.io.UnsupportedEncodingException usee) {
            Tr.debug(tc, "to UTF8 bytes =" + usee.toString());
        }
        return output;
    }
    
    public byte[] getBytes()
        throws InvalidTokenException, TokenExpiredException {
        // Returns the cached array itself, so bytes decoded in the constructor or built by an
        // earlier call come back without re-encoding or an expiry check.
        if (tokenData != null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Returning existing encoded bytes from token object.");
            return tokenData;
        }
        // first encode the content.
        encode();
        // isValid throws for an expired token, so the caller gets TokenExpiredException even
        // though tokenData has already been cached; a later call then returns those bytes through
        // the branch above without the check.
        if (!isValid())
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expired or invalid LTPA token constructed");
        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());
        return tokenData;
    }
    
    public long getExpiration() {
        return expiration;
    }
    
    UserData getUserData() {
        return userData;
    }
    
    /*
     * Add the specified attribute to the token's UserData object.
     * The encoded token bytes are discarded so they get rebuilt.
     *
     * @param name name of the attribute to add.
     * @param value the value of the attribute to add.
     */
    
    public String[] addAttribute(String name, String value) {
        // Clearing the cache makes the next getBytes re-encode with the new attribute included.
        tokenData = null; // invalid, on add
        return userData.addAttribute(name, value);
    }
    
    /**
     * Gets the values for the specified attribute.
     *
     * @param name The name of the attribute to retrieve the values.
     */
    public String[] getAttributes(String name) {
        return userData.getAttributes(name);
    }
    
    /**
     * This method returns the attribute names within the userdata.
     *
     * Return the attribute names as an enumeration.
     *
     * @return Enumeration indicating the attribute names in an Enumerated object.
     */
    public java.util.Enumeration getAttributeNames() {
        return userData.getAttributeNames();
    }
    
    public String toString() {
        // Shows tokenData, which stays null on a token built from a user ID or by clone until
        // getBytes runs.
        return com.ibm.ws.security.util.StringUtil.toString(tokenData);
    }
    
    public short getVersion() {
        return version;
    }
    
    private StringBuffer getLogInfo() {
        StringBuffer sb = new StringBuffer();
        // Builds a trace line such as name: [v1, v2], for each attribute, followed by the
        // formatted expiration.
        java.util.Enumeration e = this.getAttributeNames();
        while (e.hasMoreElements()) {
            String attributeName = (String) e.nextElement();
            String[] attributeValues = getAttributes(attributeName);
            sb.append(attributeName);
            sb.append(": ");
            sb.append(java.util.Arrays.toString(attributeValues));
            sb.append(", ");
        }
        sb.append("Expiration time: ");
        // The formatter is one static instance shared by all tokens, and SimpleDateFormat is not
        // thread-safe, so concurrent log calls must take turns.
        synchronized (dateFormat) {
            sb.append(dateFormat.format(new java.util.Date(expiration)));
        }
        return sb;
    }
    
    public Object clone() {
        try {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expiration passed into cloned token: " + this.expiration);
            UserData clonedUserData = (UserData) userData.clone();
            // Keys from the primary token factory map are used only when all three of them are
            // present.
            if (LTPAServerObject.primaryTokenFactoryMap != null && LTPAServerObject.primaryTokenFactoryMap.size() > 0) {
                // just get the primary values from the LTPAServerObject
                byte[] primarySharedKey = (byte[]) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_shared_key");
                LTPAPublicKey primaryPublicKey = (LTPAPublicKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_public_key");
                LTPAPrivateKey primaryPrivateKey = (LTPAPrivateKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_private_key");
                if ((primarySharedKey != null &&
                        primaryPrivateKey != null && primaryPublicKey != null)) {
                    this.sharedKey = primarySharedKey;
                    this.privateKey = primaryPrivateKey;
                    this.publicKey = primaryPublicKey;
                }
            }
            // if LTPAServerObject holds all keys, refresh the keys from it
            if ((LTPAServerObject.sharedKey != null &&
                    LTPAServerObject.ltpaPrivKey != null &&
                    LTPAServerObject.ltpaPubKey != null)) {
                // Applied after the map, so the static LTPAServerObject keys win when both sources
                // are complete; these assignments change this token's own fields, not only the
                // clone's.
                this.sharedKey = LTPAServerObject.sharedKey;
                this.privateKey = LTPAServerObject.ltpaPrivKey;
                this.publicKey = LTPAServerObject.ltpaPubKey;
            }
            // The clone gets a cloned UserData and the same expiration but no tokenData, so its
            // bytes are re-encoded on its first getBytes.
            AuthzPropToken clonedToken = new AuthzPropToken(this.expiration, this.sharedKey, this.privateKey, this.publicKey, clonedUserData);
            return clonedToken;
        } catch (Exception e) {
            // Any failure is reported to FFDC and the caller receives null rather than an
            // exception.
            com.ibm.ws.ffdc.FFDCFilter.processException(e, "com.ibm.ws.security.ltpa.AuthzPropToken.clone", "355");
            return null;
        }
    }
}
