/*
 * Represents an LTPA token that is either built for a user and later signed and encrypted, or
 * rebuilt by decrypting bytes received from elsewhere. Outgoing tokens go through getBytes: sign
 * signs the user data string with the private key, then encrypt appends the expiration and the
 * Base64 signature to the user data and encrypts the result with the shared key. Incoming tokens
 * go from the byte constructor into decrypt, which restores the user data, expiration and
 * signature. isValid then checks the time and verifies the signature with the public key. Two
 * static caches, each guarded by its own map, reuse encryption and verification results across all
 * instances for up to one minute.
 */
package com.ibm.ws.security.ltpa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.auth.InvalidTokenException;
import com.ibm.websphere.security.auth.TokenCreationFailedException;
import com.ibm.websphere.security.auth.TokenExpiredException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.security.util.StringUtil;
import com.ibm.wsspi.security.ltpa.Token;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * An LTPA token with methods for creating and validating signatures. A digital signature
 * is created from the token's user data prior to encryption. This signature is used during
 * validation of decrypted token objects to verify that the token data was not tampered with.
 */

public class LTPAToken implements Token, Serializable {
    private static final TraceComponent tc = Tr.register(LTPAToken.class, null, "com.ibm.ejs.resources.security");

    /**
     * Every instance shares this formatter, so getLogInfo formats under a lock on it because
     * SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd kk:mm:ss:SSS z");
    private UserData userData;
    /**
     * Milliseconds since the epoch; the token passes isValid only while the current time is before
     * this value.
     */
    private long expiration;
    private int defaultExpirationMins = 120;
    /**
     * Set by sign for new tokens or by decrypt for received ones; encrypt Base64-encodes it, so it
     * must be set before encrypt runs.
     */
    private byte[] signature;
    public static final String DELIM = "%";
    /**
     * Holds the last encryption result or the received bytes; null means the next getBytes call
     * must sign and encrypt again.
     */
    private byte[] encryptedBytes = null;
    private byte[] sharedKey = null;
    private LTPAPrivateKey privateKey = null;
    private LTPAPublicKey publicKey = null;
    private String userId = null;
    private short version = 1;

    /**
     * Creates a token instance from an encrypted byte array received from a client or another server.
     * The contained authentication data is decrypted.
     * 
     * @param incomingEncryptedBytes Encrypted token bytes
     */
    public LTPAToken(byte[] incomingEncryptedBytes, byte[] sharedKey, LTPAPrivateKey privKey, LTPAPublicKey pubKey)
                    throws InvalidTokenException, TokenExpiredException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "validate LTPAToken from byte[]");
        // The raw bytes are checked before any field is set, so a null or empty array fails at
        // once with InvalidTokenException.
        checkTokenBytes(incomingEncryptedBytes);
        // decrypt overwrites this with the expiration read from the token itself.
        this.expiration = 0;
        this.sharedKey = sharedKey;
        this.privateKey = privKey;
        this.publicKey = pubKey;
        // The keys and bytes must be stored before decrypt, which reads encryptedBytes and
        // sharedKey; keeping the bytes also lets getBytes return them without signing again.
        this.encryptedBytes = incomingEncryptedBytes;
        decrypt();
        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());
        if (tc.isEntryEnabled())
            Tr.exit(tc, "validate LTPAToken from byte[]");

    }

    /**
     * Creates a token instance for the given user that expires after the given number of minutes.
     */
    public LTPAToken(String userUniqueId, long expiry, byte[] sharedKey, LTPAPrivateKey privKey, LTPAPublicKey pubKey) throws TokenCreationFailedException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "new LTPAToken from accessID");
        encryptedBytes = null;
        // Adds one extra minute before truncating, so the token lasts between expiry and expiry
        // plus one minutes; for example, created at 10:00:30.500 with expiry 120, this gives
        // 12:01:30.500.
        expiration = System.currentTimeMillis() + expiry * 60 * 1000 + 60 * 1000; // set expiration in milliseconds, and round up the minute
        // Drops seconds and milliseconds: 12:01:30.500 becomes 12:01:00.000.
        expiration = (expiration / 60000) * 60000; // set expiration to zero seconds
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new Date(expiration));
        this.sharedKey = sharedKey;
        this.privateKey = privKey;
        this.publicKey = pubKey;
        // No signature is made here; the first getBytes call signs and encrypts.
        userData = new UserData(userUniqueId);
        userId = userUniqueId;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "new LTPAToken from accessID");

    }

    /**
     * Creates a new token instance for the given user data that keeps the expiration of the token it is cloned from.
     * 
     * @param userData The user data of the token.
     */

    protected LTPAToken(long incomingExpiration, byte[] sharedKey, LTPAPrivateKey privKey, LTPAPublicKey pubKey, UserData userData) throws TokenCreationFailedException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "new LTPAToken from clone");
        encryptedBytes = null;
        // The expiration is kept as given, not recomputed from the current time, so a clone
        // expires when its source does.
        expiration = incomingExpiration;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new Date(expiration));

        this.sharedKey = sharedKey;
        this.privateKey = privKey;
        this.publicKey = pubKey;
        // The UserData object is stored as passed; clone hands in a clone of its own user data.
        this.userData = userData;
        if (tc.isEntryEnabled())
            Tr.exit(tc, "new LTPAToken from clone");

    }

    /**
     * Encrypt cache. encryptCache maps the token string to its encrypted bytes. encryptKeys holds
     * the same keys in insertion order and encryptTimes their insertion times, so the heads of both
     * lists always describe the oldest entry and must be removed together.
     */
    static final LinkedList encryptTimes = new LinkedList(), encryptKeys = new LinkedList();
    /**
     * All reads and writes of this map and of both lists happen inside blocks synchronized on this
     * map.
     */
    static final HashMap encryptCache = new HashMap();
    /**
     * Count cache misses and hits; they only appear in debug trace.
     */
    static long ecreated = 0;
    static long ecacheHits = 0;

    protected void encrypt() {
        byte[] tokenBytes;
        // The signature must already be set, normally by sign, since it is Base64 encoded here.
        String strSig = StringUtil.toString(Base64Coder.base64Encode(signature));
        byte[] userBytes = toBytes(userData.toString());
        // Builds the tail of '%', expiration, '%' and Base64 signature that follows the user data;
        // decrypt reads the same order back as fields 1 and 2.
        StringBuffer sb = new StringBuffer(DELIM);
        sb.append(expiration).append(DELIM).append(strSig);
        String tokenData = sb.toString();
        tokenBytes = StringUtil.getBytes(tokenData);
        synchronized (encryptCache) {
            // A hit copies the cached array into a new one, so this token does not share the
            // cached instance.
            byte[] aData = (byte[]) encryptCache.get(tokenData);
            if (aData != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cache hit in encrypt.");
                encryptedBytes = new byte[aData.length];
                ecacheHits++;
                System.arraycopy(aData, 0, encryptedBytes, 0, aData.length);
                return;
            }
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "tokenData before encrypt: " + tokenData);
        }
        // The plaintext is the UTF-8 user data followed directly by the tail, for example
        // userdata%expiration%signature.
        byte[] combined = new byte[userBytes.length + tokenBytes.length];

        for (int i = 0; i < userBytes.length; i++)
            combined[i] = userBytes[i];

        for (int i = userBytes.length; i < combined.length; i++)
            combined[i] = tokenBytes[i - userBytes.length];

        // Encryption runs outside the lock; only the cache lookup and the update hold it.
        encryptedBytes = LTPACrypto.encrypt(combined, sharedKey);

        synchronized (encryptCache) {
            ecreated++;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "encrypt [" + ecreated + "/" + ecacheHits + "]added:" + tokenData);
            // The array stored here is the same one this token keeps, which is why getBytes hands
            // out clones.
            encryptCache.put(tokenData, encryptedBytes);
            encryptKeys.addLast(tokenData);
            encryptTimes.addLast(new Long(System.currentTimeMillis()));
            // Caps the cache at 5000 entries by dropping the oldest; a key and its time are
            // removed together so both lists stay aligned with the map.
            while (encryptCache.size() > 5000) {
                encryptTimes.removeFirst();
                encryptCache.remove(encryptKeys.removeFirst());
            }
            // Then drops entries older than one minute; the entry just added is younger than that,
            // so the lists never empty and getFirst cannot fail.
            long cutoffInMillis = System.currentTimeMillis();
            while (cutoffInMillis - ((Long) encryptTimes.getFirst()).longValue() > 60000) {
                encryptTimes.removeFirst();
                encryptCache.remove(encryptKeys.removeFirst());
            }
        }
    }

    protected void decrypt() throws InvalidTokenException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "decrypt");
        try {
            // The stored bytes are cloned before decryption so the call cannot alter the array
            // later returned by getBytes.
            byte[] unencryptedBytes = LTPACrypto.decrypt(encryptedBytes.clone(), sharedKey);
            // Decrypted output that is null or empty is rejected the same way as raw input.
            checkTokenBytes(unencryptedBytes);

            String[] usr = LTPATokenizer.parseToken(toStrings(unencryptedBytes));
            // Field 0 holds the user data, which is parsed into an attribute map.
            Map attributes = LTPATokenizer.parseUserData(usr[0]);

            userData = new UserData(attributes);
            String tokenString = StringUtil.toString(unencryptedBytes);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "tokenString after decrypt: " + tokenString);
            String[] fields = LTPATokenizer.parseToken(tokenString);

            // An expire attribute in the user data takes precedence over the separate expiration
            // field.
            String[] parsedExpire = userData.getAttributes("expire");
            if (parsedExpire != null && parsedExpire[0] != null) { // expiration carried in the user data
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Getting expiration from userdata area: " + new Date(Long.parseLong(parsedExpire[0])));
                expiration = Long.parseLong(parsedExpire[0]);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Expiration set to: " + new Date(expiration));
                }
            } else { // expiration carried in the separate expiration field
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Getting expiration from expiration field: " + new Date(Long.parseLong(fields[1])));
                expiration = Long.parseLong(fields[1]);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Expiration set to: " + new Date(expiration));
                }
            }
            // Field 2 is the Base64 signature; it is only stored here and is checked later by
            // isValid.
            byte[] sig = StringUtil.getBytes(Base64Coder.base64Decode(fields[2]));
            setSignature(sig);

        } catch (Throwable e) {
            // Any failure, including a parse error or a missing field, is recorded as the root
            // exception and rethrown as InvalidTokenException.
            ContextManagerFactory.getInstance().setRootException(e);
            throw new InvalidTokenException(e.getMessage(), e);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "decrypt");
    }

    protected void sign() throws NoSuchAlgorithmException {
        // Signs only the UTF-8 bytes of the user data string, so the expiration is covered only
        // when it is held as an expire attribute.
        byte[] signature = LTPADigSignature.sign(toBytes(getUserData().toString()), privateKey);
        setSignature(signature);

    }

    public boolean isValid() throws InvalidTokenException, TokenExpiredException {
        Date now = new Date();
        Date tokenDate = new Date(expiration);
        // A token expiring exactly now counts as expired, because before is strict.
        boolean validTime = now.before(tokenDate);
        if (!validTime) {
            StringBuffer sb = getLogInfo();
            sb.insert(0, "token expired ");
            if (tc.isDebugEnabled())
                Tr.debug(tc, sb.toString());
            // Expiry throws instead of returning false.
            throw new TokenExpiredException(expiration, "Token expiration Date: " + tokenDate + ", current Date: " + now);
        }
        boolean validSignature;
        try {
            // Any exception from verify, checked or unchecked, becomes InvalidTokenException.
            validSignature = verify();
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidTokenException(e.getMessage(), e);
        } catch (Exception e) {
            throw new InvalidTokenException(e.getMessage(), e);
        }
        // A bad signature is only logged; the method then returns false instead of throwing.
        if (!validSignature) {
            StringBuffer sb = getLogInfo();
            sb.insert(0, "invalid signature ");
            if (tc.isDebugEnabled())
                Tr.debug(tc, sb.toString());
        }

        // validTime is always true at this point, so the result equals validSignature.
        return validTime && validSignature;
    }

    /**
     * Verification cache with the same bounds as the encrypt cache: at most 5000 entries, each
     * kept for up to one minute.
     */
    static final LinkedList verifyTimes = new LinkedList(), verifyKeys = new LinkedList();
    static final HashMap verifyCache = new HashMap();
    static long vcreated = 0;
    static long vcacheHits = 0;

    private boolean verify() throws NoSuchAlgorithmException {
        boolean b = false;

        String userData = getUserData().toString();
        byte[] signature = getSignature();
        byte[] bytes = toBytes(userData);
        // The cache key joins the user data string, the signature bytes and the user data bytes;
        // see toStrings2 for the byte format.
        StringBuffer sb = new StringBuffer(userData);
        String sB = toStrings2(signature);
        String sS = toStrings2(bytes);
        sb.append(sB).append(sS);
        // For example, user data U, signature {1,2} and data bytes {65} give the key U2,1,65,.
        String someData = sb.toString();

        synchronized (verifyCache) {
            // A cached false is returned as well, so a failed check stays failed for the lifetime
            // of the entry.
            Boolean toReturn = (Boolean) verifyCache.get(someData);
            if (toReturn != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cache hit in verify.");
                vcacheHits++;
                return toReturn.booleanValue();
            }
        }

        // Verification runs outside the lock; only the cache lookup and the update hold it.
        b = LTPADigSignature.verify(bytes, signature, publicKey);

        synchronized (verifyCache) {
            vcreated++;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "verify [" + vcreated + "/" + vcacheHits + "]added:" + someData);
            verifyCache.put(someData, new Boolean(b));
            verifyKeys.addLast(someData);
            verifyTimes.addLast(new Long(System.currentTimeMillis()));
            while (verifyCache.size() > 5000) {
                verifyTimes.removeFirst();
                verifyCache.remove(verifyKeys.removeFirst());
            }
            long cutoffInMillis = System.currentTimeMillis();
            // As in encrypt, the entry just added keeps the lists from emptying before the loop
            // ends.
            while (cutoffInMillis - ((Long) verifyTimes.getFirst()).longValue() > 60000) {
                verifyTimes.removeFirst();
                verifyCache.remove(verifyKeys.removeFirst());
            }
        }

        return b;
    }

    /**
     * Writes the bytes in reverse order as signed decimals, each followed by a comma. For example,
     * {10, -1} gives "-1,10,".
     */
    private static String toStrings2(byte[] bytes) {
        // Five characters per byte covers the longest form, -128 followed by its comma.
        StringBuffer sb = new StringBuffer(bytes.length * 5);
        for (int i = bytes.length - 1; i >= 0; i--) {
            sb.append(bytes[i]).append(',');
        }
        return sb.toString();
    }

    private static String toStrings(byte[] convertBytes) {
        String decryptedString = null;
        try {
            // UTF8 is a charset every Java platform must support, so the null result from the
            // catch branch does not occur in practice.
            decryptedString = new String(convertBytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            Tr.debug(tc, "to UTF8 Strings =" + e.toString());
        }
        return decryptedString;
    }

    private static byte[] toBytes(String str) {
        byte[] byteArray = null;
        try {
            byteArray = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            Tr.debug(tc, "to UTF8 bytes =" + e.toString());
        }
        return byteArray;

    }

    /**
     * Signing and encryption happen on the first call and after each addAttribute. Otherwise, and
     * for tokens built from received bytes, the stored bytes are returned as copies.
     */
    public byte[] getBytes() throws InvalidTokenException, TokenExpiredException {
        // Received tokens, and tokens already encrypted since the last addAttribute, take this
        // path.
        if (encryptedBytes != null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Returning existing encrypted bytes from token object.");

            return encryptedBytes.clone();
        }
        try {
            // sign must run before encrypt, which reads the signature.
            sign();
            encrypt();
        } catch (NoSuchAlgorithmException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "NoSuchAlgorithmException: " + e.getMessage(), new Object[] { e });
            throw new InvalidTokenException(e.getMessage(), e);
        }

        // isValid throws TokenExpiredException if the expiration has passed, for example for a
        // clone of an old token; a false result is only traced.
        if (!isValid()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expired or invalid LTPA token constructed");
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());
        return encryptedBytes.clone();

    }

    public long getExpiration() {
        return this.expiration;
    }

    byte[] getSignature() {
        return this.signature;
    }

    UserData getUserData() {
        return this.userData;
    }

    public String[] addAttribute(String name, String attribute) {
        // Clearing the bytes forces getBytes to sign and encrypt again, so the new attribute is
        // covered by the signature.
        encryptedBytes = null;
        return this.userData.addAttribute(name, attribute);
    }

    public String[] getAttributes(String name) {
        return this.userData.getAttributes(name);
    }

    public Enumeration getAttributeNames() {
        return this.userData.getAttributeNames();
    }

    void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String toString() {
        // Renders the encrypted bytes, which stay null for a newly built token until getBytes
        // runs.
        return StringUtil.toString(encryptedBytes);
    }

    public short getVersion() {
        return version;
    }

    private StringBuffer getLogInfo() {
        StringBuffer sb = new StringBuffer();
        // Builds text such as "u: a | b, Expiration time: ..." for trace output.
        Enumeration attributeNames = getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String attributeName = (String) attributeNames.nextElement();
            String[] attributes = getAttributes(attributeName);
            sb.append(attributeName);
            sb.append(": ");
            for (int i = 0; i < attributes.length; i++) {
                sb.append(attributes[i]);
                if (i < attributes.length - 1) {
                    sb.append(" | ");
                }
            }
            sb.append(", ");
        }
        sb.append("Expiration time: ");
        synchronized (dateFormat) {
            sb.append(dateFormat.format(new Date(expiration)));
        }
        return sb;
    }

    public Object clone() {
        try {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Expiration passed into cloned token: " + this.expiration);
            }
            UserData ud = (UserData) userData.clone();
            // Keys are chosen in this order: the token's own keys, replaced by the primary token
            // factory map's keys when all three are present, then by the server object's static
            // keys when all three are present, so the last match wins.
            if (LTPAServerObject.primaryTokenFactoryMap != null && LTPAServerObject.primaryTokenFactoryMap.size() > 0) {
                byte[] mytmp = (byte[]) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_shared_key");
                LTPAPublicKey mytmpPub = (LTPAPublicKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_public_key");
                LTPAPrivateKey mytmpPri = (LTPAPrivateKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_private_key");
                if (mytmp != null && mytmpPri != null && mytmpPub != null) {
                    // These assignments change this token's own key fields as well as those passed
                    // to the clone.
                    this.sharedKey = mytmp;
                    this.privateKey = mytmpPri;
                    this.publicKey = mytmpPub;
                }
            }
            if (LTPAServerObject.sharedKey != null && LTPAServerObject.ltpaPrivKey != null && LTPAServerObject.ltpaPubKey != null) {
                this.sharedKey = LTPAServerObject.sharedKey;
                this.privateKey = LTPAServerObject.ltpaPrivKey;
                this.publicKey = LTPAServerObject.ltpaPubKey;
            }
            // The clone has no encrypted bytes, so its first getBytes call signs and encrypts with
            // the chosen keys.
            return new LTPAToken(this.expiration, sharedKey, privateKey, publicKey, ud);
        } catch (Exception e) {
            // Any failure is reported through FFDC, and the method then returns null.
            FFDCFilter.processException(e, "com.ibm.ws.security.ltpa.LTPAToken.clone", "561");
        }
        return null;
    }

    /**
     * Rejects token bytes that are null or empty.
     * 
     * @param newBytesValue the token bytes to check
     * @throws InvalidTokenException if the bytes are null or empty
     */
    public static void checkTokenBytes(byte[] newBytesValue) throws InvalidTokenException {
        if (newBytesValue == null) {
            throw new InvalidTokenException("Token bytes are null");
        }

        // The length is traced when entry tracing is on, even though it is written with Tr.debug.
        if (tc.isEntryEnabled()) {
            Tr.debug(tc, "Token bytes length = " + newBytesValue.length);
        }
        if (newBytesValue.length == 0) {
            throw new InvalidTokenException("Token bytes are empty");
        }

    }

}
